/*
 * Runs one pay as a game would. It builds the order param for 1;2;1001;3 and fee 600, appends it
 * to the order info passed to init with the same params, starts the pay and prints the 703 map it
 * gets back.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.game.pay.mm.PaymentManager;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A game's part, with Robolectric as the host: one pay, its 703 result printed.
// Not in the normal test run: mvn -B test -Dtest=PayExample
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	@Test
	public void pay() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the handler's lambda store the result.
		Map[] result = new Map[1];
		Handler game = new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("message " + msg.what + ": " + msg.obj);
			result[0] = (Map) msg.obj;
			return true;
		});
		PaymentManager pm = PaymentManager.getInstance(activity);
		String orderParam = pm.buildOrderParam(activity, "12", "1;2;1001;3", "600");
		System.out.println("order param: " + orderParam);
		pm.init(game, activity, "paycode=\"30000888888801\"&paycnt=\"1\"" + orderParam, "app1", "1;2;1001;3", "600", "level=3");
		pm.startPay();
		// The looper idles one simulated second at a time, up to 60, and stops as soon as the
		// handler has a result.
		for (int i = 0; i < 60 && result[0] == null; ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}
}
