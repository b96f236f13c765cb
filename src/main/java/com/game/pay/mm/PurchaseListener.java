/*
 * Turns Purchase SDK callbacks into messages for the handler it was given. Init status goes out as
 * 10000 with the Integer status. Billing results become 10001 for success, 10003 for cancel or
 * 10002 for failure, each with a "status|||reason" string. Download, apply, query and unsubscribe
 * callbacks are ignored.
 */
package com.game.pay.mm;

import android.content.Context;
import android.os.Handler;

import com.gmogame.sdk.CommonUtil;
import com.gmogame.sdk.LogUtil;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class PurchaseListener implements OnPurchaseListener {

	private final String tag = "IAPListener";
	private Context context;

	private Handler handler;

	public PurchaseListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onAfterApply() {
	}

	@Override
	public void onAfterDownload() {
	}

	@Override
	public void onBeforeApply() {
	}

	@Override
	public void onBeforeDownload() {
	}
	
	@Override
    public void onUnsubscribeFinish(int code) {
        
    }

	@Override
    public void onQueryFinish(int code, HashMap map) {
    }

	@Override
	public void onBillingFinish(int result, HashMap map) {
		LogUtil.log(tag, "onBillingFinish, status code = " + result);
		// On success the reason is built from non-blank Paycode and TradeID entries, for example
		// "102|||,Paycode:P,tradeID:T".
		String reason = "";
		// these status codes are reported as a successful purchase
		if (result == 102 || result == 104 || result == 1001
	            || result == 810) {
			String paycode = null;
			if (map != null) {
				paycode = (String) map.get("Paycode");
				if (null != paycode && paycode.trim().length() != 0) {
					reason += ",Paycode:" + paycode;
				}
				
				paycode = (String) map.get("TradeID");
				if (null != paycode && paycode.trim().length() != 0) {
					reason += ",tradeID:" + paycode;
				}
			}
			handler.sendMessage(handler.obtainMessage(10001, result + "|||" + reason));
		} else if (result == 401) {
			// reported as a cancelled purchase
			handler.sendMessage(handler.obtainMessage(10003, result + "|||" + CommonUtil.safeString(Purchase.getReason(result))));
		} else {
			// This value only reaches the log; the message gets the reason again, passed through
			// safeString.
			reason = Purchase.getReason(result);
			handler.sendMessage(handler.obtainMessage(10002, result + "|||" + CommonUtil.safeString(Purchase.getReason(result))));
		}
		LogUtil.log(tag, reason);
	}

	@Override
	public void onInitFinish(int result) {
		LogUtil.log(tag, "Init finish, status code = " + result);
		LogUtil.log(tag, "onInitFinish result = " + Purchase.getReason(result));
		// The status is autoboxed to an Integer, which PaymentHandler unboxes.
		handler.sendMessage(handler.obtainMessage(10000, result));
	}
}
