/*
 * Checks the app's start: the launcher screen, the welcome pages with batches of recommended
 * questions on a first start, the direct path to the main screen on a second start, opening a
 * recommended question, and the version check that starts UpdateService, downloads a package and
 * offers the install. Version tests change the version the server reports through its /_version
 * path and put the old one back in finally, so later tests see the installed version. Started
 * services and activities are read from Robolectric's shadows without running them, except
 * UpdateService, which one test builds and starts by hand.
 */
package com.solvolia.twooranges.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.update.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * The intent the launcher sends, so StartActivity sees a normal start from the home screen.
	 */
	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Rule
	public final TestRule process = Screens.process();

	@Test
	public void launcherShowsTheStartScreen() {
		StartActivity act = Robolectric.buildActivity(StartActivity.class, LAUNCH).setup().get();
		TextView logo = (TextView) act.findViewById(R.id.start_logo_txt);
		assertEquals(View.VISIBLE, act.findViewById(R.id.start_logo_lin).getVisibility());
		assertEquals(act.getString(R.string.app_name), logo.getText().toString());
	}

	@Test
	public void firstStartShowsWelcomePagesAndRecommendedBatchesThenSecondStartGoesToMain() {
		final StartActivity act = welcomeLastPage();
		ListView list = (ListView) act.findViewById(R.id.welcome_question_listview);
		// The first batch's first title is read from the list's first child view.
		assertEquals("孩子写作业总是拖拉怎么办？", ((TextView) list.getChildAt(0).findViewById(R.id.adapter_wel_question_title)).getText().toString());
		// the seed has 10 questions, 4 a page: 1-4, 5-8, 9-10, then the first batch again
		String[] firsts = { "作文没有内容可写", "要不要给孩子报很多辅导班", "孩子写作业总是拖拉怎么办？" };
		// counts[i] pairs with firsts[i]: after click one rows 5 to 8, after click two rows 9 and
		// 10, after click three rows 1 to 4.
		int[] counts = { 4, 2, 4 };
		for (int i = 0; i < 3; i++) {
			act.findViewById(R.id.welcome_question_change_txt).performClick();
			final String first = firsts[i];
			// Waiting on the first title as well as a non-empty adapter tells the new batch from
			// the one shown before the click.
			Screens.waitUntil(() -> list.getAdapter().getCount() > 0 && first.equals(row(list, 0)));
			assertEquals(counts[i], list.getAdapter().getCount());
		}
		// the installed version is the server's: no download was started
		assertNull(updateIntent(act.getApplication()));

		// The button to the main page finishes the start screen and starts the main screen, built
		// here from that intent.
		act.findViewById(R.id.welcome_question_tomainpage).performClick();
		assertTrue(act.isFinishing());
		final MainActivity first = Screens.next(act);
		// entered from the welcome pages, the main screen shows its guide over the free-question tile
		Screens.waitUntil(() -> first.findViewById(R.id.pop_top_imgview) != null);

		// A second launch after the first start is expected to go straight to the main screen
		// after two seconds of looper time.
		StartActivity again = Robolectric.buildActivity(StartActivity.class, LAUNCH).setup().get();
		Screens.pass(Duration.ofSeconds(2));
		MainActivity second = Screens.next(again);
		// The default of true means this check passes only if the intent set ISFIRSTSHOW to false.
		assertFalse(second.getIntent().getBooleanExtra("ISFIRSTSHOW", true));
		assertEquals(View.GONE, again.findViewById(R.id.start_welcome_rel).getVisibility());
	}

	@Test
	public void recommendedQuestionOpensWithItsAnswer() {
		StartActivity act = welcomeLastPage();
		ListView list = (ListView) act.findViewById(R.id.welcome_question_listview);
		// Clicks the title in the third row.
		list.getChildAt(2).findViewById(R.id.adapter_wel_question_title).performClick();
		QuestionDetailActivity detail = Screens.next(act);
		// ISFROMSTART marks a detail screen opened from the welcome pages, and that screen hides
		// its bottom layout.
		assertTrue(detail.getIntent().getBooleanExtra("ISFROMSTART", false));
		assertEquals(View.GONE, detail.findViewById(R.id.act_question_detail_bom_layout).getVisibility());
		String shown = Screens.texts(detail);
		assertTrue(shown, shown.contains("初一英语单词记不住\n"));
		assertTrue(shown, shown.contains("每天固定十五分钟，结合例句和听读，隔天复习一次。\n"));
	}

	@Test
	public void newerVersionIsDownloadedAndAnUnsignedPackageFailsTheCheck() throws Exception {
		// The server's current version is kept so finally can put it back.
		String installed = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("version");
		Screens.call("GET", "/_version?version=9.9.9", null, null);
		try {
			// Mounted external storage gives the update service a place to write the package.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			StartActivity act = Robolectric.buildActivity(StartActivity.class, LAUNCH).setup().get();
			Application app = act.getApplication();
			Screens.waitUntil(() -> updateIntent(app) != null);
			// Robolectric records startService without running the service, so it is built from
			// the recorded intent and started by hand.
			Robolectric.buildService(UpdateService.class, updateIntent(app)).create().startCommand(0, 1);
			final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The failure text at the start of the notification marks that the download ended and
			// the package failed its check.
			Screens.waitUntil(() -> text(nm).startsWith("下载失败"));

			// the package the build makes was downloaded whole; unsigned, it has no signatures to match the installed app's
			File apk = new File(Environment.getExternalStorageDirectory(), "twooranges/download/TwoOranges.apk");
			// The downloaded file must match the build's resource package byte for byte.
			assertArrayEquals(Files.readAllBytes(new File("target/twooranges.ap_").toPath()), Files.readAllBytes(apk.toPath()));
			assertNull(app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES));
			assertFalse(((TwoOrangesApplication) app).getIsUpdate());
			// The failure notification's content intent leads to UpdateActivity for a retry, and
			// nothing was started directly.
			Intent retry = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
			assertEquals(UpdateActivity.class.getName(), retry.getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			Screens.call("GET", "/_version?version=" + installed, null, null);
		}
	}

	@Test
	public void updateDialogNotNowGoesOnAndInstallSendsTheInstaller() throws Exception {
		// The update notes the server sends are expected in the dialog's text.
		String notes = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("update_content");
		final TwoOrangesApplication app = (TwoOrangesApplication) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(StartActivity.class, LAUNCH).setup();
		// Waiting for getVersionDesc makes sure the version answer is in before the update start
		// is built.
		Screens.waitUntil(() -> app.getVersionDesc() != null);
		// the intent UpdateService sends once a downloaded package passed its check
		Intent update = new Intent(app, StartActivity.class).putExtra("UPDATE_SYSTEM", true)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		StartActivity act = Robolectric.buildActivity(StartActivity.class, update).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(notes, ((TextView) dialog.findViewById(R.id.dialog_callphone_info_txt)).getText().toString());
		// Not now closes the dialog, sets the app's update flag and goes on to the welcome pages.
		dialog.findViewById(R.id.dialog_callphone_btns_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(app.getIsUpdate());
		Screens.waitUntil(() -> act.findViewById(R.id.start_welcome_rel).getVisibility() == View.VISIBLE);

		StartActivity again = Robolectric.buildActivity(StartActivity.class, update).setup().get();
		// The install button sends ACTION_VIEW for the downloaded package's file and finishes the
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_callphone_btns_call).performClick();
		Intent install = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "twooranges/download/TwoOranges.apk")), install.getData());
		assertTrue(again.isFinishing());
	}

	@Test
	public void versionsCompareByNumberNotByText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String installed = new JSONObject(Screens.call("GET", "/v1/config/version", null, null)).getString("version");
		// 1.9.0 installed against 1.10.0 on the server: as text "1.9.0" sorts after "1.10.0", as
		// numbers 9 is less than 10, so only a numeric compare starts the update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
		Screens.call("GET", "/_version?version=1.10.0", null, null);
		try {
			Robolectric.buildActivity(StartActivity.class, LAUNCH).setup();
			Screens.waitUntil(() -> updateIntent(app) != null);
		} finally {
			Screens.call("GET", "/_version?version=" + installed, null, null);
		}
	}

	/** A first start, swiped through the welcome pages to the last one, with its first batch shown. */
	private static StartActivity welcomeLastPage() {
		final StartActivity act = Robolectric.buildActivity(StartActivity.class, LAUNCH).setup().get();
		// Two seconds of looper time pass the logo before the welcome pages show on a first start.
		Screens.pass(Duration.ofSeconds(2));
		Screens.waitUntil(() -> act.findViewById(R.id.start_welcome_rel).getVisibility() == View.VISIBLE);
		ViewPager pager = (ViewPager) act.findViewById(R.id.start_welcome_viewpager);
		// Pages 1 to 3 are set one at a time, as swipes would, ending on the last page.
		for (int page = 1; page <= 3; page++)
			pager.setCurrentItem(page);
		final ListView list = (ListView) act.findViewById(R.id.welcome_question_listview);
		// The first batch fills the list with 4 rows.
		Screens.waitUntil(() -> list.getChildCount() == 4);
		assertEquals(View.GONE, act.findViewById(R.id.welcome_circle_imgs).getVisibility());
		return act;
	}

	private static Intent updateIntent(Application app) {
		// Returns the first started intent for UpdateService, or null when none was started.
		for (Intent started : shadowOf(app).getAllStartedServices())
			if (started.getComponent().getClassName().equals(UpdateService.class.getName()))
				return started;
		return null;
	}

	private static String text(NotificationManager nm) {
		// Only the first active notification's text is returned; with none active the result is
		// empty, so a startsWith wait keeps polling.
		for (StatusBarNotification shown : nm.getActiveNotifications())
			return String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
		return "";
	}

	private static String row(ListView list, int index) {
		// Gives an empty string while the row is not laid out yet, so a wait keeps polling instead
		// of throwing.
		return list.getChildCount() > index ? ((TextView) list.getChildAt(index).findViewById(R.id.adapter_wel_question_title)).getText().toString() : "";
	}
}
