/*
 * Exercises My data (UserInfoActivity) and the screens it opens: profile edit, avatar from camera
 * or album with cropping and upload, password change, orange exchange and store, permissions and
 * tasks, plus the profile chooser shown before a first question. Most tests start from
 * signedUpUserInfo, which registers and logs in a number through Screens, then opens My data from
 * MainActivity's menu. Results are read from the application's Member through member(), after
 * polling with Screens.waitUntil, since updates arrive asynchronously. c.pause().resume() replays
 * the activity's resume so it shows the member again. MediaProvider, registered under MediaStore's
 * authority, hands the camera an output uri, and writePng draws the orange picture whose colour is
 * checked after cropping.
 */
package com.solvolia.twooranges.activity.set;

import static com.solvolia.twooranges.Screens.text;
import static com.solvolia.twooranges.Screens.toast;
import static com.solvolia.twooranges.Screens.type;
import static com.solvolia.twooranges.activity.LoginActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.cropimg.CropImageActivity;

/**
 * Account jobs on My data (left menu → header) and what it opens, and the profile asked for before a
 * first question. A balance comes only from a payment that the test itself completes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	@Rule
	public final TestRule process = Screens.process();

	@Test
	public void profileShowsTheCachedMemberThenRefreshesIt() throws Exception {
		Screens.signUp("13905030001", "secret1");
		Screens.logIn("13905030001", "secret1");
		// the nickname changes on the server after this log in (set on another phone)
		Screens.call("POST", "/v1/user/personal", "type=0&nickname=小橙", JSONClient.SESSIONID);
		ActivityController<UserInfoActivity> c = userInfo();
		UserInfoActivity info = c.get();
		// With no nickname yet, the number stands as the name. The shown phone keeps the first
		// three and last two digits: 139******01.
		assertEquals("13905030001", text(info, R.id.userinfo_head_name));
		assertEquals("139******01", text(info, R.id.userinfo_head_phone));
		assertEquals(info.getString(R.string.userinfo_no_identity), text(info, R.id.userinfo_identity_txt));
		assertEquals(info.getString(R.string.userinfo_children_no), text(info, R.id.userinfo_children_txt));
		assertEquals("0", text(info, R.id.userinfo_my_orange_txt));
		// The refresh that My data starts replaces the application's member asynchronously.
		Screens.waitUntil(() -> "小橙".equals(member().nickname));
		// Only a new resume rereads the member, so the name on screen changes only after it.
		c.pause().resume();
		assertEquals("小橙", text(info, R.id.userinfo_head_name));
	}

	@Test
	public void editedProfileIsSavedAndShownOnMyData() throws Exception {
		ActivityController<UserInfoActivity> c = signedUpUserInfo("13905030002");
		InfoEditActivity edit = editFrom(c.get());
		edit.findViewById(R.id.infoedit_children_add).performClick();
		type(edit, R.id.infoedit_children_name1, "小明");
		edit.findViewById(R.id.infoedit_children_grade1).performClick();
		// Each pick is sent at once: the member's child list holds grade 3 before the edit screen
		// is saved or closed.
		pick(R.id.popup_grade_3_txt);
		Screens.waitUntil(() -> member().childList.size() == 1 && "3".equals(member().childList.get(0).grade));
		edit.findViewById(R.id.infoedit_children_sex1).performClick();
		pick(R.id.popup_sex_1_txt);
		Screens.waitUntil(() -> "1".equals(member().childList.get(0).sex));
		edit.findViewById(R.id.infoedit_view_identity).performClick();
		pick(R.id.popup_identity_2_txt);
		// The second identity item sets role to the string mather, which My data shows as
		// userinfo_mother.
		Screens.waitUntil(() -> "mather".equals(member().role));
		edit.findViewById(R.id.infoedit_children_add).performClick();
		// With two child rows the add button is gone, so this screen takes no third child.
		assertEquals(View.GONE, edit.findViewById(R.id.infoedit_children_add).getVisibility());
		type(edit, R.id.infoedit_children_name2, "小红");
		type(edit, R.id.infoedit_view_nickname, "橙&橙");
		// The top right text saves; the screen finishes only after the save answers.
		edit.findViewById(R.id.top_view_right_txt).performClick();
		Screens.waitUntil(edit::isFinishing);

		c.pause().resume();
		UserInfoActivity info = c.get();
		assertEquals("橙&橙", text(info, R.id.userinfo_head_name));
		assertEquals(info.getString(R.string.userinfo_mother), text(info, R.id.userinfo_identity_txt));
		assertEquals(info.getString(R.string.userinfo_children_num, 2), text(info, R.id.userinfo_children_txt));
		assertEquals("小明", text(info, R.id.userinfo_children_name1));
		// Grade 3 is shown by name, not as the number the member holds.
		assertEquals("三年级", text(info, R.id.userinfo_children_grade1));
		// The sex value 1 is shown as userinfo_female; the chooser's girl option also stores 1.
		assertEquals(info.getString(R.string.userinfo_female), text(info, R.id.userinfo_children_sex1));
		assertEquals("小红", text(info, R.id.userinfo_children_name2));
	}

	@Test
	public void avatarFromTheCameraIsCroppedUploadedAndServedBack() throws Exception {
		ActivityController<UserInfoActivity> c = signedUpUserInfo("13905030003");
		InfoEditActivity edit = editFrom(c.get());
		// Registered under MediaStore.AUTHORITY, so the app's request for a camera output uri
		// reaches MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Intent camera = sheetItem(edit, R.string.userinfo_edit_select_by_c);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The output uri is the one MediaProvider.call returned.
		assertEquals(MediaProvider.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// No camera runs: the test writes the picture to the file that the provider recorded in
		// scanned, where the uri points.
		writePng(MediaProvider.scanned);
		// RESULT_OK with no data: the app must read the picture from the uri it chose, not from
		// the returned intent.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		cropAndUpload(edit);
		// Finishing the edit screen lets My data resume and log in silently again.
		edit.finish();
		// back on My data, the silent log in brings the server's copy of the new avatar
		c.pause().resume();
		Screens.waitUntil(() -> member().avatar.startsWith("http://api.service.example/upload/"));
	}

	@Test
	public void avatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
		InfoEditActivity edit = editFrom(signedUpUserInfo("13905030004").get());
		Intent album = sheetItem(edit, R.string.userinfo_edit_select_by_g);
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// Written in the app's own cache directory, so the app can open the file uri.
		File picked = new File(edit.getCacheDir(), "picked.png");
		writePng(picked);
		// Unlike the camera, the album result carries the picked file as the intent's data.
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		cropAndUpload(edit);
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		ResetPwdActivity reset = resetFrom(signedUpUserInfo("13905030005").get());
		type(reset, R.id.reset_pwd_old_pwd_edittext, "secret1");
		// Both & and = and + change meaning in a form body unless encoded.
		type(reset, R.id.reset_pwd_setinfo_pwd_edittext, "secret&7=+");
		type(reset, R.id.reset_pwd_setinfo_pwddouble_edittext, "secret&7=+");
		reset.findViewById(R.id.reset_pwd_view_submit_btn).performClick();
		Screens.waitUntil(reset::isFinishing);
		assertEquals(reset.getString(R.string.reset_pwd_success), toast());
		// the server has it as typed
		assertTrue(Screens.call("GET", "/v1/user/login?mobile=13905030005&password=" + URLEncoder.encode("secret&7=+", "UTF-8"), null, null).contains("access_token"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "13905030005", "secret1");
		// The old password is now refused by the server.
		Screens.waitUntil(() -> "密码错误".equals(toast()));
		logIn(login, "13905030005", "secret&7=+");
		Screens.waitUntil(login::isFinishing);
	}

	@Test
	public void passwordChecksComeBeforeAnyRequest() throws Exception {
		ResetPwdActivity reset = resetFrom(signedUpUserInfo("13905030006").get());
		submit(reset, R.string.reset_pwd_old_input_null);
		type(reset, R.id.reset_pwd_old_pwd_edittext, "secret2");
		// This is asserted at once, without waiting, so the old password is compared locally, not
		// by a request.
		submit(reset, R.string.reset_pwd_old_input_failed);
		type(reset, R.id.reset_pwd_old_pwd_edittext, "secret1");
		submit(reset, R.string.reset_pwd_pwd_null_failed);
		type(reset, R.id.reset_pwd_setinfo_pwd_edittext, "12345");
		submit(reset, R.string.reset_pwd_pwd_input_failed);
		type(reset, R.id.reset_pwd_setinfo_pwd_edittext, "secret7");
		type(reset, R.id.reset_pwd_setinfo_pwddouble_edittext, "secret8");
		submit(reset, R.string.reset_pwd_pwddouble_input_failed);
		assertFalse(reset.isFinishing());
	}

	@Test
	public void firstQuestionAsksForTheProfileAfterLogIn() throws Exception {
		Screens.signUp("13905030007", "secret1");
		MainActivity main = Screens.main().get();
		// Tapping free question while logged out leads to login first.
		main.findViewById(R.id.main_view_free_question_layout).performClick();
		LoginActivity login = Screens.next(main);
		logIn(login, "13905030007", "secret1");
		Screens.waitUntil(login::isFinishing);
		// Login, on finishing, opened the chooser because this member has no profile yet.
		ChooseInfoActivity choose = Screens.next(login);
		// no grade yet: refused, and the grade list opens
		choose.findViewById(R.id.chooseinfo_view_start_btn).performClick();
		assertEquals(choose.getString(R.string.choose_info_choose_grade), toast());
		// Here the grade list is a PopupWindow, unlike the dialogs that pick uses on the edit
		// screen.
		PopupWindow grades = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(grades.isShowing());
		grades.getContentView().findViewById(R.id.popup_grade_5_txt).performClick();
		choose.findViewById(R.id.chooseinfo_view_who_father_layout).performClick();
		choose.findViewById(R.id.chooseinfo_view_sex_girl_layout).performClick();
		choose.findViewById(R.id.chooseinfo_view_start_btn).performClick();
		Screens.waitUntil(choose::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		assertEquals("father", member().role);
		assertEquals("5", member().childList.get(0).grade);
		assertEquals("1", member().childList.get(0).sex);
		// The flag is now false, so the chooser is not shown again. The default passed to get is
		// true, so a missing value could not pass this check.
		assertFalse((Boolean) MethodUtil.getOrSaveDataToSQLLite(choose, "pref_is_show_choose_info", "", "get", true, true));
	}

	@Test
	public void exchangeWithoutBalanceIsCappedAtNoOrange() throws Exception {
		UserInfoActivity info = signedUpUserInfo("13905030008").get();
		info.findViewById(R.id.userinfo_my_orange_dui_txt).performClick();
		OrangeExchangeActivity exchange = Screens.next(info);
		// the balance as the screen reads it from the server and formats it
		Screens.waitUntil(() -> exchange.getString(R.string.orange_exchange_balance, "0.0", "0")
				.equals(text(exchange, R.id.act_orange_exchange_balance_txt)));
		EditText count = (EditText) exchange.findViewById(R.id.act_orange_exchange_edittext);
		exchange.findViewById(R.id.act_orange_exchange_btn).performClick();
		// An empty count is refused with the hint before any request.
		assertEquals(exchange.getString(R.string.orange_exchange_hint), toast());
		// ten oranges a yuan of balance: with none, any count becomes 0, which is refused
		count.setText("5");
		assertEquals("0", count.getText().toString());
		exchange.findViewById(R.id.act_orange_exchange_btn).performClick();
		assertEquals(exchange.getString(R.string.orange_exchange_input_failed), toast());
		// The refused count is cleared.
		assertEquals("", count.getText().toString());
		assertFalse(exchange.isFinishing());
		assertEquals("0", member().gold);
	}

	@Test
	public void exchangeAfterATopUpTakesTenOrangesAYuan() throws Exception {
		UserInfoActivity info = signedUpUserInfo("13905030011").get();
		// A completed top-up of 2 gives a balance of 2.0 yuan, shown as 20 oranges.
		Screens.order("type=recharge&amount=2", true);   // the test completes a top-up at the stand-in bank
		info.findViewById(R.id.userinfo_my_orange_dui_txt).performClick();
		OrangeExchangeActivity exchange = Screens.next(info);
		Screens.waitUntil(() -> exchange.getString(R.string.orange_exchange_balance, "2.0", "20")
				.equals(text(exchange, R.id.act_orange_exchange_balance_txt)));
		EditText count = (EditText) exchange.findViewById(R.id.act_orange_exchange_edittext);
		// 25 is over the cap of 20, so the field holds 20.
		count.setText("25");
		assertEquals("20", count.getText().toString());
		// An 11-digit count cannot be parsed as an int, yet the field falls back to the cap of 20.
		count.setText("12345678901");      // more than an int holds
		assertEquals("20", count.getText().toString());
		count.setText("15");
		exchange.findViewById(R.id.act_orange_exchange_btn).performClick();
		Screens.waitUntil(exchange::isFinishing);
		assertEquals(exchange.getString(R.string.orange_exchange_success), toast());
		assertEquals("15", member().gold);
		// 15 oranges cost 1.5 yuan of the 2, leaving 0.50 on the server.
		assertEquals("0.50", new JSONObject(Screens.call("GET", "/v1/user/money", null, JSONClient.SESSIONID)).getString("data"));
	}

	@Test
	public void orangeStoreOpensTheDuibaPageWithTheSession() throws Exception {
		Screens.signUp("13905030009", "secret1");
		Screens.logIn("13905030009", "secret1");
		String session = JSONClient.SESSIONID;
		UserInfoActivity info = userInfo().get();
		// My data logs in silently and gets a new session, so the one captured above is stale.
		Screens.waitUntil(() -> !session.equals(JSONClient.SESSIONID));   // My data's silent log in: a new session
		info.findViewById(R.id.userinfo_orange_store_layout).performClick();
		OrangeStoreActivity store = Screens.next(info);
		String url = "http://api.service.example/v1/duiba/login";
		assertEquals(url, shadowOf((WebView) store.findViewById(R.id.orange_store_webview)).getLastLoadedUrl());
		// The cookie carries the session that exists after the silent log in, so the store page is
		// opened with the current session.
		assertEquals("PHPSESSID=" + JSONClient.SESSIONID, CookieManager.getInstance().getCookie(url));
	}

	@Test
	public void permissionsAndTasksOpenFromMyData() throws Exception {
		UserInfoActivity info = signedUpUserInfo("13905030010").get();
		info.findViewById(R.id.userinfo_level_permission_layout).performClick();
		MyPermissionActivity permission = Screens.next(info);
		assertEquals(info.getString(R.string.my_permission_title), text(permission, R.id.top_view_title_txt));
		info.findViewById(R.id.userinfo_buy_orange_layout).performClick();
		MyTaskActivity task = Screens.next(info);
		task.findViewById(R.id.my_task_perfect_data_layout).performClick();
		// The task to complete the profile opens the edit screen and closes the task list.
		assertTrue(Screens.next(task) instanceof InfoEditActivity);
		assertTrue(task.isFinishing());
	}

	/**
	 * The system's media provider, as far as the platform asks it here: it indexes the file that the
	 * app gives the camera and hands back its content uri, which the camera then writes through.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Fixed, so the test can compare it with the output uri the app hands the camera.
		 */
		static final Uri URI = Uri.parse("content://media/external/images/media/1");
		/**
		 * Static, because Robolectric creates the provider instance. call sets it and the test
		 * reads it to write the picture.
		 */
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the file path the app asks to index.
			scanned = new File(arg);
			Bundle out = new Bundle();
			// The uri goes back under EXTRA_STREAM, where the caller reads it.
			out.putParcelable(Intent.EXTRA_STREAM, URI);
			return out;
		}

		/**
		 * onCreate returns true so the provider counts as loaded. The other operations answer
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A new user, logged in, on My data. */
	private static ActivityController<UserInfoActivity> signedUpUserInfo(String mobile) throws Exception {
		Screens.signUp(mobile, "secret1");
		Screens.logIn(mobile, "secret1");
		ActivityController<UserInfoActivity> info = userInfo();
		// its silent log in answers before the test goes on, so a late copy of the member replaces no newer one
		Screens.answered();
		return info;
	}

	private static ActivityController<UserInfoActivity> userInfo() {
		MainActivity main = Screens.main().get();
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(R.id.fragment_set_right_logined_head_layout).performClick();
		// Returns the controller, not the activity, so tests can pause and resume My data.
		return Screens.open(main);
	}

	private static InfoEditActivity editFrom(UserInfoActivity info) {
		info.findViewById(R.id.userinfo_head_modify_layout).performClick();
		return Screens.next(info);
	}

	private static ResetPwdActivity resetFrom(UserInfoActivity info) {
		InfoEditActivity edit = editFrom(info);
		edit.findViewById(R.id.infoedit_view_pwd_layout).performClick();
		return Screens.next(edit);
	}

	/** Taps the avatar row and the item of its action sheet; returns what the app then asked the system for. */
	private static Intent sheetItem(InfoEditActivity edit, int label) {
		edit.findViewById(R.id.infoedit_view_head_layout).performClick();
		// Sheet items are matched by their label among the dialog's touchable views, and each
		// match is clicked.
		for (View item : ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables())
			if (item instanceof TextView && edit.getString(label).equals(((TextView) item).getText().toString()))
				item.performClick();
		// get, unlike peek, consumes the intent, so the next started activity is the crop screen.
		return shadowOf(edit).getNextStartedActivity();
	}

	/** The crop screen that the app opened, confirmed: its picture is compressed, uploaded and shown. */
	private static void cropAndUpload(InfoEditActivity edit) {
		// Peeked so Screens.next can still open the crop screen, and kept so receiveResult can
		// route the crop result back.
		Intent asked = shadowOf(edit).peekNextStartedActivity();
		CropImageActivity crop = Screens.next(edit);
		crop.findViewById(R.id.crop_image_ok_btn).performClick();
		shadowOf(edit).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Screens.waitUntil(() -> edit.getString(R.string.userinfo_edit_upload_success).equals(toast()));
		// Right after upload the member points at the local file; the server's copy arrives only
		// with a later log in.
		assertTrue(member().avatar.startsWith("file://"));
		// the photo's orange in place of the grey default head
		ImageView head = (ImageView) edit.findViewById(R.id.infoedit_view_headimg);
		Screens.waitUntil(() -> head.getDrawable() instanceof BitmapDrawable && isOrange(((BitmapDrawable) head.getDrawable()).getBitmap()));
	}

	private static void writePng(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// Red 0xFF passes isOrange's test of above 0xC0, and blue 0x1A passes its test of below
		// 0x60.
		bitmap.eraseColor(0xFFFF8C1A);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the colour survives the write exactly.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static boolean isOrange(Bitmap bitmap) {
		// The centre pixel is sampled, so a crop that trims the edges still lands on the picture's
		// colour.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.red(pixel) > 0xC0 && Color.blue(pixel) < 0x60;
	}

	private static void pick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static void submit(ResetPwdActivity reset, int toast) {
		reset.findViewById(R.id.reset_pwd_view_submit_btn).performClick();
		assertEquals(reset.getString(toast), toast());
	}

	private static Member member() {
		// The member is whatever the application holds now, so callers poll it rather than read it
		// once.
		return ((TwoOrangesApplication) RuntimeEnvironment.getApplication()).getMember();
	}
}
