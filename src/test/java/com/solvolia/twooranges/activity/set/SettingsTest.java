/*
 * Robolectric tests that drive settings and help, feedback, the followed lists, the About screen,
 * answer notifications and the update download against a running server. Each test reaches a
 * screen through the main screen's left menu, taps its views, and follows the activities or
 * services started through Robolectric's shadows. Helpers read back list rows, the first active
 * notification and the queued UpdateService start. Each test signs up its own user, whose mobile
 * number combines the test's number with RUN, so data left on the server by earlier runs does not
 * interfere. Tests that change the server's advertised version read it first and put it back in a
 * finally block.
 */
package com.solvolia.twooranges.activity.set;

import static com.solvolia.twooranges.Screens.text;
import static com.solvolia.twooranges.Screens.toast;
import static com.solvolia.twooranges.Screens.type;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.answer;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.ask;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.StartActivity;
import com.solvolia.twooranges.activity.UpdateActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.activity.test.TestInfoActivity;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.push.PushService;
import com.solvolia.twooranges.util.update.UpdateService;
import com.solvolia.twooranges.view.LoadMoreView;

/** Settings and help, answer notifications, rating, help, statement, feedback, My follows, About and update (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** This run's number: marks, feedback and follows stay on a running server, so each run has its own users. */
	private static final long RUN = System.currentTimeMillis() / 1000 % 10000;

	/**
	 * Applied around every test in this class.
	 */
	@Rule
	public final TestRule process = Screens.process();

	/** A new user (mobile 139 10, the test's number and the run's), logged in through the login screen. */
	private static void user(int n) throws Exception {
		// Thirteen digits from the prefix, n padded to two and RUN padded to four. For example, n
		// = 3 and RUN = 427 give 139100300427. RUN is below 10000 so it always fits, but n must
		// stay below 100 to keep its two places.
		String mobile = String.format("13910%02d%04d", n, RUN);
		// The same password is used for signing up and then logging in, so that the session
		// belongs to this fresh user.
		Screens.signUp(mobile, "set123");
		Screens.logIn(mobile, "set123");
	}

	/**
	 * The cast holds only while the manifest's application class is TwoOrangesApplication. The
	 * alert flags, the update flag and the push cid are all read from it.
	 */
	private static TwoOrangesApplication app() {
		return (TwoOrangesApplication) RuntimeEnvironment.getApplication();
	}

	/** The screen that a row of the left menu opens. */
	private static <T extends Activity> T menu(int row) {
		// Tapping the top-left image opens the drawer, and the row is then tapped on the same main
		// screen. Screens.next returns whatever that tap started.
		MainActivity main = Screens.main().get();
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(row).performClick();
		return Screens.next(main);
	}

	private static <T extends Activity> T tap(Activity screen, int id) {
		// Unlike tapped, this builds the started screen so the test can use it, instead of only
		// looking at the Intent.
		screen.findViewById(id).performClick();
		return Screens.next(screen);
	}

	/** What tapping the view asks the system to start. */
	private static Intent tapped(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Robolectric's getNextStartedActivity removes the Intent from the queue, so the same
		// start is not returned by a later call.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String opened(Activity screen, int id) {
		// If the tap started nothing, the Intent is null and this throws.
		return tapped(screen, id).getComponent().getClassName();
	}

	private static int icon(Activity screen, int id) {
		// Compares drawables by the resource they were created from. This is how the tests tell
		// open and closed icons apart without comparing bitmaps.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A row's text of every item of a list (footer left out). */
	private static List<String> texts(ListView list, int id) {
		// With no adapter yet (the first page not loaded), the result is an empty list, so a
		// waitUntil on its size just keeps polling.
		List<String> out = new ArrayList<String>();
		if (list.getAdapter() == null)
			return out;
		// Assumes that any set adapter is wrapped for the load-more footer. The wrapped adapter's
		// count leaves that footer out.
		ListAdapter items = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < items.getCount(); i++)
			out.add(((TextView) items.getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/** The start of UpdateService that the app asked for (null if none), taken off the list. */
	private static Intent download() {
		// Looks through every service the app started, not only the newest one.
		for (Intent started : shadowOf(app()).getAllStartedServices())
			if (started.getComponent().getClassName().equals(UpdateService.class.getName())) {
				// Clears all recorded starts, so a second call returns null until the app asks for
				// UpdateService again. The tests rely on this to tell a new request apart from an
				// old one.
				shadowOf(app()).clearStartedServices();
				return started;
			}
		return null;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String shown(String key) {
		// Returns on the first pass, so only the first active notification is read. With none
		// showing, the result is the empty string, which never starts with a failure text.
		for (StatusBarNotification shown : notifications().getActiveNotifications())
			return String.valueOf(shown.getNotification().extras.getCharSequence(key));
		return "";
	}

	/** A minute passes on the phone: the push service checks again; its answer is back within a second. */
	private static void aMinute(int minutes) {
		Screens.pass(Duration.ofMinutes(minutes));
		// Moving phone time does not wait for the network reply, so this also waits one real
		// second by wall clock. With minutes = 0 it is only that wait.
		long end = System.currentTimeMillis() + 1000;
		Screens.waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The app's start on a phone (which, unlike Robolectric's, has an ANDROID_ID): StartActivity
	 * starts PushService, which the system then runs. */
	private static void launch() {
		// The value is put in before StartActivity runs, and later tests compare the app's push
		// cid with this exact string.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		StartActivity start = Robolectric.buildActivity(StartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The next started service must be PushService. Robolectric only records the start, so the
		// test creates the service and delivers the command itself below.
		Intent push = shadowOf(start.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		// Flags 0 and start id 1 for the first command. The service is not kept, so later polls
		// happen only as phone time passes.
		Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
		aMinute(0);
	}

	/** Settings and help → message alerts, the answer alert switch pressed and, if asked, confirmed. */
	private static void switchAnswerAlerts() {
		// Read before the tap: a confirmation dialog appears only when alerts are being turned
		// off. Turning them on asks nothing, as the second test shows.
		boolean on = app().getIsQuestionAlert();
		tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_msg_layout).findViewById(R.id.set_pmsg_alert_question_img).performClick();
		if (on)
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btns_call).performClick();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void settingsRowsOpenTheirScreensAndSendAVisitorToLogIn() throws Exception {
		SetAndHelpActivity help = menu(R.id.set_view_sethelp_lin_layout);
		// The title is checked first, so a wrong row tap fails here instead of on a later missing
		// view.
		assertEquals("设置与帮助", text(help, R.id.top_view_title_txt));
		assertEquals(SetPushMsgActivity.class.getName(), opened(help, R.id.setandhelp_view_msg_layout));
		assertEquals(HelpActivity.class.getName(), opened(help, R.id.setandhelp_view_help_layout));
		assertEquals(StateMentActivity.class.getName(), opened(help, R.id.setandhelp_view_statement_layout));
		// As a visitor, both the call row and the grade row lead to login. After user(1) the same
		// rows lead elsewhere.
		assertEquals(LoginActivity.class.getName(), opened(help, R.id.setandhelp_view_call_layout));
		assertEquals(LoginActivity.class.getName(), opened(help, R.id.setandhelp_view_grade_layout));

		user(1);
		help = menu(R.id.set_view_sethelp_lin_layout);
		assertEquals(OrangeRateActivity.class.getName(), opened(help, R.id.setandhelp_view_grade_layout));
		Intent call = tapped(help, R.id.setandhelp_view_call_layout);
		assertEquals(QuestionDetailActivity.class.getName(), call.getComponent().getClassName());
		// Calling support goes through the question thread with CALLSERVICE set, not through a
		// separate screen.
		assertTrue(call.getBooleanExtra("CALLSERVICE", false));
		assertEquals("10000", call.getStringExtra("PROFESSOR_ID"));
	}

	@Test
	public void answerAlertsGoOffOnlyWhenConfirmedAndIdeaAlertsToggle() {
		SetAndHelpActivity help = menu(R.id.set_view_sethelp_lin_layout);
		help.findViewById(R.id.setandhelp_view_msg_layout).performClick();
		ActivityController<SetPushMsgActivity> c = Screens.open(help);
		SetPushMsgActivity push = c.get();
		// Idea alerts start open for a new install; this is checked before anything is toggled.
		assertEquals(R.drawable.push_msg_open_icon, icon(push, R.id.set_pmsg_alert_idea_img));

		push.findViewById(R.id.set_pmsg_alert_question_img).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(push.getString(R.string.message_question_respond_close_info),
				((TextView) confirm.findViewById(R.id.dialog_confirm_txt)).getText().toString());
		// Cancel must close the dialog and leave both the flag and the icon open.
		confirm.findViewById(R.id.dialog_confirm_btns_cancel).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(app().getIsQuestionAlert());
		assertEquals(R.drawable.push_msg_open_icon, icon(push, R.id.set_pmsg_alert_question_img));

		push.findViewById(R.id.set_pmsg_alert_question_img).performClick();
		// Only the confirm button turns answer alerts off. The flag and the icon change together.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btns_call).performClick();
		assertFalse(app().getIsQuestionAlert());
		assertEquals(R.drawable.push_msg_close_icon, icon(push, R.id.set_pmsg_alert_question_img));
		push.findViewById(R.id.set_pmsg_alert_idea_img).performClick();
		assertEquals(R.drawable.push_msg_close_icon, icon(push, R.id.set_pmsg_alert_idea_img));
		// The idea flag is read from the application only after the screen has been paused,
		// stopped and destroyed. The answer flag, by contrast, was read right after the confirm
		// tap.
		c.pause().stop().destroy();
		assertFalse(app().getIsPushIdea());

		// opened again it shows what was set; turning answer alerts on asks nothing
		SetPushMsgActivity again = tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_msg_layout);
		assertEquals(R.drawable.push_msg_close_icon, icon(again, R.id.set_pmsg_alert_question_img));
		assertEquals(R.drawable.push_msg_close_icon, icon(again, R.id.set_pmsg_alert_idea_img));
		// Counting every dialog shown, not only the latest, proves that this tap opened none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		again.findViewById(R.id.set_pmsg_alert_question_img).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(app().getIsQuestionAlert());
	}

	@Test
	public void anAnswerIsNotifiedAndTheNotificationOpensItsThreadWhichClearsIt() throws Exception {
		user(3);
		// The question is asked before launch, so the push service's first check already knows
		// about it.
		String question = ask(null, null, "孩子不愿意写作业");
		launch();
		// The cid equals the ANDROID_ID that launch put in.
		assertEquals("9774d56d682e549c", app().getGeTuiCid());

		answer(question, "3", "先陪他一起做");
		// One minute of phone time triggers a poll. The wait then allows for the network reply
		// that follows.
		Screens.pass(Duration.ofMinutes(1));
		Screens.waitUntil(() -> notifications().getActiveNotifications().length == 1);
		assertEquals("问题回复", shown(Notification.EXTRA_TITLE));
		assertEquals("[新回复]孩子不愿意写作业", shown(Notification.EXTRA_TEXT));
		// Robolectric keeps the Intent wrapped in the PendingIntent, so the tap can be replayed
		// without a status bar.
		Intent tap = shadowOf(notifications().getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("ISFROMNOTIFACATION", false));

		QuestionDetailActivity thread = Robolectric.buildActivity(QuestionDetailActivity.class, tap).setup().get();
		// Opening the thread cancels the notification at once, even before its answers load.
		assertEquals(0, notifications().getActiveNotifications().length);
		// The answer text is matched with a trailing newline, as Screens.texts reports it.
		Screens.waitUntil(() -> Screens.texts(thread).contains("先陪他一起做\n"));
		// back from a thread opened by a notification leads to the main screen
		assertEquals(MainActivity.class.getName(), opened(thread, R.id.top_back_img));
	}

	@Test
	public void ratingTogglesOrangesIntoAScoreThatTheServerTakesWithThanks() throws Exception {
		user(4);
		OrangeRateActivity rate = tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_grade_layout);
		// All oranges start lit: 100 points, 10 per orange.
		assertEquals("100分", text(rate, R.id.grade_view_num));
		rate.findViewById(R.id.grade_view_img3).performClick();
		rate.findViewById(R.id.grade_view_img10).performClick();
		// Two oranges turned off: 100 - 10 - 10 = 80.
		assertEquals("80分", text(rate, R.id.grade_view_num));
		assertEquals(R.drawable.rate_not_orange_icon, icon(rate, R.id.grade_view_img10));
		rate.findViewById(R.id.grade_view_img10).performClick();
		// Tapping orange 10 again relights it: 80 + 10 = 90. Each tap toggles that one orange
		// only.
		assertEquals("90分", text(rate, R.id.grade_view_num));
		assertEquals(R.drawable.rate_orange_icon, icon(rate, R.id.grade_view_img10));

		rate.findViewById(R.id.grade_view_submit).performClick();
		// The null check comes first because no dialog exists until the server answers. The button
		// check picks out the thanks dialog from any other.
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sure_login_dialog_btn) != null);
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertEquals("感谢您的评分！", ((TextView) thanks.findViewById(R.id.sure_login_dialog_txt)).getText().toString());
		thanks.findViewById(R.id.sure_login_dialog_btn).performClick();
		// Dismissing the thanks closes the rating screen.
		assertTrue(rate.isFinishing());
	}

	@Test
	public void helpShowsItsEightQuestionsWithTheirAnswers() {
		HelpActivity help = tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_help_layout);
		assertEquals("帮助", text(help, R.id.top_view_title_txt));
		ListView list = (ListView) help.findViewById(R.id.help_view_list);
		// The count comes from the adapter, so all eight entries are checked even if fewer would
		// fit on screen.
		assertEquals(8, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list), last = list.getAdapter().getView(7, null, list);
		assertEquals("两个橙子上回复问题的专家是不是真人？", ((TextView) first.findViewById(R.id.adapter_help_question)).getText().toString());
		// Only the start of the first answer is compared, so edits further into the text do not
		// break the test.
		assertTrue(((TextView) first.findViewById(R.id.adapter_help_answer)).getText().toString().startsWith("是的，两个橙子上回答问题的专家"));
		assertEquals("如何给我的两个橙子账号充值？", ((TextView) last.findViewById(R.id.adapter_help_question)).getText().toString());
	}

	@Test
	public void statementLoadsTheTermsPage() {
		StateMentActivity statement = tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_statement_layout);
		// The condition is already true, so this only gives the wait's own processing one turn
		// before the loaded URL is read.
		Screens.waitUntil(() -> true);
		assertEquals("声明", text(statement, R.id.top_view_title_txt));
		assertEquals("http://api.terms-host.example/terms.html",
				shadowOf((WebView) statement.findViewById(R.id.statement_content)).getLastLoadedUrl());
	}

	@Test
	public void feedbackAsksForTextThenTheServerThanks() throws Exception {
		user(7);
		FeedBackActivity feedback = menu(R.id.set_view_feedback_lin_layout);
		// Two spaces count as empty: a toast asks for content and the screen stays open.
		type(feedback, R.id.feedback_view_setinfo_pwddouble_edittext, "  ");
		feedback.findViewById(R.id.feedback_view_submit_btn).performClick();
		assertEquals("请输入反馈内容", toast());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_view_setinfo_pwddouble_edittext, "希望多一些英语专家&外教");
		feedback.findViewById(R.id.feedback_view_submit_btn).performClick();
		// Success finishes the screen first; the thanks toast is read after that.
		Screens.waitUntil(feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈", toast());
	}

	@Test
	public void myFollowsListsFollowedExpertsAndTestsPageByPageAndOpensThem() throws Exception {
		// User 8 follows experts 4 to 10 (seven in all) and tests 2 and 5, straight through the
		// API with this session.
		user(8);
		// not 3, whose count of fans ExpertsTest reads
		for (int id = 4; id <= 10; id++)
			Screens.call("POST", "/v1/professor/" + id + "/follow", "", JSONClient.SESSIONID);
		Screens.call("POST", "/v1/testing/follow", "testing_id=2", JSONClient.SESSIONID);
		Screens.call("POST", "/v1/testing/follow", "testing_id=5", JSONClient.SESSIONID);

		MyFollowsActivity follows = menu(R.id.set_view_myfollow_lin_layout);
		LoadMoreView expertPage = (LoadMoreView) follows.findViewById(R.id.follow_expert_loadview);
		ListView experts = expertPage.getListViewOfMoreView();
		// The first page holds six experts, so the seventh needs the footer.
		Screens.waitUntil(() -> texts(experts, R.id.adapter_my_follows_expert_title).size() == 6);
		// Only the first two titles are compared, which fixes the order the server returns.
		assertEquals(asList("吴芳", "黄海"), texts(experts, R.id.adapter_my_follows_expert_title).subList(0, 2));
		TextView more = (TextView) expertPage.findViewById(R.id.refresh_bom_txt);
		assertEquals("加载更多", more.getText().toString());
		// The clickable footer is the parent of the "load more" text.
		View footer = (View) more.getParent();
		footer.performClick();
		Screens.waitUntil(() -> texts(experts, R.id.adapter_my_follows_expert_title).size() == 7);
		assertEquals("陈静", texts(experts, R.id.adapter_my_follows_expert_title).get(6));
		// After the last page the footer is removed from the list.
		assertNull(footer.getParent());

		// Any row's info area opens expert detail. Row 0 is inflated fresh and then tapped.
		experts.getAdapter().getView(0, null, experts).findViewById(R.id.adapter_my_follows_expert_info_layout).performClick();
		assertEquals(ExpertDetailActivity.class.getName(), shadowOf(follows).getNextStartedActivity().getComponent().getClassName());

		// Switching tabs starts loading the test list; the wait below covers its reply.
		follows.findViewById(R.id.my_follows_top_tab_test_txt).performClick();
		ListView tests = ((LoadMoreView) follows.findViewById(R.id.follow_text_loadview)).getListViewOfMoreView();
		Screens.waitUntil(() -> texts(tests, R.id.adapter_my_follows_test_title).size() == 2);
		assertEquals(asList("专注力小测试", "性格特点测评"), texts(tests, R.id.adapter_my_follows_test_title));
		// For the second test, the description, old price and time-limited price each come from
		// their own row view.
		assertEquals(asList("简介：专业量表，了解孩子的性格", "原价：30元", "限时价：24元"), asList(texts(tests, R.id.adapter_test_online_des).get(1),
				texts(tests, R.id.adapter_test_online_old_price).get(1), texts(tests, R.id.adapter_test_online_time).get(1)));
		tests.getAdapter().getView(1, null, tests).findViewById(R.id.adapter_my_follows_out_layout).performClick();
		assertEquals(TestInfoActivity.class.getName(), shadowOf(follows).getNextStartedActivity().getComponent().getClassName());
	}

	/** StartActivity as UpdateService opens it after a download, and "not now": an update is pending. */
	private static void pendingUpdate() {
		// The same extra and flags that UpdateService uses when opening StartActivity after a
		// download.
		Intent update = new Intent(app(), StartActivity.class).putExtra("UPDATE_SYSTEM", true)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Robolectric.buildActivity(StartActivity.class, update).setup();
		// Cancelling the dialog leaves the update pending; the About screen then shows its dot.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_callphone_btns_cancel).performClick();
	}

	@Test
	public void aboutShowsTheVersionAndLinksAndWithAnUpdatePendingFindsItUpToDate() {
		pendingUpdate();
		AboutActivity about = menu(R.id.set_view_about_lin_layout);
		// The installed package's version name is 1.0.0 here.
		assertEquals("1.0.0", text(about, R.id.about_view_version_txt));
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_view_version_circle_icon).getVisibility());
		Intent page = tapped(about, R.id.about_view_page_txt);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.company.example/", page.getDataString());
		Intent mail = tapped(about, R.id.about_view_join_us_txt);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "join@company.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The orange row opens a screen inside the app, unlike the two links above.
		AboutOrangeActivity orange = tap(about, R.id.about_view_orange_layout);
		assertEquals("关于两个橙子", text(orange, R.id.top_view_title_txt));

		about.findViewById(R.id.about_view_version_layout).performClick();
		// The server's version equals the installed one, so the check reports up to date, clears
		// the update flag and hides the dot without asking for a download.
		Screens.waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, about.findViewById(R.id.about_view_version_circle_icon).getVisibility());
		assertFalse(app().getIsUpdate());
		assertNull(download());
	}

	@Test
	public void aFailedDownloadsNotificationOpensUpdateActivityWhichDownloadsAgain() throws Exception {
		// Saves the server's advertised version so the finally block can restore it for other
		// tests.
		String installed = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("version");
		Screens.call("GET", "/_version?version=9.9.9", null, null);
		try {
			// With external storage mounted there is a directory for the package to go into.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			pendingUpdate();
			AboutActivity about = menu(R.id.set_view_about_lin_layout);
			about.findViewById(R.id.about_view_version_layout).performClick();
			// A one-element array, because the lambda may only capture effectively final locals.
			Intent[] download = new Intent[1];
			Screens.waitUntil(() -> (download[0] = download()) != null);
			// The first command uses start id 1. The controller is kept so the retry can reach
			// this same service instance.
			ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, download[0]).create().startCommand(0, 1);
			Screens.waitUntil(() -> shown(Notification.EXTRA_TEXT).startsWith("下载失败"));

			Intent retry = shadowOf(notifications().getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
			UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, retry).setup().get();
			// UpdateActivity only asks for UpdateService again and finishes at once.
			assertTrue(update.isFinishing());
			// download() returns the retry's start and clears the queue.
			Intent again = download();
			File apk = new File(Environment.getExternalStorageDirectory(), "twooranges/download/TwoOranges.apk");
			// A one-byte file is put where the package goes before the retry. The last assertion
			// compares that path with the file under target, so the retry must have written over
			// it.
			Files.write(apk.toPath(), new byte[] { 1 });
			// the retry reaches the service still running
			service.withIntent(again).startCommand(0, 2);
			// Right after the retry starts, the notification no longer shows the failure.
			assertFalse(shown(Notification.EXTRA_TEXT).startsWith("下载失败"));
			Screens.waitUntil(() -> shown(Notification.EXTRA_TEXT).startsWith("下载失败"));
			assertArrayEquals(Files.readAllBytes(new File("target/twooranges.ap_").toPath()), Files.readAllBytes(apk.toPath()));
		} finally {
			Screens.call("GET", "/_version?version=" + installed, null, null);
		}
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void withAnswerAlertsOffAnAnswerIsNotNotifiedUntilTheyAreOnAgain() throws Exception {
		user(11);
		String question = ask(null, null, "孩子挑食");
		launch();
		// Turns alerts off, confirming the dialog.
		switchAnswerAlerts();
		assertFalse(app().getIsQuestionAlert());
		answer(question, "3", "少吃零食");
		// One poll passes while alerts are off, and nothing is shown.
		aMinute(1);
		assertEquals(0, notifications().getActiveNotifications().length);

		switchAnswerAlerts();
		assertTrue(app().getIsQuestionAlert());
		// The answer given while alerts were off is still reported at the first poll after they
		// are back on.
		Screens.pass(Duration.ofMinutes(1));
		Screens.waitUntil(() -> notifications().getActiveNotifications().length == 1);
		assertEquals("[新回复]孩子挑食", shown(Notification.EXTRA_TEXT));
	}

	@Test
	public void eachUnreadAnswerIsNotifiedOnceAndOneReadInTheAppNotAtAll() throws Exception {
		user(12);
		String read = ask(null, null, "孩子怕黑"), dismissed = ask(null, null, "孩子咬指甲");
		launch();
		answer(read, "3", "开小夜灯");
		// read before the service polls: its thread opened from the message drawer
		Intent drawer = new Intent(app(), QuestionDetailActivity.class).putExtra("QUESTION_ID", read).putExtra("QUESTION_STATE", "0");
		QuestionDetailActivity thread = Robolectric.buildActivity(QuestionDetailActivity.class, drawer).setup().get();
		Screens.waitUntil(() -> Screens.texts(thread).contains("开小夜灯\n"));
		answer(dismissed, "3", "转移注意力");
		// Only the unread question is notified. The one read in the app gets no notification.
		Screens.pass(Duration.ofMinutes(1));
		Screens.waitUntil(() -> notifications().getActiveNotifications().length == 1);
		assertEquals("[新回复]孩子咬指甲", shown(Notification.EXTRA_TEXT));
		// swiped away, it does not come back at the next poll
		notifications().cancelAll();
		// The next poll does not post the dismissed answer again.
		aMinute(1);
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	@Test
	public void aRatingTheServerRefusesShowsItsTextAndKeepsTheScreen() throws Exception {
		user(13);
		OrangeRateActivity rate = tap(menu(R.id.set_view_sethelp_lin_layout), R.id.setandhelp_view_grade_layout);
		// the server restarted meanwhile and no longer knows the session
		JSONClient.SESSIONID = "forgotten";
		rate.findViewById(R.id.grade_view_submit).performClick();
		// The server's refusal text is shown as a toast, and the screen stays open so the rating
		// can be sent again.
		Screens.waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rate.isFinishing());
	}

	@Test
	public void followedTestsEndWithNothingMoreAndATabSwitchReloadsTheFirstPage() throws Exception {
		user(14);
		// Six follows fill exactly one page, so the footer's next page is empty.
		for (int id = 1; id <= 6; id++)
			Screens.call("POST", "/v1/testing/follow", "testing_id=" + id, JSONClient.SESSIONID);
		MyFollowsActivity follows = menu(R.id.set_view_myfollow_lin_layout);
		follows.findViewById(R.id.my_follows_top_tab_test_txt).performClick();
		LoadMoreView testPage = (LoadMoreView) follows.findViewById(R.id.follow_text_loadview);
		ListView tests = testPage.getListViewOfMoreView();
		// the screen's start and the tab each load page 1: both answers are in before the footer is tapped
		Screens.answered();
		View footer = (View) testPage.findViewById(R.id.refresh_bom_txt).getParent();
		footer.performClick();
		// An empty next page brings this toast, keeps the six rows and removes the footer.
		Screens.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, texts(tests, R.id.adapter_my_follows_test_title).size());
		assertNull(footer.getParent());

		// followed meanwhile on the tests screen: back on this tab, page 1 comes again from the server
		Screens.call("POST", "/v1/testing/follow", "testing_id=7", JSONClient.SESSIONID);
		follows.findViewById(R.id.my_follows_top_tab_expert_txt).performClick();
		follows.findViewById(R.id.my_follows_top_tab_test_txt).performClick();
		// The test followed last comes first, which shows page 1 was fetched again from the
		// server.
		Screens.waitUntil(() -> texts(tests, R.id.adapter_my_follows_test_title).get(0).equals("数学兴趣小调查"));
		assertEquals(6, texts(tests, R.id.adapter_my_follows_test_title).size());
		// Reloading page 1 brings back six rows and a footer reading "load more".
		assertEquals("加载更多", ((TextView) testPage.findViewById(R.id.refresh_bom_txt)).getText().toString());
	}

	@Test
	public void aVersionWithALongerNumberIsNewer() throws Exception {
		// The installed version is set to 1.9.0 against the server's 1.10.0. Compared part by
		// part, 10 > 9, so the server's version is newer; compared as plain strings, "1.10.0"
		// would sort first because '1' < '9'.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9.0";
		String installed = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("version");
		Screens.call("GET", "/_version?version=1.10.0", null, null);
		try {
			pendingUpdate();
			menu(R.id.set_view_about_lin_layout).findViewById(R.id.about_view_version_layout).performClick();
			// Reaching UpdateService is the proof that the version was judged newer.
			Screens.waitUntil(() -> download() != null);
		} finally {
			Screens.call("GET", "/_version?version=" + installed, null, null);
		}
	}

	@Test
	public void theVersionRowChecksOnlyWithAnUpdatePendingAndALeftoverPackageFailingItsSignatureIsFetchedAgain() throws Exception {
		AboutActivity about = menu(R.id.set_view_about_lin_layout);
		// With no update pending there is no dot, and tapping the row shows neither a toast nor a
		// dialog.
		assertEquals(View.GONE, about.findViewById(R.id.about_view_version_circle_icon).getVisibility());
		about.findViewById(R.id.about_view_version_layout).performClick();
		Screens.waitUntil(() -> true);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		String installed = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("version");
		Screens.call("GET", "/_version?version=9.9.9", null, null);
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File apk = new File(Environment.getExternalStorageDirectory(), "twooranges/download/TwoOranges.apk");
			apk.getParentFile().mkdirs();
			// A two-byte file is left at the download path before the check.
			Files.write(apk.toPath(), new byte[] { 'P', 'K' });
			pendingUpdate();
			about = menu(R.id.set_view_about_lin_layout);
			about.findViewById(R.id.about_view_version_layout).performClick();
			Intent[] download = new Intent[1];
			Screens.waitUntil(() -> (download[0] = download()) != null);
			// The leftover file is deleted and a fresh download is requested. No install screen is
			// started from it.
			assertFalse(apk.exists());
			assertNull(shadowOf(about).getNextStartedActivity());
		} finally {
			Screens.call("GET", "/_version?version=" + installed, null, null);
		}
	}
}
