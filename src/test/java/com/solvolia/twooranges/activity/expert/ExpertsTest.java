/*
 * Drives the expert and scholar screens under Robolectric. Static helpers first set up server
 * state through direct Screens calls: sign-up, child profile, questions, answers, ratings and
 * orders. Tests then walk the real activities: a home tile fills the list, a row opens
 * ExpertDetailActivity, and its ask button leads to WantQuestionActivity, or to BuyServiceActivity
 * first. Replies arrive asynchronously, so every check on screen content polls with
 * Screens.waitUntil. Each test signs up its own user number, so accounts never collide, and the
 * public helpers can be reused by other test classes.
 */
package com.solvolia.twooranges.activity.expert;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.pay.BuyServiceActivity;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.view.LoadMoreView;

/** Experts and scholars: browse, profile, follow, comments, asking a chosen one (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {

	/**
	 * Every test runs inside the rule that Screens.process() returns, and the helpers below rely
	 * on it being in force.
	 */
	@Rule
	public final TestRule process = Screens.process();

	/** A new user (mobile 139 06 and the number) with a child, so asking passes the profile gate,
	 * logged in as a user does. */
	public static void user(int n) throws Exception {
		// %06d pads n to six digits, so user(1) gives a number ending 000001 and each distinct n
		// gives a distinct account; an n above 999999 would make the number longer.
		String mobile = String.format("13906%06d", n);
		Screens.signUp(mobile, "ask123");
		// The test logs in over the API here, before the app does, because the profile POST below
		// needs an access token of its own.
		String session = new JSONObject(Screens.call("GET", "/v1/user/login?mobile=" + mobile + "&password=ask123", null, null)).getString("access_token");
		// Grade and child nickname are filled so that later asks by this user are not stopped at
		// the profile check.
		Screens.call("POST", "/v1/user/personal", "grade=7&sex=0&child_nickname=小明", session);
		// The app logs in only after the profile exists, so the JSONClient.SESSIONID that ask()
		// and rated() send is this user's session.
		Screens.logIn(mobile, "ask123");
	}

	/** A question of the logged-in user, sent as WantQuestionActivity sends it (free, or to the
	 * professor with the order). Returns its id. */
	public static String ask(String professor, String order, String text) throws Exception {
		// The professor and order parts are appended only when non-null, so ask(null, null, t)
		// posts a plain free question. The text goes into the body without URL encoding, so it
		// must not contain & or =.
		return new JSONObject(Screens.call("POST", "/v1/problem/create", "contenttype=0&type=free&content=" + text
				+ (professor == null ? "" : "&professor_id=" + professor) + (order == null ? "" : "&order_id=" + order), JSONClient.SESSIONID)).getString("id");
	}

	/** The expert's answer, given through the stand-in's expert side (the professor: for a free question). */
	public static void answer(String question, String professor, String text) throws Exception {
		// No session is sent (null), because this call plays the expert's side rather than the
		// logged-in user's.
		Screens.call("POST", "/_expert/answer", "problem_id=" + question + "&professor_id=" + professor + "&content=" + text, null);
	}

	/** A question to the professor, answered and rated with the text: a comment on the profile. */
	static String rated(String professor, String order, String text) throws Exception {
		// The question and answer get different prefixes, so a test can tell the two messages
		// apart in the thread later.
		String id = ask(professor, order, "请问" + text);
		answer(id, professor, "答复" + text);
		// Only the comment text is URL-encoded here. The rating needs the id of the answered
		// question and always uses score 5.
		Screens.call("POST", "/v1/professor/" + professor + "/comment", "content=" + URLEncoder.encode(text, "UTF-8")
				+ "&problem_id=" + id + "&score=5", JSONClient.SESSIONID);
		// The question id is returned so a test can compare it with the QUESTION_ID that a comment
		// row opens.
		return id;
	}

	public static MainActivity main() {
		// setup() runs create, start and resume, so the returned screen is already laid out and
		// clickable.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String toast() {
		// Idling first runs any posted callback, so a toast it shows is counted; the result is
		// null when no toast has been shown since the last reset.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The rows of a list as its adapter draws them (headers and footers left out). */
	public static List<View> rows(ListView list) {
		// Each row is built fresh with a null convertView, so it shows the adapter's current data
		// even before the ListView has laid it out.
		List<View> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Positions typed as header or footer are skipped, so the indexes in the result count data
		// rows only.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
				out.add(adapter.getView(i, null, list));
		return out;
	}

	public static List<String> texts(ListView list, int id) {
		// Each row must contain a TextView with that id; a row without one throws
		// NullPointerException here.
		List<String> out = new ArrayList<>();
		for (View row : rows(list))
			out.add(((TextView) row.findViewById(id)).getText().toString());
		return out;
	}

	/** The "load more" footer of a LoadMoreView, or null once there is no next page. */
	static View more(View loadMoreView) {
		// A null lookup means the footer text is gone, which this helper treats as no next page;
		// otherwise its parent is the clickable footer.
		View text = loadMoreView.findViewById(R.id.refresh_bom_txt);
		return text == null ? null : (View) text.getParent();
	}

	static void choose(MainActivity main, int tab, int item) {
		// The tab click opens a PopupWindow, and the item is looked up in the latest popup's
		// content, so the tab must be clicked first.
		main.findViewById(tab).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** The list that a home tile (ask expert / ask scholar) shows. */
	static ListView tile(MainActivity main, int tile) {
		main.findViewById(tile).performClick();
		// Idling runs the work the tile click posted, so the LoadMoreView exists before it is
		// looked up.
		ShadowLooper.idleMainLooper();
		return ((LoadMoreView) main.findViewById(R.id.question_expert_view_loadmoreview)).getListViewOfMoreView();
	}

	static List<String> names(ListView list) {
		return texts(list, R.id.adapter_question_expert_title);
	}

	/** The profile that a row of the list opens, with its detail and comments loaded. */
	static ExpertDetailActivity profile(MainActivity main, ListView list, String name) {
		// Names come from the server asynchronously, hence the wait; indexOf takes the first row
		// with that name if two rows share it.
		Screens.waitUntil(() -> names(list).contains(name));
		rows(list).get(names(list).indexOf(name)).findViewById(R.id.adapter_question_expert_info_layout).performClick();
		// Screens.next(main) returns the activity that main just started, here the profile.
		ExpertDetailActivity detail = Screens.next(main);
		// The comments footer turns visible only after detail and comments have loaded, so callers
		// get a fully loaded profile.
		Screens.waitUntil(() -> detail.findViewById(R.id.question_detail_footer_view).getVisibility() == View.VISIBLE);
		return detail;
	}

	/**
	 * This form builds its own MainActivity. A test that opens two profiles from one list uses the
	 * three-argument form instead.
	 */
	static ExpertDetailActivity profile(int tile, String name) {
		MainActivity main = main();
		return profile(main, tile(main, tile), name);
	}

	static BuyServiceActivity buy(ExpertDetailActivity detail) {
		detail.findViewById(R.id.expert_detail_bom_ask_ta_btn).performClick();
		// The purchase screen is started some time after the click, so the test polls for it
		// before taking it.
		Screens.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		BuyServiceActivity buy = Screens.next(detail);
		// Payment options are added to this layout after loading, so a non-empty layout marks the
		// screen as ready.
		Screens.waitUntil(() -> ((ViewGroup) buy.findViewById(R.id.buyservice_view_linearlayout)).getChildCount() > 0);
		return buy;
	}

	// ---------------------------------------------------------------- one test per job

	@Test
	public void expertsAndScholarsAreListedFilteredAndPagedFromTheHomeTiles() throws Exception {
		user(1);
		MainActivity main = main();
		ListView list = tile(main, R.id.main_view_ask_expert_layout);
		assertEquals("问专家", text(main, R.id.top_view_title_txt));
		// The first page holds six experts; a seventh comes only after the load-more footer is
		// clicked.
		Screens.waitUntil(() -> names(list).size() == 6);
		assertEquals(asList("王立新", "李敏", "张强", "陈静", "黄海", "吴芳"), names(list));
		assertEquals("限时价：30元", texts(list, R.id.adapter_question_expert_time).get(0));
		more(main.findViewById(R.id.question_expert_view_loadmoreview)).performClick();
		Screens.waitUntil(() -> names(list).size() == 7);
		assertEquals("郑伟", names(list).get(6));

		// Back returns to the home tiles. The scholar tile then refills the same ListView, which
		// is why the earlier list reference still sees the scholars.
		main.findViewById(R.id.top_back_img).performClick();
		tile(main, R.id.main_view_ask_scholar_layout);
		assertEquals("问状元", text(main, R.id.top_view_title_txt));
		Screens.waitUntil(() -> names(list).equals(asList("刘洋", "赵雪", "孙磊", "周婷")));
		// Choosing the second province cuts the four scholars down to one and relabels the
		// province tab with that province.
		choose(main, R.id.question_expert_top_tab_province_layout, R.id.popup_province_2_txt);
		Screens.waitUntil(() -> names(list).equals(asList("孙磊")));
		assertEquals("上海", text(main, R.id.question_expert_top_tab_province_txt));
	}

	@Test
	public void aProfileShowsItsDetailCredentialsAndCommentsWithMoreOnTheirOwnScreen() throws Exception {
		user(2);
		// The order is paid (true), so the rated question is a paid one, and its comment should be
		// the first one the profile shows.
		rated("1", Screens.order("type=expert&professor_id=1", true), "讲得很清楚");
		ExpertDetailActivity detail = profile(R.id.main_view_ask_expert_layout, "王立新");
		assertEquals("王立新", text(detail, R.id.top_view_title_txt));
		assertEquals("特级教师", text(detail, R.id.view_expert_detail_des));
		assertEquals("讲得很清楚", texts((ListView) detail.findViewById(R.id.expert_detail_list), R.id.adapter_comments_content).get(0));
		// The footer under the preview links to the full comments screen opened below.
		assertEquals("查看更多评价", text(detail, R.id.refresh_bom_txt));

		detail.findViewById(R.id.view_expert_detail_authentication).performClick();
		ExpertAuthInfoActivity auth = Screens.next(detail);
		assertEquals("北京市教委颁发的特级教师证书，编号 BJ2008-0132。", text(auth, R.id.expert_auth_info_txt));

		detail.findViewById(R.id.question_detail_footer_view).performClick();
		ExpertCommentsActivity all = Screens.next(detail);
		ListView comments = ((LoadMoreView) all.findViewById(R.id.expert_comments_view_loadmoreview)).getListViewOfMoreView();
		Screens.waitUntil(() -> !rows(comments).isEmpty());
		assertEquals("讲得很清楚", texts(comments, R.id.adapter_comments_content).get(0));
		// The rating was posted moments ago, so its time shows as the "just now" label.
		assertEquals("刚刚", texts(comments, R.id.adapter_comments_time).get(0));
	}

	@Test
	public void followingTurnsTheLabelAndCountsAFan() throws Exception {
		user(3);
		ExpertDetailActivity detail = profile(R.id.main_view_ask_expert_layout, "张强");
		assertEquals("+关注", text(detail, R.id.view_expert_detail_add_follow));
		// The fan count starts at 5 and must reach 6 once the follow reply has been handled.
		assertEquals("粉丝：5", text(detail, R.id.view_expert_detail_fans));
		detail.findViewById(R.id.view_expert_detail_add_follow).performClick();
		Screens.waitUntil(() -> text(detail, R.id.view_expert_detail_add_follow).equals("已关注"));
		assertEquals("粉丝：6", text(detail, R.id.view_expert_detail_fans));
		assertEquals("关注成功", toast());
	}

	@Test
	public void commentsThatFailAfterAFollowCloseItsDialogAndSaySo() throws Exception {
		user(10);
		ExpertDetailActivity detail = profile(R.id.main_view_ask_expert_layout, "李敏");
		// The private handler is read by reflection so the test can let its queued replies run one
		// at a time.
		Field field = ExpertDetailActivity.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(detail);
		// The proxy port is saved so the finally block can put it back; changing it cuts this
		// process off from the server.
		String port = System.getProperty("http.proxyPort");
		detail.findViewById(R.id.view_expert_detail_add_follow).performClick();
		try {
			// the answers of the follow, then of the refreshed detail, one at a time; the phone
			// goes offline before the comments
			for (int answer = 0; answer < 2; answer++) {
				// The loop polls from the test thread until a reply is queued, because requests
				// complete off the main looper.
				while (!handler.hasMessages(10011))        // the screen's GET_RESPONSE_DATA_SUCCESS
					Thread.sleep(10);
				// The port is broken after the second reply is queued but before it is handled.
				// The follow and the refreshed detail therefore succeed, and the comments request
				// that follows them fails.
				if (answer == 1)
					System.setProperty("http.proxyPort", "1");
				// Queued tasks run one by one until this reply is consumed, so nothing further
				// runs before the port changes.
				while (handler.hasMessages(10011))
					shadowOf(Looper.getMainLooper()).runOneTask();
			}
			Screens.waitUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The port is restored even when a wait times out, so later tests in the same JVM can
			// reach the server again.
			System.setProperty("http.proxyPort", port);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCommentRowOpensTheCommentedQuestionReadOnly() throws Exception {
		user(4);
		// User 4 rates expert 4 without an order, then user 5 views the profile, so the comment
		// belongs to someone else.
		String question = rated("4", null, "方法很实用");
		user(5);
		ExpertDetailActivity detail = profile(R.id.main_view_ask_expert_layout, "陈静");
		rows((ListView) detail.findViewById(R.id.expert_detail_list)).get(0).findViewById(R.id.adapter_comments_expert_info_layout).performClick();
		// peekNextStartedActivity leaves the intent in place, so Screens.next below can still take
		// the started screen.
		assertEquals(question, shadowOf(detail).peekNextStartedActivity().getStringExtra("QUESTION_ID"));
		QuestionDetailActivity thread = Screens.next(detail);
		ListView messages = ((com.handmark.pulltorefresh.library.PullToRefreshListView) thread.findViewById(R.id.question_detail_view_list)).getRefreshableView();
		// The thread holds exactly two messages: the prefixed question and the prefixed answer.
		Screens.waitUntil(() -> rows(messages).size() == 2);
		assertEquals("请问方法很实用", texts(messages, R.id.comment_top_content_white).get(0));
		assertEquals("答复方法很实用", texts(messages, R.id.comment_top_content_green).get(1));
		// The input bar, the right action and the time area are all hidden when the thread is
		// opened from a comment.
		for (int hidden : new int[] {R.id.act_question_detail_bom_layout, R.id.top_view_right_txt, R.id.question_detail_time_layout})
			assertEquals(View.GONE, thread.findViewById(hidden).getVisibility());
	}

	@Test
	public void askingAFreeOneGoesStraightToTheQuestionAndAPaidOneOnlyAfterPaying() throws Exception {
		user(6);
		MainActivity main = main();
		ListView list = tile(main, R.id.main_view_ask_scholar_layout);
		ExpertDetailActivity free = profile(main, list, "赵雪");
		// A free scholar goes straight to the ask screen, without a purchase and without an
		// ORDER_ID.
		free.findViewById(R.id.expert_detail_bom_ask_ta_btn).performClick();
		WantQuestionActivity ask = Screens.next(free);
		assertEquals("向Ta提问", text(ask, R.id.top_view_title_txt));
		assertEquals("赵雪", text(ask, R.id.want_question_name));
		assertNull(ask.getIntent().getStringExtra("ORDER_ID"));

		ExpertDetailActivity paid = profile(main, list, "刘洋");
		// The new user has no balance, so the purchase screen leaves the balance row hidden.
		BuyServiceActivity poor = buy(paid);
		assertEquals("购买状元咨询服务", text(poor, R.id.buyservice_view_title));
		// Because the default is true, this check passes only if the extra is present and false.
		assertFalse(poor.getIntent().getBooleanExtra("ISEXPERTORSCHOLAR", true));
		assertEquals(View.GONE, poor.findViewById(R.id.pay_view_balance_rel).getVisibility());

		// A paid recharge of 10 gives a balance, so the second purchase screen can pay from it.
		Screens.order("type=recharge&amount=10", true);
		BuyServiceActivity rich = buy(paid);
		Intent toBuy = rich.getIntent();
		rich.findViewById(R.id.pay_view_submit_btn).performClick();
		Screens.waitUntil(rich::isFinishing);
		// Robolectric does not return results by itself. The purchase intent is handed back as
		// RESULT_OK, so the profile goes on to the ask screen.
		shadowOf(paid).receiveResult(toBuy, Activity.RESULT_OK, null);
		WantQuestionActivity paidAsk = Screens.next(paid);
		// The ORDER_ID the purchase screen was started with is the one the ask screen receives.
		assertEquals(toBuy.getStringExtra("ORDER_ID"), paidAsk.getIntent().getStringExtra("ORDER_ID"));
		((EditText) paidAsk.findViewById(R.id.wantquestion_view_edittxt)).setText("导数题怎么入手");
		paidAsk.findViewById(R.id.top_view_right_txt).performClick();
		Screens.waitUntil(paidAsk::isFinishing);
		assertEquals("提问成功", toast());
		// After a successful ask, the next screen started receives the professor's id as a string
		// extra.
		assertEquals("5", shadowOf(paidAsk).getNextStartedActivity().getStringExtra("PROFESSOR_ID"));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void gradeAndRankFilterTheListAndThePagesEnd() throws Exception {
		user(7);
		MainActivity main = main();
		ListView list = tile(main, R.id.main_view_ask_expert_layout);
		Screens.waitUntil(() -> names(list).size() == 6);
		// Grade 7 leaves one expert and grade 2 leaves none; grade 0 brings the list back to all
		// six.
		choose(main, R.id.question_expert_top_tab_choose_grade_layout, R.id.popup_grade_7_txt);
		Screens.waitUntil(() -> names(list).equals(asList("王立新")));
		assertEquals("初一", text(main, R.id.question_expert_top_tab_choose_grade_txt));
		choose(main, R.id.question_expert_top_tab_choose_grade_layout, R.id.popup_grade_2_txt);
		Screens.waitUntil(() -> names(list).isEmpty());

		choose(main, R.id.question_expert_top_tab_choose_grade_layout, R.id.popup_grade_0_txt);
		Screens.waitUntil(() -> names(list).size() == 6);
		// Rank 1 reorders the first page, and the expert that was first unfiltered moves to the
		// second page.
		choose(main, R.id.question_expert_top_tab_order_layout, R.id.popup_rank_1_txt);
		Screens.waitUntil(() -> names(list).equals(asList("郑伟", "吴芳", "张强", "黄海", "李敏", "陈静")));
		View footer = main.findViewById(R.id.question_expert_view_loadmoreview);
		more(footer).performClick();
		Screens.waitUntil(() -> names(list).size() == 7);
		assertEquals("王立新", names(list).get(6));
		// Clicking past the last page removes the footer and adds no rows, so the count stays at
		// 7.
		more(footer).performClick();
		Screens.waitUntil(() -> more(footer) == null);
		assertEquals(7, names(list).size());

		main.findViewById(R.id.top_back_img).performClick();
		tile(main, R.id.main_view_ask_scholar_layout);
		Screens.waitUntil(() -> names(list).equals(asList("刘洋", "赵雪", "孙磊", "周婷")));
		// The scholar list comes back unsorted and its sort tab shows the default label again, so
		// the rank chosen for experts does not carry over.
		assertEquals("排序", text(main, R.id.question_expert_top_tab_order_txt));
	}

	@Test
	public void allCommentsComePageByPageUntilAShortPage() throws Exception {
		user(8);
		// Seven ratings of expert 11 is one more than a six-row page, so the second page is short
		// and paging ends there.
		for (int i = 1; i <= 7; i++)
			rated("11", null, "第" + i + "条评价");
		// The comments screen is built directly with EXPERTID instead of being reached through a
		// profile.
		ExpertCommentsActivity all = Robolectric.buildActivity(ExpertCommentsActivity.class,
				new Intent().putExtra("EXPERTID", "11")).setup().get();
		View footer = all.findViewById(R.id.expert_comments_view_loadmoreview);
		ListView list = ((LoadMoreView) footer).getListViewOfMoreView();
		Screens.waitUntil(() -> rows(list).size() == 6);
		// Comments come newest first: the seventh rating is on top, and the first rating ends the
		// second page.
		assertEquals("第7条评价", texts(list, R.id.adapter_comments_content).get(0));
		more(footer).performClick();
		Screens.waitUntil(() -> rows(list).size() == 7);
		assertEquals("第1条评价", texts(list, R.id.adapter_comments_content).get(6));
		// After the short page the footer is gone, and a toast says there is no more data.
		assertNull(more(footer));
		assertEquals("没有更多数据了", toast());
	}

	@Test
	public void aPaidOneIsAskedOnlyWithAPaidOrderAndEachOrderOnce() throws Exception {
		user(9);
		// The Expert bean is built from the server's record, so the ask screen gets the same kind
		// of PROFESSOR extra a profile passes.
		Expert expert = new Expert(new JSONObject(Screens.call("GET", "/v1/professor/professor?id=3", null, null)));
		String unpaid = Screens.order("type=expert&professor_id=3", false);
		String paid = Screens.order("type=expert&professor_id=3", true);
		String refused = "请先购买向Ta提问的服务";
		// The cases run in order: no order, an unpaid order, the paid order, then the same paid
		// order again. The last is refused only because the third case has used the order.
		String[][] cases = {{null, refused}, {unpaid, refused}, {paid, "提问成功"}, {paid, refused}};
		for (String[] c : cases) {
			// Toasts are reset so the wait sees only this case's toast and not the one left by the
			// case before.
			ShadowToast.reset();
			WantQuestionActivity ask = Robolectric.buildActivity(WantQuestionActivity.class,
					new Intent().putExtra("PROFESSOR", expert).putExtra("ORDER_ID", c[0])).setup().get();
			((EditText) ask.findViewById(R.id.wantquestion_view_edittxt)).setText("孩子考试焦虑");
			ask.findViewById(R.id.top_view_right_txt).performClick();
			Screens.waitUntil(() -> toast() != null);
			assertEquals(c[1], toast());
		}
	}
}
