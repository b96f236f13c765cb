// Stand-in for the MM billing SDK's listener (a billing service, not rebuilt here): the callbacks that
// the module overrides. A real build takes the SDK's own jar instead of stubs/.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	void onUnsubscribeFinish(int code);

	void onQueryFinish(int code, HashMap map);

	void onBillingFinish(int code, HashMap map);

	void onInitFinish(int code);
}
