/*
 * Drives the payment screens under Robolectric against the server that Screens reaches: reading
 * the balance, topping it up, buying VIP, paying a test from the balance or at the bank, and where
 * each bank result lands. Every test signs up and logs in a new user with its own number, so
 * balances and orders never collide between tests. The bank's part is played by bankPays, which
 * reads the order id out of the form the WebView loaded, pays that order through a server call,
 * then loads the redirect so the app reacts as to a real front-URL return. What a screen started
 * is read back from its Robolectric shadow, and toasts are read after idling the main looper.
 */
package com.solvolia.twooranges.activity.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.WebViewActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.activity.test.TestDetailActivity;
import com.solvolia.twooranges.activity.test.TestInfoActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.pay.PayBankTask;
import com.solvolia.twooranges.wxapi.WXPayEntryActivity;

/** Balance, top-up, VIP, paying by balance, and the bank's result (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	/**
	 * One password for every user here, so the VIP test can log the same mobile in a second time.
	 */
	private static final String PWD = "pay123";

	@Rule
	public final TestRule process = Screens.process();

	/** A new user (mobile 139 09 and the test's number), logged in through the login screen. */
	private static String user(int n) throws Exception {
		// The number is zero-padded to six digits, so user(2) gives 13909000002 and user(12) gives
		// 13909000012; each distinct n below a million gives a distinct mobile.
		String mobile = String.format("13909%06d", n);
		Screens.signUp(mobile, PWD);
		Screens.logIn(mobile, PWD);
		return mobile;
	}

	private static String money() throws Exception {
		// Sent with the app's own session id, so this is the logged-in user's balance as the
		// server formats it, for example "0.00" or "12.00", independent of what any screen shows.
		return new JSONObject(Screens.call("GET", "/v1/user/money", null, JSONClient.SESSIONID)).getString("data");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// A toast posted from a callback waits on the main looper, so the looper is run first or
		// the latest toast would be a stale one.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static TwoOrangesApplication app(Activity screen) {
		return (TwoOrangesApplication) screen.getApplication();
	}

	/** The main screen's left menu, and one of its rows tapped. */
	private static <T extends Activity> T fromLeftMenu(int row) {
		// A new main screen on each call; setup() takes it through create, start and resume before
		// any view is tapped.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The top-left image opens the left menu before the row inside it is tapped.
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(row).performClick();
		return Screens.next(main);
	}

	/** The activity that the screen asked for, once the app's requests behind it have answered. */
	private static <T extends Activity> T awaitNext(Activity from) {
		// The screen starts its next activity only after its own requests answer, so this polls;
		// peek leaves the intent queued for Screens.next to take.
		Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Screens.next(from);
	}

	/** Everything the screen started, in order (the shadow gives the latest first). */
	private static List<Intent> started(Activity screen) {
		List<Intent> all = new ArrayList<>();
		// Each getNextStartedActivity call removes the intent it returns, so the loop drains the
		// shadow; a second call on the same screen returns an empty list, and index 0 ends up as
		// the earliest start.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;)
			all.add(0, next);
		return all;
	}

	private static void assertStarts(Intent intent, Class<?> screen) {
		// Compares class names of an explicit component; an implicit intent has no component and
		// would fail here with a NullPointerException.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The paid test of the seed, as the tests list hands it to its detail screen. */
	private static TestInfoActivity testInfo() throws Exception {
		// Fully qualified because org.junit.Test is imported under the same simple name; the JSON
		// gives price 30 and promotion price 24, the prices the buy screen is later checked
		// against.
		com.solvolia.twooranges.bean.Test test = new com.solvolia.twooranges.bean.Test(new JSONObject(
				"{\"id\":\"2\",\"title\":\"性格特点测评\",\"price\":\"30\",\"promotion_price\":\"24\",\"breif\":\"专业量表\",\"desc\":\"<p>共4题</p>\",\"fans_count\":\"0\",\"rank\":\"4\"}"));
		// The test reaches TestInfoActivity under the "TAGTEST" extra, as the list passes it.
		return Robolectric.buildActivity(TestInfoActivity.class, new Intent().putExtra("TAGTEST", test)).setup().get();
	}

	/** The buy screen of a test order, opened as TestInfoActivity opens it, with its payment choice drawn. */
	private static BuyServiceActivity buyTest(String order) {
		// Old price 30 and current price 24 for test id 2; the order id is the one passed in, so
		// the screen pays that order and creates no new one.
		Intent intent = new Intent().putExtra("TITLETXT", "购买在线测评服务").putExtra("OLDPRICETXT", "30")
				.putExtra("TEST_ID", "2").putExtra("NOWPRICETXT", "24").putExtra("ORDER_ID", order);
		BuyServiceActivity buy = Robolectric.buildActivity(BuyServiceActivity.class, intent).setup().get();
		// The payment choice is added to this layout only after a request answers; its first child
		// means the choice is drawn and its buttons can be tapped.
		Screens.waitUntil(() -> ((ViewGroup) buy.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		return buy;
	}

	/** The bank's part, played by the test: it pays the order of its form (as its notice to the
	 * server would) and redirects the page to the front URL. Returns the order id. */
	private static String bankPays(WebViewActivity bank) throws Exception {
		WebView page = (WebView) bank.findViewById(R.id.docappointment_view_webview);
		// Captures the digits of the hidden orderId input in the HTML the page loaded through
		// loadDataWithBaseURL; the assertTrue fails with a clear message instead of letting
		// group(1) throw.
		Matcher form = Pattern.compile("name=\"orderId\" value=\"(\\d+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(form.find());
		// Called without a session, as the bank's notice to the server would be; the answer
		// carries the front URL to send the page to.
		String redirect = new JSONObject(Screens.call("GET", "/_bank/pay?order_id=" + form.group(1), null, null)).getString("redirect");
		// Fires the page-load callbacks for the form page first, so the page's client sees a
		// finished load before the redirect.
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		page.loadUrl(redirect);
		// The screen finishes itself once it sees the redirect; waiting for that keeps the
		// following toast and started-activity checks from racing it.
		Screens.waitUntil(bank::isFinishing);
		return form.group(1);
	}

	// ---------------------------------------------------------------- one test per job

	@Test
	public void balanceIsReadFromTheServer() throws Exception {
		user(1);
		// A recharge order of 50 created with true, so the screen is expected to find 50 on the
		// account when it opens.
		Screens.order("type=recharge&amount=50", true);
		AccountBalanceActivity balance = fromLeftMenu(R.id.set_view_accountbalance_lin_layout);
		// The screen formats the amount with one decimal and "元", unlike the two decimals of
		// money().
		Screens.waitUntil(() -> text(balance, R.id.act_accountbalance_money_txt).equals("50.0元"));
	}

	@Test
	public void topUpWantsWeChatLeavesTheBankUnpaidAndCountsAPaymentMade() throws Exception {
		// The bank attempt below only builds a form; the balance must stay at zero until WeChat's
		// answer credits 12.
		user(2);
		AccountBalanceActivity balance = fromLeftMenu(R.id.set_view_accountbalance_lin_layout);
		balance.findViewById(R.id.act_accountbalance_btn).performClick();
		((EditText) balance.findViewById(R.id.act_accountbalance_edittext)).setText("12");
		// Choosing the bank row before submitting makes the submit go to the bank page.
		balance.findViewById(R.id.pay_view_bank_rel).performClick();
		balance.findViewById(R.id.pay_view_submit_btn).performClick();
		WebViewActivity bank = awaitNext(balance);
		String form = shadowOf((WebView) bank.findViewById(R.id.docappointment_view_webview)).getLastLoadDataWithBaseURL().data;
		// The amount field goes to the bank in fen: 12 yuan × 100 = 1200.
		assertTrue(form, form.contains("action=\"http://api.payhost.example/") && form.contains("name=\"txnAmt\" value=\"1200\""));
		// Loading the form pays nothing, so the server balance is still zero.
		assertEquals("0.00", money());

		// The same screen, now with the WeChat row chosen; in this environment WeChat is not
		// installed, so the app only shows the install toast.
		balance.findViewById(R.id.pay_view_wx_rel).performClick();
		balance.findViewById(R.id.pay_view_submit_btn).performClick();
		Screens.waitUntil(() -> ShadowToast.showedToast("请先安装微信"));
		// WeChat's part, played by the test: on a phone with WeChat, PayWeChatTask keeps the order
		// for WeChat's answer; WeChat pays it and answers WXPayEntryActivity.
		Field order = AccountBalanceActivity.class.getDeclaredField("order_id");
		order.setAccessible(true);
		// Stores the order id and order type "1" under the keys that WXPayEntryActivity reads
		// back, as PayWeChatTask does before handing over to WeChat.
		MethodUtil.getOrSaveDataToSQLLite(balance, "pref_order_id", order.get(balance), "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(balance, "pref_order_type", "1", "set", "", "");
		// An answer with error code 0 is expected to count as paid, which the 12.00 balance below
		// confirms.
		WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
				.putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", 0)).setup().get();
		Screens.waitUntil(wx::isFinishing);
		assertEquals("12.00", money());
		assertEquals("已通过微信支付成功充值", toast());
		// The answer screen first goes to the main screen with extra 2, then to the balance
		// screen, in that order.
		List<Intent> next = started(wx);
		assertStarts(next.get(0), MainActivity.class);
		assertEquals(2, next.get(0).getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
		assertStarts(next.get(1), AccountBalanceActivity.class);
	}

	@Test
	public void vipPaidAtTheBankShowsAfterANewLogIn() throws Exception {
		// The mobile is kept so the user can log in again after paying.
		String mobile = user(3);
		OpenVipActivity vip = fromLeftMenu(R.id.set_view_openvip_lin_layout);
		vip.findViewById(R.id.act_open_vip_btn).performClick();
		// The year price appears only after the server answers; 98 yuan against an original 128.
		Screens.waitUntil(() -> text(vip, R.id.pay_view_pay_account_year_sum).equals("98元"));
		assertEquals("原价128元", text(vip, R.id.pay_view_pay_account_year_sheng));
		vip.findViewById(R.id.pay_view_bank_rel).performClick();
		vip.findViewById(R.id.pay_view_submit_btn).performClick();
		WebViewActivity bank = awaitNext(vip);
		bankPays(bank);
		assertEquals("已通过银联支付成功开通会员", toast());

		// A new login is needed for the VIP state to show; the main screen it opens is taken from
		// the bank screen.
		Screens.logIn(mobile, PWD);
		MainActivity main = Screens.next(bank);
		assertEquals(2, main.getIntent().getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
		// A VIP user sees the VIP mark, and the open-VIP row is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_set_head_vip_img).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.set_view_openvip_lin_layout).getVisibility());
	}

	@Test
	public void aTestPaidByBalanceStartsTheTest() throws Exception {
		user(4);
		// A balance of 30 covers the promotion price of 24, so the balance option must show.
		Screens.order("type=recharge&amount=30", true);
		TestInfoActivity info = testInfo();
		info.findViewById(R.id.test_info_view_online_submit_btn).performClick();
		// Peeked rather than taken, so the same intent can be fed back as the buy screen's result
		// below.
		Screens.waitUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent toBuy = shadowOf(info).peekNextStartedActivity();
		BuyServiceActivity buy = Screens.next(info);
		Screens.waitUntil(() -> ((ViewGroup) buy.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		assertEquals(View.VISIBLE, buy.findViewById(R.id.pay_view_balance_rel).getVisibility());
		// The balance line shows the full balance, 30.00, not the price.
		assertEquals("30.00", text(buy, R.id.pay_view_pay_account_sum));
		buy.findViewById(R.id.pay_view_submit_btn).performClick();
		Screens.waitUntil(buy::isFinishing);
		assertEquals("余额支付成功", toast());
		// 30 − 24 = 6.00 on the server, and the same figure on the app's member object, so the
		// local copy was updated too.
		assertEquals("6.00", money());
		assertEquals("6.00", app(buy).getMember().money);

		// Delivering RESULT_OK for the buy intent makes the info screen start the test with the
		// order it paid.
		shadowOf(info).receiveResult(toBuy, Activity.RESULT_OK, null);
		Intent test = shadowOf(info).getNextStartedActivity();
		assertStarts(test, TestDetailActivity.class);
		assertEquals("2", test.getStringExtra("TESTID"));
		assertEquals(toBuy.getStringExtra("ORDER_ID"), test.getStringExtra("ORDER_ID"));
	}

	@Test
	public void aTestPaidAtTheBankStartsTheTest() throws Exception {
		// The user has no balance, so only paying at the bank applies.
		user(6);
		TestInfoActivity info = testInfo();
		info.findViewById(R.id.test_info_view_online_submit_btn).performClick();
		BuyServiceActivity buy = awaitNext(info);
		Screens.waitUntil(() -> ((ViewGroup) buy.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		buy.findViewById(R.id.pay_view_bank_rel).performClick();
		buy.findViewById(R.id.pay_view_submit_btn).performClick();
		WebViewActivity bank = awaitNext(buy);
		String order = bankPays(bank);
		assertEquals("支付成功", toast());
		List<Intent> next = started(bank);
		// After a bank payment for a test, the first start carries extra 3 and the second opens
		// the test with the order the bank paid.
		assertEquals(3, next.get(0).getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
		assertStarts(next.get(1), TestDetailActivity.class);
		assertEquals("2", next.get(1).getStringExtra("TESTID"));
		assertEquals(order, next.get(1).getStringExtra("ORDER_ID"));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void aRechargeIsAtLeastOneYuan() throws Exception {
		user(7);
		// Opened directly, since only the input check is under test.
		AccountBalanceActivity balance = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
		balance.findViewById(R.id.act_accountbalance_btn).performClick();
		View pay = balance.findViewById(R.id.pay_view_submit_btn);
		// With no amount typed, the submit only asks for one.
		pay.performClick();
		assertEquals("请输入充值金额", toast());
		for (String wrong : new String[] {"0.99", "."}) {
			// Cleared so the assertion sees the toast of this click, not the one from the previous
			// pass.
			ShadowToast.reset();
			((EditText) balance.findViewById(R.id.act_accountbalance_edittext)).setText(wrong);
			pay.performClick();
			assertEquals("充值金额不能少于1元", toast());
		}
		// The server applies the same minimum on its own, with the same message.
		JSONObject refused = new JSONObject(Screens.call("POST", "/v1/problem/buildorder", "type=recharge&amount=0.99", JSONClient.SESSIONID));
		assertEquals("充值金额不能少于1元", refused.getString("errmsg"));
	}

	@Test
	public void theBalanceIsOfferedOnlyWhenItCoversThePriceAndTheServerHasTheLastWord() throws Exception {
		user(8);
		// A new user with zero balance: an unpaid order for test 2.
		BuyServiceActivity poor = buyTest(Screens.order("type=testing&testing_id=2", false));
		// The balance row is hidden when the balance cannot cover 24, and the submit button's tag
		// is 2 instead of the 0 seen below.
		assertEquals(View.GONE, poor.findViewById(R.id.pay_view_balance_rel).getVisibility());
		assertEquals(2, poor.findViewById(R.id.pay_view_submit_btn).getTag());

		// After 30 is credited, the same kind of order offers the balance, tag 0.
		Screens.order("type=recharge&amount=30", true);
		BuyServiceActivity buy = buyTest(Screens.order("type=testing&testing_id=2", false));
		assertEquals(0, buy.findViewById(R.id.pay_view_submit_btn).getTag());
		// meanwhile the balance goes on another order
		String other = Screens.order("type=testing&testing_id=3", false);
		// Test 3 is paid from the balance behind the screen's back, leaving 15.00, less than the
		// 24 this screen will ask for.
		Screens.call("POST", "/v1/accountpay/payment", "order_id=" + other + "&from=android&test_id=3", JSONClient.SESSIONID);
		buy.findViewById(R.id.pay_view_submit_btn).performClick();
		// The screen still offers the balance, but the server refuses; the toast is polled because
		// the refusal arrives asynchronously.
		Screens.waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		// A refused payment leaves the buy screen open and the balance at 15.00.
		assertFalse(buy.isFinishing());
		assertEquals("15.00", money());
	}

	@Test
	public void aPaidUnusedOrderIsTakenInsteadOfBuyingAgain() throws Exception {
		user(9);
		// A paid order for test 2 that has not been used yet.
		String test = Screens.order("type=testing&testing_id=2", true);
		TestInfoActivity info = testInfo();
		info.findViewById(R.id.test_info_view_online_submit_btn).performClick();
		Screens.waitUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
		// The info screen starts the test straight away, with the paid order's id, instead of
		// opening the buy screen.
		Intent start = shadowOf(info).getNextStartedActivity();
		assertStarts(start, TestDetailActivity.class);
		assertEquals(test, start.getStringExtra("ORDER_ID"));

		// The same rule for questions: a paid, unused expert order takes the user to the asking
		// screen with that order.
		String question = Screens.order("type=expert&professor_id=1", true);
		Expert expert = new Expert(new JSONObject("{\"id\":\"1\",\"name\":\"王立新\",\"price\":\"50\",\"promotion_price\":\"30\"}"));
		ExpertDetailActivity detail = Robolectric.buildActivity(ExpertDetailActivity.class,
				new Intent().putExtra("EXPERT", expert)).setup().get();
		detail.findViewById(R.id.expert_detail_bom_ask_ta_btn).performClick();
		Screens.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent ask = shadowOf(detail).getNextStartedActivity();
		assertStarts(ask, WantQuestionActivity.class);
		assertEquals(question, ask.getStringExtra("ORDER_ID"));
	}

	@Test
	public void theBankResultLandsEachOrderTypeWhereItsCodeSendsIt() throws Exception {
		user(10);
		AccountBalanceActivity caller = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
		// The app's current expert has id 5; the expert screens opened below carry this expert,
		// whatever professor the order names.
		app(caller).setExpert(new Expert(new JSONObject("{\"id\":\"5\",\"name\":\"刘洋\",\"identity\":\"1\"}")));
		// Each case pairs the order type passed to PayBankTask with the order it pays: "1"
		// recharge of 5, "2" an expert order, "3" an expert order.
		String[][] cases = {{"1", "type=recharge&amount=5"}, {"2", "type=expert&professor_id=1"}, {"3", "type=expert&professor_id=5"}};
		for (String[] c : cases) {
			// The task fetches the bank form for the order and starts the bank page from the
			// caller.
			new PayBankTask(caller, 10013).execute(Screens.order(c[1], false), c[0]);
			WebViewActivity bank = awaitNext(caller);
			String order = bankPays(bank);
			List<Intent> next = started(bank);
			if (c[0].equals("1")) {
				assertEquals("已通过银联支付成功充值", toast());
				assertEquals(2, next.get(0).getIntExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", -1));
				assertStarts(next.get(1), AccountBalanceActivity.class);
				// 5.00 is on the account only after the bank paid the recharge.
				assertEquals("5.00", money());
			} else {
				assertStarts(next.get(0), ExpertDetailActivity.class);
				// The default is the opposite of the expected value, so a missing extra fails:
				// true for type "2", false for type "3".
				assertEquals(c[0].equals("2"), next.get(0).getBooleanExtra("ISEXPERTORSCHOLAR", !c[0].equals("2")));
				assertEquals("5", ((Expert) next.get(0).getParcelableExtra("EXPERT")).id);
				assertStarts(next.get(1), WantQuestionActivity.class);
				// The asking screen gets the order the bank just paid.
				assertEquals(order, next.get(1).getStringExtra("ORDER_ID"));
			}
		}
	}

	@Test
	public void aBankPageLeftUnpaidClosesTheBuyScreensDialogAndSaysSo() throws Exception {
		user(12);
		BuyServiceActivity buy = buyTest(Screens.order("type=testing&testing_id=2", false));
		buy.findViewById(R.id.pay_view_bank_rel).performClick();
		buy.findViewById(R.id.pay_view_submit_btn).performClick();
		// Peeked so the same intent can be answered as cancelled below.
		Screens.waitUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
		Intent toBank = shadowOf(buy).peekNextStartedActivity();
		WebViewActivity bank = Screens.next(buy);
		// Backing out of the bank page pays nothing.
		bank.findViewById(R.id.top_back_img).performClick();
		// The cancellation comes back as the bank screen's result.
		shadowOf(buy).receiveResult(toBank, Activity.RESULT_CANCELED, null);
		assertEquals("支付失败", toast());
		// The buy screen's dialog is dismissed and the screen stays open for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(buy.isFinishing());
	}

	@Test
	public void aBankFailureShowsTheFailurePageAndARefusalItsReason() throws Exception {
		user(11);
		AccountBalanceActivity caller = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
		// The error callback is called directly, without a request.
		new PayBankTask(caller, 10013).onDateReadyForGetHtmlIsError();
		WebViewActivity failed = Screens.next(caller);
		assertEquals("支付失败", toast());
		assertTrue(failed.isFinishing());
		// The failure page finishes at once and never loaded a form.
		assertNull(shadowOf((WebView) failed.findViewById(R.id.docappointment_view_webview)).getLastLoadDataWithBaseURL());

		// This order was created paid, so the server refuses the form and no bank page is started.
		new PayBankTask(caller, 10013).execute(Screens.order("type=recharge&amount=5", true), "1");
		Screens.waitUntil(() -> "订单已支付".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(caller).getNextStartedActivity());
	}
}
