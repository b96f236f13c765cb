/*
 * Runs one purchase through the mm.purchasesdk Purchase SDK. The singleton reads the app id, key
 * and the channel and price paycode tables from Config.content once. For each payment, init stores
 * the caller's handler and parameters and parses orderInfo into a UnipayBean. startPay then either
 * starts SDK init, waits for it, spaces orders at least 30 s apart, or calls Purchase.order.
 * Results come back through PurchaseListener and PaymentHandler to notifyResult, which posts to
 * the caller's handler. initStarted, initDone, lastOrderTime and loadingDialog are shared with
 * PaymentHandler, and init must run before startPay.
 */
package com.game.pay.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.gmogame.sdk.ChannelConfig;
import com.gmogame.sdk.CommonUtil;
import com.gmogame.sdk.Config;
import com.gmogame.sdk.LogUtil;
import com.gmogame.sdk.PayRecorder;

import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.Purchase;

public class PaymentManager {
	private static final String TAG = PaymentManager.class.getSimpleName();

	public Handler handler;
	public Context context;
	public String orderInfo;
	public String feeValue;
	private String appId;
	private String payParams;
	public String extraInfo;

	/**
	 * Only the first getInstance call builds it, and later contexts are ignored there; init sets
	 * the context used for dialogs and toasts.
	 */
	private static PaymentManager instance = null;

	private String mmAppId;
	private String mmAppKey;

	/**
	 * priceMap maps a fee value to mmAppId plus a suffix, and channelMap maps a channel id string
	 * to the same kind of paycode; loadConfig fills both and getPayChannel reads them.
	 */
	private Map priceMap = new HashMap();
	private Map channelMap = new HashMap();
	
	private String sdkType = "";
	
	/**
	 * Stays 0 until init reports: 1 for SDK status 100, and -1 for any other status or an
	 * exception in initSdk.
	 */
	int initResult = 0;
	boolean initDone;
	/**
	 * Keeps Purchase.init from being called twice, while initDone records that a result came back.
	 */
	private boolean initStarted;
	ProgressDialog loadingDialog;

	private PaymentManager(Context context) {
		loadConfig(context);
	}

	public static PaymentManager getInstance(Context context) {
		if (instance == null) {
			instance = new PaymentManager(context);
		}
		return instance;
	}

	/**
	 * Pads the hex with zeros on the left and keeps the last length characters, so wider values
	 * are cut: toPaddedHex(255, 4) is "00ff" and toPaddedHex(300, 2) is "2c".
	 */
	public static String toPaddedHex(int value, int length) {
		String valueHex = "00000000" + Integer.toHexString(value);
		valueHex = valueHex.substring(valueHex.length() - length,
				valueHex.length());
		return valueHex;
	}
	

	/**
	 * what is 1 for success, 2 for cancel and anything else for failure. The method records the
	 * outcome, posts a map to the caller's handler as message 703, and then reports it, so handler
	 * and context from init must be set.
	 */
	final void notifyResult(int what, String type, String mmw_reason) {
		Map mmParams = new HashMap();
		String result = "";
		if (what == 1) {
			result = "success";
			PayRecorder.getInstance(this.context).recordSuccess(0);
		} else if (what == 2) {
			result = "cancel";
			Toast.makeText(this.context, "支付已取消", Toast.LENGTH_SHORT).show();
		} else {
			result = "fail";
			PayRecorder.getInstance(this.context).recordFailure(0);
		}
		mmParams.put("result", result);
		mmParams.put("real_fee_value", feeValue);
		mmParams.put("real_fee_type", "mmwpay");
		mmParams.put("mmw_reason", mmw_reason);
		handler.sendMessage(Message.obtain(handler, 703, mmParams));

		// The order id follows the reason after "|||", and it is "null" when parseOrderInfo left
		// order null.
		CommonUtil.reportPayResult(what, appId, payParams, feeValue, type,
				mmw_reason + "|||" + (order != null ? order.orderid : null), extraInfo, "mmwpay313");
	}

	UnipayBean order;
	Purchase purchase;
	PurchaseListener listener;

