package com.game.pay.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gmogame.sdk.Config;
import com.gmogame.sdk.PayRecorder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {
	/**
	 * This is captured once so each test can restore the settings or swap one entry with replace,
	 * which leaves the text as it is if the entry is not found verbatim.
	 */
	static final String SETTINGS = Config.content;
	static final String MM_APP_ID = "300008888888";

	Activity activity;
	List<Map> results = new ArrayList<>();
	/**
	 * Acts as the game: it fails on any message other than 703 and keeps the result maps in
	 * arrival order, so results.get(i) is the i-th outcome.
	 */
	Handler game = new Handler(Looper.getMainLooper(), msg -> {
		assertEquals(703, msg.what);
		return results.add((Map) msg.obj);
	});

	@Before
	public void setUp() throws Exception {
		// Robolectric's clock, which the module reads too, set to today as on a device
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		start(SETTINGS);
	}

	// a new PaymentManager and PayRecorder, as in a newly started game, reading these settings
	PaymentManager start(String settings) throws Exception {
		// Config.content is static and each getInstance builds only once, so both instance fields
		// are cleared; otherwise the next instance would keep the settings from an earlier test.
		Config.content = settings;
		for (Class<?> c : new Class<?>[] { PaymentManager.class, PayRecorder.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		return PaymentManager.getInstance(activity);
	}

	PaymentManager prepare(String orderInfo, String payParams, String feeValue) {
		return PaymentManager.getInstance(activity).init(game, activity, orderInfo, "app1", payParams, feeValue, "extra");
	}

	void runFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void settingsFillTheChannelMapAndAWrongVersionStopsReading() throws Exception {
		assertEquals(MM_APP_ID + "02", prepare("", "0;0;2001", "1000").order.paycode);

		// With a version other than 100000, no paycode is set, and the logged CFGRESVER_ERR=99
		// shows that reading stopped at the version check.
		start(SETTINGS.replace("fver=[100000]", "fver=[99]"));
		PaymentManager pm = prepare("", "0;0;2001", "1000");
		assertNull(pm.order.paycode);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("CFGRESVER_ERR=99")));
	}

	@Test
	public void orderTakesItsPaycodeFromOrderInfoElseFromChannelOrFee() {
		// The order info's paycode wins: its last two digits, 07 from 30000111111107, follow the
		// app id, and paycnt and orderid are taken straight from it.
		PaymentManager pm = prepare("paycode=\"30000111111107\"&paycnt=\"3\"&orderid=\"A1\"&", "0;0;1001", "600");
		assertEquals(MM_APP_ID + "07", pm.order.paycode);
		assertEquals(3, pm.order.paycnt);
		assertEquals("A1", pm.order.orderid);

		// With no paycode, channel 1002 gives 01; channel 5555 has no entry, so the 03 comes from
		// fee 600, and paycnt falls back to 1.
		assertEquals(MM_APP_ID + "01", prepare("paycnt=\"2\"&", "0;0;1002", "600").order.paycode);
		pm = prepare("", "0;0;5555", "600");
		assertEquals(MM_APP_ID + "03", pm.order.paycode);
		assertEquals(1, pm.order.paycnt);
	}

	@Test
	public void orderParamFollowsTheSdkTypeUnlessChannelOrFeeIsDisabled() throws Exception {
		PaymentManager pm = prepare("", "1;2;1001;3", "600");
		// The six leading digits and the 16 trailing letters or digits are matched by character
		// class, not by value.
		assertTrue(pm.buildOrderParam(activity, "12", "1;2;1001;3", "600").matches("&orderid=\"\\d{6}0000000c000000010002e903[a-zA-Z0-9]{16}\"&"));
		// As the test's name has it, fee 9900 and channel 3001 are disabled, and either one makes
		// the param null.
		assertNull(pm.buildOrderParam(activity, "12", "1;2;1001;3", "9900"));
		assertNull(pm.buildOrderParam(activity, "12", "1;2;3001;3", "600"));

		pm = start(SETTINGS.replace("mm_sdktype=[mm_sg]", "mm_sdktype=[mmw_ol]"));
		// With mmw_ol the param has no random part, so it is compared exactly.
		assertEquals("&orderid=\"0000000c00000523\"&", pm.buildOrderParam(activity, "12", "5;2;1001;3", "600"));
	}

	@Test
	public void sdkStartsWithTheAppInfoAndFailsWithoutIt() throws Exception {
		PaymentManager pm = PaymentManager.getInstance(activity);
		pm.initSdk(activity);
		runFor(0);
		assertEquals(1, pm.getInitResult());

		pm = start(SETTINGS.replace("mmappkey=[AB12CD34EF56AB12]", "mmappkey=[]"));
		pm.initSdk(activity);
		runFor(0);
		assertEquals(-1, pm.getInitResult());
	}

	@Test
	public void payReportsEachOutcomeToTheGame() {
		PaymentManager pm = prepare("paycode=\"30000111111107\"&", "0;0;1001", "600");
		pm.startPay();
		assertTrue(pm.loadingDialog.isShowing());
		runFor(3);
		assertEquals(1, results.size());
		assertEquals("fail", results.get(0).get("result"));
		assertEquals("600", results.get(0).get("real_fee_value"));
		assertEquals(1, activity.getSharedPreferences("pay_record", 0).getInt("failure_0", 0));

		// Calling the listener directly stands for other SDK answers: 102 should report success,
		// and 401 should report cancel with a toast.
		pm.listener.onBillingFinish(102, new HashMap());
		pm.listener.onBillingFinish(401, new HashMap());
		runFor(0);
		assertEquals("success", results.get(1).get("result"));
		assertEquals("cancel", results.get(2).get("result"));
		assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payWhileTheSdkStartsFailsWhenTheWaitTimesOut() {
		PaymentManager pm = prepare("", "0;0;1001", "600");
		pm.initSdk(activity);
		pm.startPay();
		// Paying while the init answer is still queued leaves message 80002 pending; the test
		// sends it at once instead of waiting, which gives the init-timeout fail and its toast.
		assertTrue(pm.messageHandler.hasMessages(80002));
		pm.messageHandler.sendEmptyMessage(80002);
		runFor(3);
		assertEquals(1, results.size());
		assertEquals("fail", results.get(0).get("result"));
		assertEquals("pay exec init timeout", results.get(0).get("mmw_reason"));
		assertEquals("加载超时,请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOrderWithin30sOfTheLastWaitsTillTheyAreOver() {
		PaymentManager pm = prepare("", "0;0;1001", "600");
		pm.startPay();
		runFor(3);
		assertEquals(1, results.size());
		// The first pay ends by 3 s; the second has no result at 28 s and has one by 33 s, 30 s
		// after the last order.
		pm.startPay();
		runFor(25);
		assertEquals(1, results.size());
		runFor(5);
		assertEquals(2, results.size());
	}
}
