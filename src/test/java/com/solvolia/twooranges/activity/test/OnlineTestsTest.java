/*
 * Drives the app's online-test screens end to end under Robolectric against a running server: a
 * user is signed up and logged in, then the test tab, details, question, purchase, history and
 * report screens are tapped through and their shown texts checked. Small finders turn a screen and
 * view ids into laid-out list rows, titles and texts. Other helpers call the server directly with
 * the app's session id to set up attempts and orders or read counts. Each test uses its own user
 * number, and the rule from Screens wraps every test. The later tests pin down the rules the flows
 * rely on: choice handling, answer checks, prices, order checks and resuming.
 */
package com.solvolia.twooranges.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.pay.BuyServiceActivity;
import com.solvolia.twooranges.adapter.TestDetailAdapter;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;

/** Online tests: browse, follow, details, take, buy, history, resume, report (issue 7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class OnlineTestsTest {

	private static final String PWD = "test123";

	@Rule
	public final TestRule process = Screens.process();

	/** This run's number: follows and attempts stay on a running server, so each run has its own users. */
	private static final long RUN = System.currentTimeMillis() / 1000 % 10000;

	/** A new user (mobile 139 07, the test's number and the run's), logged in through the login screen. */
	private static void user(int n) throws Exception {
		// The number is 13907, two digits of n and the four of RUN, e.g. n 5 and RUN 1234 give
		// 13907051234; an n above 99 would make it longer.
		String mobile = String.format("13907%02d%04d", n, RUN);
		Screens.signUp(mobile, PWD);
		Screens.logIn(mobile, PWD);
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The popup that the tab opened, and one of its entries tapped. */
	private static void pick(int entry) {
		// Only the latest popup window is searched, so the tab that opens it must be clicked just
		// before.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	private static String toast() {
		// Runs the main looper's pending work first so a toast posted there is counted as the
		// latest.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static JSONObject server(String method, String path, String body) throws Exception {
		// The session id is the app's own, so these calls act as the user logged in through the
		// screens.
		return new JSONObject(Screens.call(method, path, body, JSONClient.SESSIONID));
	}

	/** The list of a screen: a ListView's id, or a LoadMoreView's (its list). */
	private static ListView list(Activity screen, int id) {
		View v = screen.findViewById(id);
		// A LoadMoreView wraps its ListView, which is unwrapped here; any other view is cast and
		// fails if it is no ListView.
		return v instanceof LoadMoreView ? ((LoadMoreView) v).getListViewOfMoreView() : (ListView) v;
	}

	/** The rows a list shows (those holding a view with titleId), once laid out. */
	private static List<View> rows(Activity screen, int listId, int titleId) {
		ListView list = list(screen, listId);
		// Lets 20 ms pass so the list lays out its children; only laid-out children are counted.
		Screens.pass(Duration.ofMillis(20));
		List<View> out = new ArrayList<>();
		// Children without the title view, such as a load-more footer, are left out.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(titleId) != null)
				out.add(list.getChildAt(i));
		return out;
	}

	private static List<String> titles(Activity screen, int listId, int titleId) {
		List<String> out = new ArrayList<>();
		for (View row : rows(screen, listId, titleId))
			out.add(text(row, titleId));
		return out;
	}

	private static View row(Activity screen, int listId, int titleId, String title) {
		for (View row : rows(screen, listId, titleId))
			if (text(row, titleId).endsWith(title))
				return row;
		// Fails the test at once rather than returning null when no laid-out row matches.
		throw new AssertionError(title + " is not shown");
	}

	/** The main screen on its test tab, with the first page of tests shown. */
	private static MainActivity testTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Taps the tab's image to switch to the test tab, then waits for the first page of rows to
		// load.
		main.findViewById(R.id.main_root_img_test).performClick();
		Screens.waitUntil(() -> rows(main, R.id.test_online_view_loadmoreview, R.id.adapter_test_title).size() > 0);
		return main;
	}

	private static List<String> tests(MainActivity main) {
		return titles(main, R.id.test_online_view_loadmoreview, R.id.adapter_test_title);
	}

	private static View test(MainActivity main, String title) {
		return row(main, R.id.test_online_view_loadmoreview, R.id.adapter_test_title, title);
	}

	/** The details of a test, opened by tapping its row. */
	private static TestInfoActivity info(MainActivity main, String title) {
		test(main, title).performClick();
		// The tap starts TestInfoActivity, which Screens.next takes as the next screen of main.
		return Screens.next(main);
	}

	/** The question screen as TestInfoActivity and the history open it. */
	private static TestDetailActivity detail(Intent intent) {
		// Clears the latest toast so one left over from an earlier screen cannot end the wait
		// below early.
		ShadowToast.reset();
		TestDetailActivity detail = Robolectric.buildActivity(TestDetailActivity.class, intent).setup().get();
		// Waits for either the first question's text or a toast, since a refused start only shows
		// a toast.
		Screens.waitUntil(() -> text(detail, R.id.test_detail_view_content_txt).length() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return detail;
	}

	private static Intent start(String test, String order) {
		// An order id of null starts a test with no order, as a free test does.
		return new Intent().putExtra("TESTID", test).putExtra("ORDER_ID", order);
	}

	private static Intent resume(String test, JSONObject attempt) throws Exception {
		// Resuming passes the attempt's id and create time instead of an order.
		return new Intent().putExtra("TESTID", test).putExtra("TESTING_TEST_ID", attempt.getString("id")).putExtra("CREATE_TIME", attempt.getString("create_time"));
	}

	private static String question(TestDetailActivity detail) {
		// Joins index, kind, content and the next or submit button's label with single spaces; the
		// content's tab pair is also made a space so the whole question compares as one line.
		return text(detail, R.id.test_detail_view_index_txt) + " " + text(detail, R.id.test_detail_view_set_txt) + " "
				+ text(detail, R.id.test_detail_view_content_txt).replace("\t\t", " ") + " " + text(detail, R.id.test_detail_view_next_submit_btn);
	}

	private static View option(TestDetailActivity detail, String option) {
		// Returns the title view, not the row, since tapping the title is what picks the option.
		return row(detail, R.id.test_detail_view_list, R.id.adapter_test_detail_title, option).findViewById(R.id.adapter_test_detail_title);
	}

	private static List<String> ticked(TestDetailActivity detail) {
		List<String> out = new ArrayList<>();
		for (View row : rows(detail, R.id.test_detail_view_list, R.id.adapter_test_detail_title))
			if (shadowOf(((ImageView) row.findViewById(R.id.adapter_test_detail_choose)).getDrawable()).getCreatedFromResId() == R.drawable.test_right_icon)
				out.add(text(row, R.id.adapter_test_detail_title).split("\t\t")[1]);
		return out;
	}

	/** Picks the options and presses next (or submit); waits for the next question or the end. */
	private static void answer(TestDetailActivity detail, String... options) {
		for (String o : options)
			option(detail, o).performClick();
		View next = detail.findViewById(R.id.test_detail_view_next_submit_btn);
		// With no options given the press goes through with whatever is ticked already.
		next.performClick();
		// Returns once the button is enabled again, which is how the next question or the end is
		// awaited.
		Screens.waitUntil(next::isEnabled);
	}

	/** An attempt made on the server as the question screen makes it: start, then an answer per item. */
	private static JSONObject attempt(String test, String... answers) throws Exception {
		// The returned object holds the attempt's id and create_time, used below to answer and
		// later to resume or build the report address.
		JSONObject a = server("POST", "/v1/testing/start", "testing_id=" + test);
		for (int i = 0; i < answers.length; i++)
			server("POST", "/v1/testing/answer", "testing_id=" + test + "&testing_test_id=" + a.getString("id") + "&index=" + (i + 1) + "&answer=" + answers[i]);
		return a;
	}

	private static TestHistoryActivity history() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The history is reached from the main screen by going back and tapping into the question
		// page, which opens TestHistoryActivity.
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(R.id.welcome_question_toquestionpage).performClick();
		TestHistoryActivity history = Screens.next(main);
		Screens.waitUntil(() -> rows(history, R.id.test_history_view_loadmoreview, R.id.adapter_test_history_title).size() > 0);
		return history;
	}

	/** A page as a WebView with the given cookie fetches it. */
	private static String page(String url, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		try (InputStream in = con.getInputStream()) {
			// Read whole and decoded as UTF-8 so the Chinese report texts compare.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static void tap(TestHistoryActivity history, int row) {
		// The click goes to the row's inner layout view, which is what opens the attempt.
		rows(history, R.id.test_history_view_loadmoreview, R.id.adapter_test_history_title).get(row).findViewById(R.id.adapter_test_history_layout).performClick();
	}

	private static String userId(Activity screen) {
		return ((TwoOrangesApplication) screen.getApplication()).getMember().id;
	}

	private static String fans(String grade) throws Exception {
		// The fans count of the first test on page 1 of that grade, read from the server before
		// any screen changes it.
		return server("GET", "/v1/testing/list?page=1&grade=" + grade, null).getJSONArray("item").getJSONObject(0).getString("fans_count");
	}

	// ---------------------------------------------------------------- one test per job

	@Test
	public void theTestTabListsPricesAndFollowsFiltersByGradeAndRankAndPagesOn() throws Exception {
		user(1);
		MainActivity main = testTab();
		// The first page shows six tests.
		assertEquals(6, tests(main).size());
		View row = test(main, "性格特点测评");
		assertEquals(Arrays.asList("简介：专业量表，了解孩子的性格", "原价：30元", "限时价：24元", "+关注", "推荐指数：4"), Arrays.asList(
				text(row, R.id.adapter_test_online_des), text(row, R.id.adapter_test_online_old_price), text(row, R.id.adapter_test_online_time),
				text(row, R.id.adapter_test_online_add_follow), text(row, R.id.adapter_test_online_recommend)));

		// The load-more control is the parent of the footer's text view, so that parent is what
		// gets clicked.
		View more = (View) main.findViewById(R.id.refresh_bom_txt).getParent();
		more.performClick();
		// One more page brings the list to eight.
		Screens.waitUntil(() -> tests(main).size() == 8);
		// the list cannot know the end before an empty page
		more.performClick();
		// The second press loads an empty page and only a toast reports the end, so the count
		// stays at eight.
		Screens.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, tests(main).size());

		main.findViewById(R.id.test_online_top_tab_choose_grade_layout).performClick();
		// Choosing the third grade leaves two tests, in this order before sorting.
		pick(R.id.popup_grade_3_txt);
		Screens.waitUntil(() -> tests(main).equals(Arrays.asList("学习习惯小测试", "数学兴趣小调查")));
		assertEquals("三年级", text(main, R.id.test_online_top_tab_choose_grade_txt));
		main.findViewById(R.id.test_online_top_tab_order_layout).performClick();
		pick(R.id.popup_rank_1_txt);
		// Sorting by rank from low to high swaps the two.
		Screens.waitUntil(() -> tests(main).equals(Arrays.asList("数学兴趣小调查", "学习习惯小测试")));
		assertEquals("推荐指数从低到高", text(main, R.id.test_online_top_tab_order_txt));
	}

	@Test
	public void aFollowedTestStaysFollowedForItsUserOnly() throws Exception {
		user(2);
		// Taken from the server first so the details can be checked to show exactly one more
		// follower.
		String before = fans("1");
		MainActivity main = testTab();
		test(main, "阅读兴趣小调查").findViewById(R.id.adapter_test_online_add_follow).performClick();
		Screens.waitUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row is looked up again because the list may have redrawn its rows after the follow.
		assertEquals("已关注", text(test(main, "阅读兴趣小调查"), R.id.adapter_test_online_add_follow));
		TestInfoActivity info = info(main, "阅读兴趣小调查");
		assertEquals("关注人数：" + (Integer.parseInt(before) + 1), text(info, R.id.test_info_view_online_follow));

		// A newly built main screen still shows it followed, so the follow is held on the server,
		// not only in the row.
		assertEquals("已关注", text(test(testTab(), "阅读兴趣小调查"), R.id.adapter_test_online_add_follow));
		// Screens.reset drops the logged-in state before the next user signs in.
		Screens.reset();
		user(3);
		// Another user sees the same test unfollowed.
		assertEquals("+关注", text(test(testTab(), "阅读兴趣小调查"), R.id.adapter_test_online_add_follow));
	}

	@Test
	public void theDetailsShowTitleDescriptionPricesFansAndRank() throws Exception {
		user(4);
		// The fans count is read from the server beforehand, since follows made in other runs stay
		// there.
		String fans = fans("7");
		TestInfoActivity info = info(testTab(), "性格特点测评");
		assertEquals(Arrays.asList("性格特点测评", "性格特点测评", "专业量表，了解孩子的性格", "原价：30元", "限时价：24元", "关注人数：" + fans, "推荐指数：4", "共4题，由心理专家编制。"),
				Arrays.asList(text(info, R.id.top_view_title_txt), text(info, R.id.test_info_view_title), text(info, R.id.test_info_view_online_des),
						text(info, R.id.test_info_view_online_old_price), text(info, R.id.test_info_view_online_now), text(info, R.id.test_info_view_online_follow),
						text(info, R.id.test_info_view_online_recommoned), text(info, R.id.test_info_view_online_info_txt).trim()));
	}

	@Test
	public void aFreeTestIsAnsweredToItsEndAndTheHistoryShowsIt() throws Exception {
		user(5);
		TestInfoActivity info = info(testTab(), "学习习惯小测试");
		info.findViewById(R.id.test_info_view_online_submit_btn).performClick();
		TestDetailActivity detail = Screens.next(info);
		// A new attempt starts at question one of three, whose button reads next.
		Screens.waitUntil(() -> question(detail).equals("01/3 单选题 01 孩子放学后多久开始写作业？ 下一题"));
		assertEquals(4, rows(detail, R.id.test_detail_view_list, R.id.adapter_test_detail_title).size());
		detail.findViewById(R.id.test_detail_view_next_submit_btn).performClick();
		// Pressing next with nothing picked only shows a toast and keeps the question.
		assertEquals("请先选择答案", toast());

		answer(detail, "马上开始");
		assertEquals("02/3 单选题 02 写作业时是否需要家长陪同？ 下一题", question(detail));
		answer(detail, "偶尔需要");
		// The last question is multiple choice and its button reads submit.
		assertEquals("03/3 多选题 03 孩子有哪些好习惯？ 提交", question(detail));
		answer(detail, "预习功课", "主动阅读");
		// Finishing from the details screen shows a dialog rather than going to the report.
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("恭喜您完成本次测评！", text(done.getWindow().getDecorView(), R.id.sure_login_dialog_txt));
		Button sure = (Button) done.findViewById(R.id.sure_login_dialog_btn);
		assertEquals("查看测评记录", sure.getText().toString());
		sure.performClick();
		// The dialog's button ends the question screen and opens the history, which lists the one
		// finished attempt.
		assertTrue(detail.isFinishing());
		TestHistoryActivity history = Screens.next(detail);
		Screens.waitUntil(() -> rows(history, R.id.test_history_view_loadmoreview, R.id.adapter_test_history_title).size() == 1);
		View row = rows(history, R.id.test_history_view_loadmoreview, R.id.adapter_test_history_title).get(0);
		assertEquals("学习习惯小测试", text(row, R.id.adapter_test_history_title));
		assertEquals("查看结果", text(row, R.id.infoedit_view_result_state_txt));
	}

	@Test
	public void aPaidTestStopsAtThePurchaseWithoutMoneyAndStartsOnceItsOrderIsPaid() throws Exception {
		user(6);
		TestInfoActivity info = info(testTab(), "性格特点测评");
		View start = info.findViewById(R.id.test_info_view_online_submit_btn);
		start.performClick();
		// Start opens the purchase screen with an order id already made, kept here to try it
		// unpaid.
		Screens.waitUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
		String unpaid = shadowOf(info).peekNextStartedActivity().getStringExtra("ORDER_ID");
		BuyServiceActivity poor = Screens.next(info);
		Screens.waitUntil(() -> ((ViewGroup) poor.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		// A user with no money sees no balance row, and paying tries WeChat, which is not
		// installed under Robolectric, so the screen stays.
		assertEquals(View.GONE, poor.findViewById(R.id.pay_view_balance_rel).getVisibility());
		poor.findViewById(R.id.pay_view_submit_btn).performClick();
		Screens.waitUntil(() -> ShadowToast.showedToast("请先安装微信"));
		assertFalse(poor.isFinishing());
		// Starting the test directly with the unpaid order is refused with a toast.
		detail(start("2", unpaid));
		assertEquals("请先购买该测评", toast());

		// A paid recharge of 30 gives the user enough balance to buy the test.
		Screens.order("type=recharge&amount=30", true);
		start.performClick();
		Screens.waitUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent toBuy = shadowOf(info).peekNextStartedActivity();
		BuyServiceActivity buy = Screens.next(info);
		Screens.waitUntil(() -> ((ViewGroup) buy.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		buy.findViewById(R.id.pay_view_submit_btn).performClick();
		// Paying from the balance finishes the purchase screen; its OK result is then handed back
		// to the details screen, which opens the first question.
		Screens.waitUntil(buy::isFinishing);
		shadowOf(info).receiveResult(toBuy, Activity.RESULT_OK, null);
		TestDetailActivity detail = Screens.next(info);
		Screens.waitUntil(() -> question(detail).equals("01/4 单选题 01 周末更喜欢怎样度过？ 下一题"));
	}

	@Test
	public void theHistoryShowsFinishedAndUnfinishedAttemptsWithTheirDates() throws Exception {
		user(7);
		attempt("1", "a", "b", "b,d");
		// Test 1 is answered in full, test 4 only in part.
		attempt("4", "a");
		List<View> rows = rows(history(), R.id.test_history_view_loadmoreview, R.id.adapter_test_history_title);
		// Both attempts are listed, the later one first.
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("阅读兴趣小调查", "未完成", "学习习惯小测试", "查看结果"), Arrays.asList(text(rows.get(0), R.id.adapter_test_history_title),
				text(rows.get(0), R.id.infoedit_view_result_state_txt), text(rows.get(1), R.id.adapter_test_history_title), text(rows.get(1), R.id.infoedit_view_result_state_txt)));
		// Dates show as year-month-day hour:minute.
		assertTrue(text(rows.get(0), R.id.adapter_test_history_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void anUnfinishedAttemptResumesWhereItStoppedAndEndsInItsReport() throws Exception {
		user(8);
		// Only question one is answered.
		JSONObject a = attempt("1", "c");
		TestHistoryActivity history = history();
		tap(history, 0);
		TestDetailActivity detail = Screens.next(history);
		// Opened from the history, the attempt resumes at question two.
		Screens.waitUntil(() -> question(detail).equals("02/3 单选题 02 写作业时是否需要家长陪同？ 下一题"));
		answer(detail, "从不需要");
		answer(detail, "整理书包");
		// Ending an attempt opened from the history goes straight to TestResultActivity instead of
		// the completion dialog.
		assertTrue(detail.isFinishing());
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals(TestResultActivity.class.getName(), report.getComponent().getClassName());
		// The address joins testing_id, the attempt's create_time followed by /html, and the
		// user's id, exactly as the screen builds it.
		String url = "http://api.service.example/v1/testing/report?testing_id=1&create_time=" + a.getString("create_time") + "/html&user_id=" + userId(detail);
		assertEquals(url, report.getStringExtra("CONTENTURL"));
		// Fetched with the session cookie the report shows the attempt's total.
		assertTrue(page(url, "PHPSESSID=" + JSONClient.SESSIONID).contains("总分：8分（满分15分）"));
	}

	@Test
	public void aFinishedAttemptShowsItsReportWithTheSessionCookie() throws Exception {
		user(9);
		JSONObject a = attempt("4", "a", "b,c", "b");
		TestHistoryActivity history = history();
		tap(history, 0);
		TestResultActivity result = Screens.next(history);
		// The address is the last one the result screen's WebView loaded.
		String url = shadowOf((WebView) result.findViewById(R.id.test_result_content)).getLastLoadedUrl();
		assertEquals("http://api.sample-site.example/v1/testing/report?testing_id=4&create_time=" + a.getString("create_time") + "/html&user_id=" + userId(result), url);
		String cookie = CookieManager.getInstance().getCookie(url);
		// The screen stores the app's session id as the cookie for that address, which is what
		// lets the WebView see the report.
		assertEquals("PHPSESSID=" + JSONClient.SESSIONID, cookie);
		String page = page(url, cookie);
		// The report lists the multiple-choice answer with each option's points.
		assertTrue(page, page.contains("总分：11分（满分15分）") && page.contains("您的选择：科普（2分）、历史（1分）"));
		// Without the cookie the server answers with a login prompt instead of the report.
		assertTrue(page(url, null).contains("请先登录"));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void singleChoiceKeepsOneOptionMultipleChoiceTogglesAndTheServerChecksBoth() throws Exception {
		user(10);
		// Started with no order, as a free test is.
		TestDetailActivity detail = detail(start("1", null));
		option(detail, "马上开始").performClick();
		option(detail, "要提醒才开始").performClick();
		// Picking a second single-choice option replaces the first.
		assertEquals(Arrays.asList("要提醒才开始"), ticked(detail));
		// Submits the ticked option as the answer.
		answer(detail);
		answer(detail, "偶尔需要");
		option(detail, "整理书包").performClick();
		option(detail, "预习功课").performClick();
		assertEquals(Arrays.asList("整理书包", "预习功课"), ticked(detail));
		// On multiple choice a second tap clears the option, so ticks toggle.
		option(detail, "预习功课").performClick();
		option(detail, "主动阅读").performClick();
		assertEquals(Arrays.asList("整理书包", "主动阅读"), ticked(detail));
		// The adapter sends options as position letters joined by commas: the first and fourth are
		// a,d.
		assertEquals("a,d", ((TestDetailAdapter) list(detail, R.id.test_detail_view_list).getAdapter()).getChooseAnswer());
		answer(detail);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// c 2 + b 3 + a 1 + d 1
		JSONObject done = server("GET", "/v1/testing/history?page=1", null).getJSONArray("item").getJSONObject(0);
		assertTrue(Screens.call("GET", "/v1/testing/report?testing_id=1&create_time=" + done.getString("create_time") + "/html", null, JSONClient.SESSIONID).contains("总分：7分"));

		String a = attempt("1").getString("id");
		// The server checks each answer itself: two letters on single choice, an empty answer, a
		// lone comma and an unknown letter each come back with their own error message.
		for (String[] wrong : new String[][] {{"a,b", "单选题只能选一个答案"}, {"", "请先选择答案"}, {",", "请先选择答案"}, {"e", "没有这个选项"}})
			assertEquals(wrong[1], server("POST", "/v1/testing/answer", "testing_id=1&testing_test_id=" + a + "&index=1&answer=" + wrong[0]).getString("errmsg"));
	}

	@Test
	public void aPriceKeepsItsCentsAndAWholeOneDropsItsZeros() throws Exception {
		com.solvolia.twooranges.bean.Test test = new com.solvolia.twooranges.bean.Test(new JSONObject(
				"{\"id\":\"3\",\"title\":\"考前焦虑自评\",\"price\":\"20.00\",\"promotion_price\":\"12.50\"}"));
		TestInfoActivity info = Robolectric.buildActivity(TestInfoActivity.class, new Intent().putExtra("TAGTEST", test)).setup().get();
		// 20.00 shows as 20 while 12.50 keeps its cents.
		assertEquals(Arrays.asList("原价：20元", "限时价：12.50元"),
				Arrays.asList(text(info, R.id.test_info_view_online_old_price), text(info, R.id.test_info_view_online_now)));
	}

	@Test
	public void aPaidTestStartsOnlyOnAPaidUnusedOrderForItAndAFreeOneOnNone() throws Exception {
		user(11);
		// Refused are no order, an unpaid order for test 2 and a paid order for test 3; going by
		// these, the flag true makes the order paid.
		String[] refused = {null, Screens.order("type=testing&testing_id=2", false), Screens.order("type=testing&testing_id=3", true)};
		String paid = Screens.order("type=testing&testing_id=2", true);
		for (String order : refused) {
			detail(start("2", order));
			assertEquals("请先购买该测评", toast());
		}
		// The paid order for test 2 starts it once.
		assertTrue(question(detail(start("2", paid))).startsWith("01/4 "));
		detail(start("2", paid));
		// Using the same order again is refused, so an order is spent by its first start.
		assertEquals("请先购买该测评", toast());
		// The free test starts with no order.
		assertTrue(question(detail(start("1", null))).startsWith("01/3 "));
	}

	@Test
	public void anAttemptResumesAtItsFirstUnansweredQuestionOnlyForItsUserAndWhileUnfinished() throws Exception {
		user(12);
		String[] answers = {"a", "b", "c"};
		for (int answered = 0; answered < 3; answered++)
			assertTrue(question(detail(resume("1", attempt("1", Arrays.copyOf(answers, answered))))).startsWith(String.format("%02d/3 ", answered + 1)));
		// With two of three answered the resumed question is the last, so its button reads submit.
		assertTrue(question(detail(resume("1", attempt("1", "a", "b")))).endsWith(" 提交"));
		JSONObject done = attempt("1", answers);
		detail(resume("1", done));
		// A fully answered attempt cannot be resumed.
		assertEquals("该测评已完成", toast());

		JSONObject open = attempt("4", "a");
		// A second user resuming the first user's open attempt is told no such record exists.
		Screens.reset();
		user(13);
		detail(resume("4", open));
		assertEquals("测评记录不存在", toast());
	}
}