	/**
	 * Reads bracketed fields such as "mmappid=[...]" from Config.content. If the version or the id
	 * and key are rejected, it returns before the maps and sdkType are filled, so buildOrderParam
	 * later returns null.
	 */
	private void loadConfig(Context context) {
		String entry = "";
		String paycode = "";

		String channels = "";
		String price = "";
		try {
			String text = Config.content;

			String fver = CommonUtil.substringBetween(text, "fver=[", "]");
			fver = CommonUtil.safeString(fver);

			mmAppId = CommonUtil.safeString(CommonUtil.substringBetween(text, "mmappid=[", "]"));
			mmAppKey = CommonUtil.safeString(CommonUtil.substringBetween(text, "mmappkey=[", "]"));

			// Any version other than "100000" is rejected, including an empty one.
			if ("".equals(fver) || !"100000".equals(fver)) {
				CommonUtil.reportEvent("CFGRESVER_ERR", fver);
				return;
			}

			if ("".equals(mmAppId) || "".equals(mmAppKey)) {
				CommonUtil.reportEvent("CFGRESVER_PARAM_ERR", mmAppId + "," + mmAppKey);
				return;
			}

			// entries look like "from1,from2-suffix"; each from maps to the app id plus suffix
			channels = CommonUtil.safeString(CommonUtil.substringBetween(text, "mmwfrom=[", "]"));
			// For example, "1,2-01;7-03" with mmAppId "X" maps "1" and "2" to "X01" and "7" to
			// "X03". Entries without exactly one dash are skipped, and a from that repeats keeps
			// its last paycode.
			String[] chnl = channels.split(";");
			for (int i = 0; chnl != null && i < chnl.length; ++i) {
				entry = chnl[i];
				String[] temp = entry.split("-");
				if (temp == null || temp.length != 2) {
					continue;
				}
				entry = temp[0];
				paycode = mmAppId + temp[1];
				String[] froms = entry.split(",");
				for (int x = 0; froms != null && x < froms.length; ++x) {
					channelMap.put(froms[x], paycode);
				}
			}

			// entries look like "fee-suffix"
			price = CommonUtil.safeString(CommonUtil.substringBetween(text, "mmwprc=[", "]"));
			// For example, "6-05" maps fee "6" to mmAppId + "05"; entries without exactly one dash
			// are skipped.
			String[] prcList = price.split(";");
			for (int j = 0; prcList != null && j < prcList.length; ++j) {
				String s = prcList[j];
				String[] temp = s.split("-");
				if (temp == null || temp.length != 2) {
					continue;
				}
				priceMap.put(temp[0], mmAppId + temp[1]);
			}

			sdkType = CommonUtil.safeString(CommonUtil.substringBetween(text, "mm_sdktype=[", "]"));

		} catch (Exception e) {
			LogUtil.logError(e);
		}
	}

	/**
	 * Overwrites the per-payment fields and rebuilds order from the new orderInfo; it returns this
	 * so calls can be chained.
	 */
	public PaymentManager init(Handler handler, Context context,
			String orderInfo, String appId, String payParams, String feeValue,
			String extraInfo) {
		this.handler = handler;
		this.context = context;
		this.orderInfo = orderInfo;
		this.appId = appId;
		this.payParams = payParams;
		this.feeValue = feeValue;
		this.extraInfo = extraInfo;
		this.parseOrderInfo();
		return this;
	}

