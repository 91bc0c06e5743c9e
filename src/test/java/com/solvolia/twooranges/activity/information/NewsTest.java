/*
 * Tests the news screens under Robolectric: the tabs of the news page inside MainActivity, an
 * article in InformationDetailActivity, a topic in ClassAndTopicActivity, CommentListActivity, and
 * the share results. Server state is prepared and read back with Screens.call, so checks compare
 * the screen with what the server reports, such as the comment count and the newest comment.
 * Private helpers find a tab's list by its page inside the ViewPager, count adapter rows without
 * headers or footers, scroll to the load-more footer, and search a view tree for a row by id and
 * text. Every wait polls, because replies arrive asynchronously.
 */
package com.solvolia.twooranges.activity.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.adapter.InformationClassAdapter;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.wxapi.WXEntryActivity;

/** News (issue 8): the tabs, an article, a topic, comments and sharing, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Every account in this class shares one password, and account() sends it in its login query.
	 */
	private static final String PWD = "123456";

	@Rule
	public final TestRule process = Screens.process();

	@Test
	public void browseNewsTabsAndTheNextPage() {
		MainActivity main = mainScreen();
		newsTab(main, R.id.main_root_img_news);
		ListView hot = tabList(main, 0);
		// The hot tab's first page has three items, and its total allows a fourth.
		Screens.waitUntil(() -> rows(hot) == 3);
		assertEquals("寒假安全提示", text(hot, R.id.fragment_infor_hot_txt));
		// The tab label's text ends in two tab characters and is matched exactly, tabs included.
		assertTrue(Screens.texts(main).contains("热点\t\t"));
		View more = more(hot);
		more.performClick();
		// The footer switches to its loading label as soon as it is clicked, before the reply
		// arrives.
		assertEquals("正在加载…", text(more, R.id.refresh_bom_txt));
		Screens.waitUntil(() -> rows(hot) == 4);
		// After the fourth item the footer no longer shows, because the tab's total has been
		// reached.
		assertNull(more(hot));
	}

	@Test
	public void readAnArticle() throws Exception {
		MainActivity main = mainScreen();
		newsTab(main, R.id.main_root_img_news);
		ListView hot = tabList(main, 0);
		Screens.waitUntil(() -> rows(hot) == 3);
		row(hot, R.id.adapter_infor_hot_out_layout, "中考体育分值提高").performClick();
		InformationDetailActivity detail = Screens.next(main);
		Screens.waitUntil(() -> text(detail, R.id.information_detail_bom_comment_sum_txt).length() > 0);
		// The count on screen must equal the comment_count the server reports for article 3.
		assertEquals(String.valueOf(commentCount("3")), text(detail, R.id.information_detail_bom_comment_sum_txt));
		assertEquals("中考体育分值提高", text(detail, R.id.information_detail_title));
		assertEquals("热点", text(detail, R.id.information_detail_author));
		// Only a prefix of the time is checked, so the rest of its formatting is not tested here.
		assertTrue(text(detail, R.id.information_detail_time).startsWith("2015-01-0"));
		// The article body is a WebView that loads the article's html URL built from its id.
		assertEquals("http://api.news-site.example/v1/news/3/html", loadedUrl(detail));
	}

	@Test
	public void browseATopic() {
		MainActivity main = mainScreen();
		newsTab(main, R.id.main_root_img_news);
		main.findViewById(R.id.information_top_tab_topic_layout).performClick();
		ListView topics = tabList(main, 3);
		Screens.waitUntil(() -> rows(topics) == 2);
		// The topic list has no header, unlike the hot tab whose first row carries a banner.
		assertEquals(0, topics.getHeaderViewsCount());
		// Topic rows are found by a tag that holds their thumbnail URL.
		topics.findViewWithTag("http://api.service.example/img/topic2_thum.png").performClick();
		ClassAndTopicActivity topic = Screens.next(main);
		// The topic screen is passed the full image URL, not the thumbnail.
		assertEquals("http://api.service.example/img/topic2.png", topic.getIntent().getStringExtra("IMGURL"));
		ListView list = (ListView) topic.findViewById(R.id.information_tab_view_list);
		Screens.waitUntil(() -> rows(list) == 3);
		row(list, R.id.adapter_infor_hot_out_layout, "知识点：一元一次方程").performClick();
		InformationDetailActivity detail = Screens.next(topic);
		assertEquals("知识点", text(detail, R.id.information_detail_author));
		assertEquals("http://api.news-site.example/v1/news/8/html", loadedUrl(detail));
	}

	@Test
	public void postAComment() throws Exception {
		account("13908000004");
		Screens.logIn("13908000004", PWD);
		InformationDetailActivity detail = article("6");
		int before = commentCount("6");
		send(detail, "思维导图很有用");
		Screens.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The on-screen count rises by one right away, and the input is cleared after a successful
		// send.
		assertEquals(String.valueOf(before + 1), text(detail, R.id.information_detail_bom_comment_sum_txt));
		assertEquals("", text(detail, R.id.information_input_show_edittext));
		assertEquals(before + 1, commentCount("6"));
		JSONObject mine = firstComment("6");
		assertEquals("思维导图很有用", mine.getString("content"));
		// The new comment carries the account's mobile as its nickname.
		assertEquals("13908000004", mine.getString("nickname"));
	}

	@Test
	public void readTheCommentsPageAfterPage() throws Exception {
		// Four comments are posted straight to the server with this session, so the comments span
		// more than one page.
		String session = account("13908000005");
		for (int i = 1; i <= 4; i++)
			Screens.call("POST", "/v1/news/7/comment", "content=第" + i + "条", session);
		int total = commentCount("7");
		InformationDetailActivity detail = article("7");
		detail.findViewById(R.id.information_detail_bom_btns_layout).performClick();
		CommentListActivity comments = Screens.next(detail);
		ListView list = ((LoadMoreView) comments.findViewById(R.id.act_comment_view_loadmoreview)).getListViewOfMoreView();
		// The first page shows three rows, newest first, so the oldest of the four comments is not
		// yet shown.
		Screens.waitUntil(() -> rows(list) == 3);
		String shown = Screens.texts(comments);
		assertTrue(shown.contains("13908000005\n刚刚\n第4条\n"));
		assertFalse(shown.contains("第1条"));
		// Pages load until the footer stops showing; after the first extra page (held was 3) the
		// oldest comment appears.
		while (more(list) != null) {
			int held = rows(list);
			more(list).performClick();
			Screens.waitUntil(() -> rows(list) > held);
			if (held == 3)
				assertTrue(Screens.texts(comments).contains("第1条"));
		}
		// At the end every comment is listed, matching the server count taken before the screen
		// was opened.
		assertEquals(total, rows(list));
	}

	@Test
	public void shareAnArticle() throws Exception {
		InformationDetailActivity detail = article("8");
		// For each target the share dialog opens, and clicking the target closes it within a
		// second without showing a toast.
		for (int target : new int[] { R.id.share_imageView_quan_img, R.id.share_imageView_weibo_img, R.id.share_imageView_qq_img }) {
			detail.findViewById(R.id.top_right_control_img).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.findViewById(target).performClick();
			Screens.pass(Duration.ofSeconds(1));
			assertFalse(dialog.isShowing());
		}
		assertNull(ShadowToast.getTextOfLatestToast());
		// The result is delivered with request code 10103 and a ret of 0 in key_response, and only
		// then does the QQ success toast appear.
		shadowOf(detail).callOnActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
		Screens.waitUntil(() -> "成功分享到QQ好友!".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- rules the jobs rest on

	@Test
	public void eachTabLoadsItsOwnListAndEndsWhereItsTotalIs() {
		MainActivity main = mainScreen();
		// This test opens the news page from the home tile instead of the bottom tab, and both
		// paths show the same hot list.
		newsTab(main, R.id.main_view_news_layout);
		Screens.waitUntil(() -> rows(tabList(main, 0)) == 3);
		main.findViewById(R.id.information_top_tab_idea_layout).performClick();
		ListView idea = tabList(main, 1);
		Screens.waitUntil(() -> rows(idea) == 3);
		assertEquals("作文结构一张图", text(idea, R.id.fragment_infor_hot_txt));
		// The idea tab fits on one page, so its list has no footer.
		assertNull(more(idea));
		main.findViewById(R.id.information_top_tab_class_layout).performClick();
		ListView klass = tabList(main, 2);
		Screens.waitUntil(() -> rows(klass) == 3);
		assertEquals("知识点：古诗中的修辞", text(klass, R.id.fragment_infor_hot_txt));
		assertTrue(Screens.texts(main).contains("知识点\t\t"));
		main.findViewById(R.id.information_top_tab_hot_layout).performClick();
		ListView hot = tabList(main, 0);
		Screens.waitUntil(() -> rows(hot) == 3);
		assertEquals("寒假安全提示", text(hot, R.id.fragment_infor_hot_txt));
		// The hot tab is checked last to show that switching back does not lose its footer.
		assertTrue(more(hot) != null);
	}

	@Test
	public void aTabOfFewerThanThreeItemsLeavesTheOtherBannerPagesBlank() throws Exception {
		MainActivity main = mainScreen();
		newsTab(main, R.id.main_root_img_news);
		ListView hot = tabList(main, 0);
		Screens.waitUntil(() -> rows(hot) == 3);
		// the server's answer for a hot tab of one item, as the screen gets it
		JSONObject item = new JSONObject(Screens.call("GET", "/v1/news/4", null, null));
		// The news page is found by its fragment tag so that its private handler can be reached.
		Fragment news = main.getSupportFragmentManager().findFragmentByTag("news");
		Field handler = news.getClass().getDeclaredField("handler");
		handler.setAccessible(true);
		// The reply is built by hand (one item, total 1, page 1, resType 0) and posted straight to
		// the fragment's handler, without going through the network.
		JSONObject answer = new JSONObject().put("item", new JSONArray().put(item)).put("total", 1).put("PAGE", 1).put("resType", 0);
		((Handler) handler.get(news)).obtainMessage(10011, answer).sendToTarget();
		Screens.waitUntil(() -> rows(hot) == 1);
		ViewPager banner = (ViewPager) hot.findViewById(R.id.fragment_infor_hot_idea_viewpager);
		// Two neighbouring banner pages are selected, and idling lets each page change update the
		// caption.
		banner.setCurrentItem(30002);
		ShadowLooper.idleMainLooper();
		// With one item, this banner page shows an empty caption.
		assertEquals("", text(hot, R.id.fragment_infor_hot_txt));
		banner.setCurrentItem(30003);
		ShadowLooper.idleMainLooper();
		assertEquals("寒假安全提示", text(hot, R.id.fragment_infor_hot_txt));
	}

	@Test
	public void aRecycledTopicRowWithoutAThumbnailShowsTheDefaultPicture() throws Exception {
		// One bean has a thumbnail and the other has none, so the same row can be drawn first with
		// a picture and then without one.
		Information pictured = new Information(), bare = new Information();
		pictured.thume_image = "http://api.service.example/img/topic1_thum.png";
		InformationClassAdapter adapter = new InformationClassAdapter(mainScreen(), Arrays.asList(pictured, bare));
		View row = adapter.getView(0, null, null);
		Screens.answered();
		ImageView picture = (ImageView) row.findViewById(R.id.adapter_infor_class_img);
		// The row drawn for the pictured bean does not show the default drawable.
		assertNotEquals(R.drawable.information_class_default_img, shadowOf(picture.getDrawable()).getCreatedFromResId());
		adapter.getView(1, row, null);          // the list hands the row on, as it does on a scroll
		// When the row is reused for the bare bean, its picture is reset to the default instead of
		// keeping the last thumbnail.
		assertEquals(R.drawable.information_class_default_img, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anArticleFromAHomeAdHasNoCommentBar() throws Exception {
		MainActivity main = mainScreen();
		ViewGroup ads = (ViewGroup) main.findViewById(R.id.room_view_viewpage);
		// The home ads load asynchronously, so the test waits for at least one page before
		// clicking.
		Screens.waitUntil(() -> ads.getChildCount() > 0);
		ads.getChildAt(0).performClick();
		InformationDetailActivity detail = Screens.next(main);
		Information ad = detail.getIntent().getParcelableExtra("INFORMATION");
		assertEquals("http://api.news-site.example/v1/news/" + ad.id + "/html", loadedUrl(detail));
		// An article opened from an ad loads its html by id and has its comment bar hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.information_detail_bom_input_hide_layout).getVisibility());
	}

	@Test
	public void aCommentNeedsALoginAndText() throws Exception {
		InformationDetailActivity detail = article("10");
		int before = commentCount("10");
		send(detail, "写得好");
		Screens.waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// A logged-out send shows the login toast and starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The typed text stays in the input after the refusal.
		assertEquals("写得好", text(detail, R.id.information_input_show_edittext));

		account("13908000009");
		Screens.logIn("13908000009", PWD);
		// Input made only of spaces is refused on the phone, and the server count stays unchanged.
		send(detail, "   ");
		Screens.waitUntil(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, commentCount("10"));

		// Characters that mean something in a form body (+, & and %) must reach the server
		// unchanged.
		send(detail, "1+1=2 & 3%");
		Screens.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1+1=2 & 3%", firstComment("10").getString("content"));
	}

	@Test
	public void aRefusedCommentClosesItsDialogAndSaysWhy() throws Exception {
		InformationDetailActivity detail = article("10");
		// logged in on the phone, but the session has lapsed on the server
		((TwoOrangesApplication) detail.getApplication()).setIsLogin(true);
		send(detail, "写得好");
		Screens.waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// Unlike the logged-out case, no login screen is started here.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anArticleWithoutCommentsSaysSo() {
		// The comments screen is started for an article with no comments, so the empty-list toast
		// is expected.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class).putExtra("INFORID", "9");
		Robolectric.buildActivity(CommentListActivity.class, intent).setup();
		Screens.waitUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void finishedAndFailedSharesShowTheirToasts() throws Exception {
		Intent wx = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("_wxapi_command_type", 2);
		// With errcode 0 the success toast shows and the activity finishes; with -2 the failure
		// toast shows.
		WXEntryActivity ok = Robolectric.buildActivity(WXEntryActivity.class, new Intent(wx).putExtra("_wxapi_baseresp_errcode", 0)).setup().get();
		Screens.waitUntil(() -> "微信分享成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ok.isFinishing());
		Robolectric.buildActivity(WXEntryActivity.class, new Intent(wx).putExtra("_wxapi_baseresp_errcode", -2)).setup();
		Screens.waitUntil(() -> "微信分享失败！".equals(ShadowToast.getTextOfLatestToast()));

		ActivityController<InformationDetailActivity> weibo = Robolectric.buildActivity(InformationDetailActivity.class, articleIntent("8")).setup();
		String[] said = { "成功分享到新浪微博!", "已取消分享!", "分享失败!" };
		for (int code = 0; code < 3; code++) {
			// Codes 0, 1 and 2 arrive through newIntent on one open article screen and map in
			// order to the three toasts in said.
			weibo.newIntent(new Intent().putExtra("_weibo_resp_errcode", code));
			String expected = said[code];
			Screens.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	// ---- helpers

	private static MainActivity mainScreen() {
		// Every test in this class starts MainActivity with ISFIRSTSHOW set to false.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ISFIRSTSHOW", false);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** A session of that user, signed up unless an earlier run against this server did it. */
	private static String account(String mobile) throws Exception {
		String logIn = "/v1/user/login?mobile=" + mobile + "&password=" + PWD;
		JSONObject user = new JSONObject(Screens.call("GET", logIn, null, null));
		// Sign-up runs only when the first login reply lacks access_token. If sign-up also fails,
		// getString below throws.
		if (!user.has("access_token")) {
			Screens.signUp(mobile, PWD);
			user = new JSONObject(Screens.call("GET", logIn, null, null));
		}
		return user.getString("access_token");
	}

	/** Opens the news tab by the bottom tab or the home tile. */
	private static void newsTab(MainActivity main, int by) {
		main.findViewById(by).performClick();
		// The tab click builds the news page asynchronously, so the test waits until its ViewPager
		// exists.
		Screens.waitUntil(() -> main.findViewById(R.id.information_viewpager) != null);
	}

	/** The article screen as a list row opens it: with the item the server lists. */
	private static Intent articleIntent(String id) throws Exception {
		// The article comes from the server, so the extra is the same kind of Information bean a
		// list row passes.
		Information item = new Information(new JSONObject(Screens.call("GET", "/v1/news/" + id, null, null)));
		return new Intent(RuntimeEnvironment.getApplication(), InformationDetailActivity.class).putExtra("INFORMATION", item);
	}

	private static InformationDetailActivity article(String id) throws Exception {
		InformationDetailActivity detail = Robolectric.buildActivity(InformationDetailActivity.class, articleIntent(id)).setup().get();
		// The comment count appearing is the sign that the article has finished loading.
		Screens.waitUntil(() -> text(detail, R.id.information_detail_bom_comment_sum_txt).length() > 0);
		return detail;
	}

	private static void send(InformationDetailActivity detail, String comment) {
		((EditText) detail.findViewById(R.id.information_input_show_edittext)).setText(comment);
		detail.findViewById(R.id.information_input_show_sure_txt).performClick();
	}

	private static int commentCount(String id) throws Exception {
		return new JSONObject(Screens.call("GET", "/v1/news/" + id, null, null)).getInt("comment_count");
	}

	private static JSONObject firstComment(String id) throws Exception {
		return new JSONObject(Screens.call("GET", "/v1/news/" + id + "/comment?page=1", null, null)).getJSONArray("item").getJSONObject(0);
	}

	private static ListView tabList(Activity main, int tab) {
		// The tab number is passed to findViewById, so each page in the pager must carry its index
		// as its view id.
		return (ListView) main.findViewById(R.id.information_viewpager).findViewById(tab).findViewById(R.id.information_tab_view_list);
	}

	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The header and footer wrapper is removed so only data rows count, and a list without an
		// adapter counts as zero.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Scrolls to the end of the list: its "load more" footer while it shows, else null. */
	private static View more(ListView list) {
		// Selecting the last position scrolls the footer into view, and the 50 ms pass lets the
		// scroll and any load it starts settle first.
		list.setSelection(list.getCount() - 1);
		Screens.pass(Duration.ofMillis(50));
		View more = list.findViewById(R.id.refresh_bom_txt);
		// A footer that exists but is hidden counts as absent; otherwise its parent is returned as
		// the clickable footer.
		return more != null && more.isShown() ? (View) more.getParent() : null;
	}

	/** The view of that id under root that shows the text. */
	private static View row(View root, int id, String text) {
		// The search is depth-first in child order and returns the first view that has the id and
		// shows the text anywhere below it.
		if (root.getId() == id && has(root, text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean has(View view, String text) {
		// Text is compared in full, not as a substring, on the view itself and then on every
		// descendant.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (has(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// The search starts from the decor view, so any view in the window is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String loadedUrl(InformationDetailActivity detail) {
		ScrollView scroll = (ScrollView) detail.findViewById(R.id.information_detail_scrollview);
		// The WebView is expected to be the first child of the article's scroll view.
		return shadowOf((WebView) scroll.getChildAt(0)).getLastLoadedUrl();
	}
}
