/*
 * Turns messages from the purchase listener and the manager's own delayed timers into
 * PaymentManager actions on this handler's thread. Codes 10000 to 10003 carry an init status or a
 * result string in obj. Codes 80002 to 80004 time out a slow init, resume a payment that waited
 * for init, or retry after the pause between orders.
 */
package com.game.pay.mm;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class PaymentHandler extends Handler {
	final PaymentManager owner;

	PaymentHandler(PaymentManager mgr) {
		owner = mgr;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// purchase success
		case 10001:
			owner.notifyResult(1, "mmwpay3", (String) msg.obj);
			break;

		// sdk init finished
		case 10000:
			// The unboxing expects obj to be an Integer; only status 100 counts as a successful
			// init.
			if ((Integer) msg.obj == 100) {
				owner.initResult = 1;
			} else {
				owner.initResult = -1;
			}
			owner.initDone = true;

			// After 2 s this resumes a payment that is waiting behind the loading dialog; if no
			// dialog is showing, case 80003 does nothing.
			owner.messageHandler.sendMessageDelayed(owner.messageHandler.obtainMessage(80003), 2000);
			break;

		// purchase failed
		case 10002:
			owner.notifyResult(0, "mmwpay3", (String) msg.obj);
			break;

		// purchase cancelled
		case 10003:
			owner.notifyResult(2, "mmwpay3", (String) msg.obj);
			break;

		// init took too long
		case 80002:
			owner.messageHandler.removeMessages(80002);
			if (owner.loadingDialog != null) {
				owner.loadingDialog.dismiss();
			}
			owner.notifyResult(0, "mmwpay3", "pay exec init timeout");
			Toast.makeText(owner.context, "加载超时,请稍后再试", 1000).show();
			break;

		// init done while the loading dialog is up: continue paying
		case 80003:
			if (owner.loadingDialog != null && owner.loadingDialog.isShowing()) {
				owner.messageHandler.removeMessages(80002);
				owner.loadingDialog.dismiss();
				owner.startPay();
			}
			break;

		// wait between orders is over
		case 80004:
			owner.messageHandler.removeMessages(80004);
			if (owner.loadingDialog != null) {
				owner.loadingDialog.dismiss();
			}
			owner.startPay();
			break;
		}
	}
}