	/**
	 * The payParams fields are read as hero object id, template id, channel and last pay count.
	 * The result is 6 date/time digits, then hex widths 8, 8, 4, 2 and 2, then 16 random
	 * characters. A non-numeric payParams field or fee returns null through the outer catch, and a
	 * non-numeric orderInfo falls back to 16 random characters.
	 */
	public String generateOrderId(Context context, String orderInfo, String payParams, String feeValue) {
		String orderId = null;
		try {
			String[] payParamArray = payParams.split(";");
			int feeHeroObjectId = 0;
			int feeTemplateId = 0;
			int channel = 0;
			int lastPayCount = 0;
			if (payParamArray.length > 0) {
				feeHeroObjectId = Integer.valueOf(payParamArray[0]);
			}
			if (payParamArray.length > 1) {
				feeTemplateId = Integer.valueOf(payParamArray[1]);
			}
			if (payParamArray.length > 2) {
				channel = Integer.valueOf(payParamArray[2]);
			}
			if (payParamArray.length > 3) {
				lastPayCount = Integer.valueOf(payParamArray[3]);
			}
			// only checks that the fee is numeric
			Integer.valueOf(feeValue);

			try {
				orderId = "000000" + CommonUtil.getDatePart() + CommonUtil.getTimePart();
				// The "000000" prefix pads a short date/time string, so exactly its last six
				// characters are kept.
				orderId = orderId.substring(orderId.length() - 6, orderId.length());
				orderId = orderId + toPaddedHex(Integer.parseInt(orderInfo), 8);
				orderId = orderId + toPaddedHex(feeHeroObjectId, 8);
				orderId = orderId + toPaddedHex(feeTemplateId, 4);
				orderId = orderId + toPaddedHex(channel, 2);
				orderId = orderId + toPaddedHex(lastPayCount, 2);
				orderId = orderId + CommonUtil.randomString(16);
				LogUtil.log(orderId);
			} catch (Exception ex) {
				orderId = CommonUtil.randomString(16);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return orderId;
	}

	/**
	 * Reads key="value"& pairs, so each value needs the trailing quote and ampersand. A paycode of
	 * 2 or more characters keeps only its last two, for example "12345601" becomes mmAppId + "01";
	 * a shorter paycode is looked up by channel and then by fee. Any exception leaves order null,
	 * which startPay reports as a failure.
	 */
	public void parseOrderInfo() {
		try {
			order = new UnipayBean();
			order.paycode = CommonUtil.substringBetween(orderInfo, "paycode=\"", "\"&");
			if (null == order.paycode || "".equals(order.paycode)
					|| order.paycode.length() < 2) {
				order.paycode = getPayChannel();
			} else {
				order.paycode = mmAppId
						+ order.paycode.substring(order.paycode.length() - 2);
			}
			order.paycnt = CommonUtil.toInt(CommonUtil.substringBetween(orderInfo, "paycnt=\"", "\"&"));
			// A paycnt of 0 becomes a count of 1.
			if (order.paycnt == 0) {
				order.paycnt = 1;
			}
			order.orderid = CommonUtil.substringBetween(orderInfo, "orderid=\"", "\"&");
		} catch (Exception ex) {
			LogUtil.logError(TAG, ex);
			order = null;
		}
	}
	
	/**
	 * startTime marks when initSdk began and sets the init timeout; lastOrderTime marks the last
	 * Purchase.order call and drives the 30 s spacing.
	 */
	private long startTime;
	private long lastOrderTime = 0;

	/**
	 * Created with no Looper argument, so it uses the looper of the thread that constructs the
	 * singleton, and both timers and listener callbacks run there.
	 */
	Handler messageHandler = new PaymentHandler(this);

	public int getInitResult() {
		return this.initResult;
	}

	/**
	 * Returns "&orderid=\"...\"&", or null when sdkType is unset, the channel or fee is disabled,
	 * or payParams fails to parse. Its field order (goods, last count, channel, hero) is not the
	 * same as in generateOrderId.
	 */
	public String buildOrderParam(Context context, String orderInfo, String payParams, String feeValue) {
		if (null == sdkType || "".equals(sdkType)) {
			return null;
		}
		String result = null;
		try {
			String orderId = null;
			String[] payParamArray = payParams.split(";");
			int goodsId = 0;
			int lastCount = 0;
			int channelId = 0;
			int heroId = 0;
			if (payParamArray.length > 0) {
				goodsId = Integer.valueOf(payParamArray[0]);
			}
			if (payParamArray.length > 1) {
				lastCount = Integer.valueOf(payParamArray[1]);
			}
			if (payParamArray.length > 2) {
				// Only the low 16 bits are kept, as in getPayChannel, so 65537 becomes 1.
				channelId = Integer.valueOf(payParamArray[2]) & 0xFFFF;
			}
			if (payParamArray.length > 3) {
				heroId = Integer.valueOf(payParamArray[3]);
			}
			if (ChannelConfig.getInstance(context).isChannelDisabled(String.valueOf(channelId))
					|| ChannelConfig.getInstance(context).isFeeDisabled(feeValue)) {
				return null;
			}
			
			
			// mm_sg and mm_ol use the 46-character id from generateOrderId. mmw_ol with orderInfo
			// "10", goods 5, lastCount 23 and hero 7 gives "0000000a" "000005" "3" "7". Any other
			// sdkType leaves orderId null, so the text becomes "null".
			if ("mm_sg".equalsIgnoreCase(sdkType) || "mm_ol".equalsIgnoreCase(sdkType)) {
				orderId = generateOrderId(context, orderInfo, payParams, feeValue);
			} else if ("mmw_sg".equals(sdkType)) {
				try {
					orderId = "0000" + CommonUtil.getDatePart() + CommonUtil.getTimePart();
					orderId = orderId.substring(orderId.length() - 6, orderId.length());
					orderId += CommonUtil.randomString(10);
					// 6 date/time digits plus 10 random characters, cut to at most 16.
					orderId = orderId.substring(0, Math.min(orderId.length(), 16));
					LogUtil.log(orderId);
				} catch (Exception ex) {
					orderId = CommonUtil.randomString(16);
				}
			} else if ("mmw_ol".equals(sdkType)) {
				try {
					orderId = toPaddedHex(Integer.parseInt(orderInfo), 8);
					orderId += toPaddedHex(goodsId, 6);
					orderId += String.valueOf(lastCount % 10);
					orderId += String.valueOf(heroId % 10);
					LogUtil.log(orderId);
				} catch (Exception ex) {
					orderId = CommonUtil.randomString(16);
				}
			}
			
			result = String.format("&orderid=\"%s\"&", orderId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	

	/**
	 * Runs only once. The outcome arrives later as message 10000 through
	 * PurchaseListener.onInitFinish, while an exception here marks init as finished and failed at
	 * once.
	 */
	public void initSdk(Context context) {
		LogUtil.log(TAG, "init mid=" + mmAppId);
		try {
			if (!initStarted) {
				initStarted = true;
				startTime = System.currentTimeMillis();
				purchase = Purchase.getInstance();
				purchase.setAppInfo(mmAppId, mmAppKey, ChannelConfig.getInstance(context).getSdkParam());

				listener = new PurchaseListener(context, messageHandler);
				purchase.init(context, listener);
			}
		} catch (Exception ex) {
			LogUtil.logError(ex);
			initResult = -1;
			initDone = true;
		}
	}

	/**
	 * Looks up the third payParams field (low 16 bits) in channelMap and falls back to priceMap by
	 * feeValue. It returns null when neither matches or when parsing throws.
	 */
	public String getPayChannel() {
		String from = null;
		try {
			String[] payParamArray = payParams.split(";");

			int channel = 0;
			if (payParamArray.length > 2) {
				channel = Integer.valueOf(payParamArray[2]) & 0xFFFF;
			}

			from = (String) channelMap.get(String.valueOf(channel));
			if (null == from || "".equals(from)) {
				from = (String) priceMap.get(feeValue);
			}
		} catch (Exception ex) {
			LogUtil.logError(ex);
		}
		return from;
	}
	
	public void showLoadingDialog() {
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setMessage("正在加载中,请稍候...");
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable: only PaymentHandler's 80002, 80003 or 80004 messages, or startPay's
		// catch, dismiss it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void startPay() {

		LogUtil.log(TAG, "pay");
		// A failed parseOrderInfo ends the payment here with a failure result.
		if (order == null) {
			notifyResult(0, "mmwpay3", "pay exec fail");
			return;
		}

		LogUtil.log(TAG, order.toString());

		try {
			long delay = 100;
			long endTime = System.currentTimeMillis();
			long passTime;
			// On the first call no timeout is posted; when init finishes, message 80003 dismisses
			// the dialog and calls startPay again.
			if (!initStarted) {
				showLoadingDialog();
				initSdk(context);
			} else {
				if (!initDone) {
					passTime = endTime - startTime;
					showLoadingDialog();
					
					// The timeout lands 75 s after init began; for example, after 20 s the delay
					// is 55 s, and an elapsed time outside (0, 60 s) gives 1 s.
					if (passTime > 0 && passTime < 60000) {
						delay = 60000 - passTime + 15000;
					} else {
						delay = 1000;
					}
					// init timeout check
					messageHandler.sendMessageDelayed(messageHandler.obtainMessage(80002), delay);
				} else {
					passTime = endTime - lastOrderTime;
					LogUtil.log(String.valueOf(passTime));
					// Orders are spaced at least 30 s apart; 12 s after the last one, the retry
					// comes through 80004 after 18 s.
					if (passTime < 30000 && passTime >= 0) {
						showLoadingDialog();
						// retry the order once the wait is over
						messageHandler.sendMessageDelayed(messageHandler.obtainMessage(80004), 30000 - passTime);
					} else {
						purchase = Purchase.getInstance();
						purchase.setAppInfo(mmAppId, mmAppKey, ChannelConfig.getInstance(context).getSdkParam());
						lastOrderTime = endTime;
						// Uses the listener created in initSdk, so the result returns as message
						// 10001, 10002 or 10003.
						purchase.order(context, order.paycode, order.paycnt, order.orderid, false, listener);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception closes the dialog, if there is one, and reports a failure.
			LogUtil.logError(ex);
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
			notifyResult(0, "mmwpay3", "pay init fail");
		}
	}
}
