/*
 * Drives the account flows against the server: each test signs up its own number, then logs in
 * from the left menu or the login screen, lets stored credentials log a returning user in, or logs
 * out from the settings screen. Results are read from the left menu's header views, from toasts,
 * from the application's login flag and from the values MethodUtil keeps under pref_is_login_name,
 * pref_is_login_pwd and pref_is_autologin. A separate number per test keeps one test's user from
 * colliding with another's.
 */
package com.solvolia.twooranges.activity;

import static com.solvolia.twooranges.Screens.text;
import static com.solvolia.twooranges.Screens.toast;
import static com.solvolia.twooranges.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.set.SetAndHelpActivity;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;

/** Account jobs from the left menu: log in, the automatic log in of a returning user, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public final TestRule process = Screens.process();

	@Test
	public void logInFromTheLeftMenuFillsItsHeader() throws Exception {
		Screens.signUp("13905010001", "secret1");
		ActivityController<MainActivity> main = Screens.main();
		MainActivity menu = main.get();
		// The top left button opens the left menu, whose logged-out row leads to the login screen.
		menu.findViewById(R.id.top_back_img).performClick();
		menu.findViewById(R.id.fragment_set_right_nologin_layout).performClick();
		LoginActivity login = Screens.next(menu);
		logIn(login, "13905010001", "secret1");
		Screens.waitUntil(login::isFinishing);
		// The menu is read only after the main screen comes back to the front, as when the login
		// screen closes over it.
		main.pause().resume();

		assertEquals(View.GONE, menu.findViewById(R.id.fragment_set_right_nologin_layout).getVisibility());
		assertEquals("13905010001", text(menu, R.id.fragment_set_head_name));
		// A new user is expected at 0.00 money and level 1, formatted through the app's own
		// strings.
		assertEquals(menu.getString(R.string.set_orange_money, "0.00"), text(menu, R.id.fragment_set_head_money));
		assertEquals(menu.getString(R.string.set_level, "1"), text(menu, R.id.fragment_set_head_level));
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_set_head_vip_img).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.set_view_openvip_lin_layout).getVisibility());
		assertEquals("13905010001", MethodUtil.getOrSaveDataToSQLLite(menu, "pref_is_login_name", "", "get", "", ""));
		assertEquals("secret1", MethodUtil.getOrSaveDataToSQLLite(menu, "pref_is_login_pwd", "", "get", "", ""));
		// A login from the screen also turns the automatic login on.
		assertTrue(autoLogin(menu));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		Screens.signUp("13905010002", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The name is checked before the password, so the first toast is the name hint.
		logIn(login, "", "");
		assertEquals(login.getString(R.string.act_login_inputname_hint), toast());
		logIn(login, "13905010002", "");
		assertEquals(login.getString(R.string.act_login_inputpwd_hint), toast());
		logIn(login, "13905010002", "secret2");
		// The wrong password is refused by the server, so the test waits for that toast instead of
		// reading it once.
		Screens.waitUntil(() -> "密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		assertFalse(((TwoOrangesApplication) login.getApplication()).getIsLogin());
	}

	@Test
	public void returningUserIsLoggedInAutomatically() throws Exception {
		Screens.signUp("13905010003", "secret1");
		// what the log in screen stored when this user logged in before
		Context app = RuntimeEnvironment.getApplication();
		// These 'set' calls write the values the way the login screen stores them; the autologin
		// flag is a Boolean, so its extra arguments are booleans too.
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_login_name", "13905010003", "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_login_pwd", "secret1", "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_autologin", true, "set", true, true);

		MainActivity main = Screens.main().get();
		// The main screen logs in on its own; the test waits on the application's flag, not on any
		// view.
		Screens.waitUntil(((TwoOrangesApplication) app)::getIsLogin);
		assertEquals("13905010003", text(main, R.id.fragment_set_head_name));
		// then the right menu gets the user's messages with the new session (a new user has none)
		main.findViewById(R.id.top_right_control_img).performClick();
		LoadMoreView list = (LoadMoreView) main.findViewById(R.id.frag_msg_view_pullview);
		Screens.waitUntil(() -> list.getTotalNum() > 0);
		ListView rows = list.getListViewOfMoreView();
		// Footer views are left out of the count, so a user with no messages gives 0.
		assertEquals(0, rows.getCount() - rows.getFooterViewsCount());
	}

	@Test
	public void logOutShowsTheLoggedOutMenuAndStopsTheAutomaticLogIn() throws Exception {
		Screens.signUp("13905010004", "secret1");
		// Screens.logIn leaves the session and the stored credentials in place before the main
		// screen opens.
		Screens.logIn("13905010004", "secret1");
		ActivityController<MainActivity> main = Screens.main();
		MainActivity menu = main.get();
		menu.findViewById(R.id.top_back_img).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.fragment_set_right_logined_layout).getVisibility());
		menu.findViewById(R.id.set_view_sethelp_lin_layout).performClick();
		SetAndHelpActivity settings = Screens.next(menu);
		settings.findViewById(R.id.setandhelp_view_logout_txt).performClick();
		// The settings screen closes only after a delay, which 800 ms of looper time runs.
		Screens.pass(Duration.ofMillis(800));
		assertTrue(settings.isFinishing());

		main.pause().resume();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.fragment_set_right_nologin_layout).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_set_right_logined_layout).getVisibility());
		// back on the main screen nothing logs the user in again
		long until = System.currentTimeMillis() + 1000;
		Screens.waitUntil(() -> System.currentTimeMillis() > until);
		assertFalse(((TwoOrangesApplication) menu.getApplication()).getIsLogin());
		assertFalse(autoLogin(menu));
	}

	/**
	 * Fills both fields and presses the button without waiting, so each test reads the outcome its
	 * own way.
	 */
	public static void logIn(LoginActivity login, String name, String pwd) {
		type(login, R.id.act_start_login_name_etext, name);
		type(login, R.id.act_start_login_pwd_etext, pwd);
		login.findViewById(R.id.act_start_login_sure_btn).performClick();
	}

	private static boolean autoLogin(Context context) {
		// The stored flag is read with 'get' and cast to Boolean.
		return (Boolean) MethodUtil.getOrSaveDataToSQLLite(context, "pref_is_autologin", "", "get", false, false);
	}
}
