/*
 * Plays WeChat's answer to a payment against WXPayEntryActivity and checks what it shows, which
 * screens it starts and what the server then holds. A user is signed up and logged in, an order is
 * made on the server, and the order's id and type are stored where the entry screen reads them
 * before the screen is built with WeChat's result code. The started screens are drained in the
 * order they were started and checked per order type. Money on the server is read back to see that
 * a payment counts once and that failures pay nothing.
 */
package com.solvolia.twooranges.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.activity.test.TestDetailActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

/** WeChat's pay result (issue 9, job 5): WeChat itself is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	private static final String PWD = "pay123";

	private TwoOrangesApplication app;

	@Rule
	public final TestRule process = Screens.process();

	@Before
	public void fresh() throws Exception {
		app = (TwoOrangesApplication) RuntimeEnvironment.getApplication();
	}

	private static String user(int n) throws Exception {
		// Unlike the online tests, the number carries no run part: 13909 and n in six digits, e.g.
		// n 21 gives 13909000021.
		String mobile = String.format("13909%06d", n);
		Screens.signUp(mobile, PWD);
		Screens.logIn(mobile, PWD);
		return mobile;
	}

	/** The order that PayWeChatTask kept for WeChat's answer, and WeChat's answer to the app. */
	private WXPayEntryActivity answer(String order, String type, int errCode) {
		// The entry screen takes the order id and type from stored data, not from WeChat's intent,
		// so both are saved before it starts.
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_order_id", order, "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_order_type", type, "set", "", "");
		// The extras are the ones WeChat's SDK reads back into a response: a command type and an
		// error code, 0 for success, -1 and -2 for failure and cancelling.
		Intent intent = new Intent(app, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5)
				.putExtra("_wxapi_baseresp_errcode", errCode);
		WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		// The screen finishes on its own after handling the answer; the looper is then idled so
		// its toast is counted.
		Screens.waitUntil(wx::isFinishing);
		ShadowLooper.idleMainLooper();
		return wx;
	}

	/** Everything the screen started, in order (the shadow gives the latest first). */
	private static List<Intent> started(WXPayEntryActivity wx) {
		List<Intent> all = new ArrayList<>();
		for (Intent next; (next = shadowOf(wx).getNextStartedActivity()) != null;)
			all.add(0, next);
		return all;
	}

	private static void assertStarts(Intent intent, Class<?> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static String money() throws Exception {
		return new JSONObject(Screens.call("GET", "/v1/user/money", null, JSONClient.SESSIONID)).getString("data");
	}

	@Test
	public void aTestPaidByWeChatStartsTheTest() throws Exception {
		user(21);
		// The test id started after payment is the one on the application, so it is set first.
		app.setTest_id("2");
		String order = Screens.order("type=testing&testing_id=2", false);
		List<Intent> next = started(answer(order, "4", 0));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertStarts(next.get(0), MainActivity.class);
		// A paid test opens the main screen with 3, then the question screen with the test and the
		// order.
		assertEquals(3, next.get(0).getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
		assertStarts(next.get(1), TestDetailActivity.class);
		assertEquals("2", next.get(1).getStringExtra("TESTID"));
		assertEquals(order, next.get(1).getStringExtra("ORDER_ID"));
		// the server holds it paid and unused: buying the test again gives this order back
		assertEquals(order, Screens.order("type=testing&testing_id=2", false));
	}

	@Test
	public void vipExpertAndScholarOrdersLandWhereTheCodeSendsThem() throws Exception {
		String mobile = user(22);
		// Type 0 is a VIP order; it opens the main screen with 2.
		List<Intent> next = started(answer(Screens.order("type=vip", false), "0", 0));
		assertEquals("已通过微信支付成功开通会员", ShadowToast.getTextOfLatestToast());
		assertStarts(next.get(0), MainActivity.class);
		assertEquals(2, next.get(0).getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
		// Logging in again reloads the member so the new VIP deadline is seen.
		Screens.logIn(mobile, PWD);
		assertNotEquals("0", app.getMember().vip_deadline);

		// Each case is order type, expert id and the flag expected on ExpertDetailActivity: type 2
		// gives true, type 3 false.
		for (String[] c : new String[][] {{"2", "1", "true"}, {"3", "5", "false"}}) {
			// The expert shown afterwards comes from the application, so it is set before each
			// answer.
			app.setExpert(new Expert(new JSONObject("{\"id\":\"" + c[1] + "\"}")));
			String order = Screens.order("type=expert&professor_id=" + c[1], false);
			next = started(answer(order, c[0], 0));
			assertStarts(next.get(0), ExpertDetailActivity.class);
			assertEquals(Boolean.valueOf(c[2]), next.get(0).getExtras().get("ISEXPERTORSCHOLAR"));
			assertEquals(c[1], ((Expert) next.get(0).getParcelableExtra("EXPERT")).id);
			assertStarts(next.get(1), WantQuestionActivity.class);
			assertEquals(order, next.get(1).getStringExtra("ORDER_ID"));
		}
	}

	@Test
	public void aFailedCancelledOrRefusedPaymentSaysSoAndPaysNothing() throws Exception {
		user(23);
		String order = Screens.order("type=recharge&amount=20", false);
		for (int errCode : new int[] {-1, -2}) {
			ShadowToast.reset();
			// For both failure codes nothing starts and the failure toast shows.
			assertNull(shadowOf(answer(order, "1", errCode)).getNextStartedActivity());
			assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
		}
		// No failed answer added money, since the balance is still 0.00.
		assertEquals("0.00", money());
		// paid meanwhile: the server takes no second notice of it
		Screens.call("GET", "/_bank/pay?order_id=" + order, null, null);
		ShadowToast.reset();
		// A success answer for an order already paid shows the failure toast and starts nothing.
		assertNull(shadowOf(answer(order, "1", 0)).getNextStartedActivity());
		assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
		// The balance holds the 20 once, not twice.
		assertEquals("20.00", money());
	}
}
