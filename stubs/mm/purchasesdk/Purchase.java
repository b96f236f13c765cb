// Stand-in for the MM billing SDK (a billing service, not rebuilt here). It starts when an app id and key
// are set, and answers every order unpaid. A real build takes the SDK's own jar instead of stubs/.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
	static final int INIT_OK = 100;
	static final int INIT_NO_APP_INFO = 110;
	static final int ORDER_NOT_PAID = 1002;

	private static Purchase instance = null;
	private String appId;
	private String appKey;

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey, String sdkParam) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		boolean ready = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
		answer(() -> listener.onInitFinish(ready ? INIT_OK : INIT_NO_APP_INFO));
	}

	public void order(Context context, String paycode, int count, String orderId, boolean flag,
			OnPurchaseListener listener) {
		HashMap map = new HashMap();
		map.put("Paycode", paycode);
		answer(() -> listener.onBillingFinish(ORDER_NOT_PAID, map));
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "init ok";
		case INIT_NO_APP_INFO:
			return "no app id or key";
		case ORDER_NOT_PAID:
			return "not paid: billing stand-in";
		default:
			return "code " + code;
		}
	}

	private static void answer(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
