package com.solvolia.twooranges.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;

/** Account jobs: log in from the left menu, the automatic log in of a returning user. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		Screens.reset();
	}

	@Test
	public void logInFromTheLeftMenuFillsItsHeader() throws Exception {
		Screens.signUp("13905010001", "secret1");
		ActivityController<MainActivity> main = Screens.main();
		main.get().findViewById(R.id.top_back_img).performClick();
		main.get().findViewById(R.id.fragment_set_right_nologin_layout).performClick();
		LoginActivity login = Screens.next(main.get());
		logIn(login, "13905010001", "secret1");
		Screens.waitUntil(login::isFinishing);
		main.pause().resume();

		MainActivity menu = main.get();
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_set_right_nologin_layout).getVisibility());
		assertEquals("13905010001", text(menu, R.id.fragment_set_head_name));
		assertEquals(menu.getString(R.string.set_orange_money, "0.00"), text(menu, R.id.fragment_set_head_money));
		assertEquals(menu.getString(R.string.set_level, "1"), text(menu, R.id.fragment_set_head_level));
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_set_head_vip_img).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.set_view_openvip_lin_layout).getVisibility());
		assertEquals("13905010001", pref(menu, "pref_is_login_name"));
		assertEquals("secret1", pref(menu, "pref_is_login_pwd"));
		assertTrue((Boolean) MethodUtil.getOrSaveDataToSQLLite(menu, "pref_is_autologin", "", "get", false, false));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		Screens.signUp("13905010002", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "", "");
		assertEquals(login.getString(R.string.act_login_inputname_hint), toast());
		logIn(login, "13905010002", "");
		assertEquals(login.getString(R.string.act_login_inputpwd_hint), toast());
		logIn(login, "13905010002", "secret2");
		Screens.waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(((TwoOrangesApplication) login.getApplication()).getIsLogin());
	}

	@Test
	public void returningUserIsLoggedInAutomatically() throws Exception {
		Screens.signUp("13905010003", "secret1");
		// what the log in screen stored when this user logged in before
		Context app = RuntimeEnvironment.getApplication();
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_login_name", "13905010003", "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_login_pwd", "secret1", "set", "", "");
		MethodUtil.getOrSaveDataToSQLLite(app, "pref_is_autologin", true, "set", true, true);

		MainActivity main = Screens.main().get();
		final TwoOrangesApplication application = (TwoOrangesApplication) main.getApplication();
		Screens.waitUntil(application::getIsLogin);
		assertEquals("13905010003", text(main, R.id.fragment_set_head_name));
		// then the right menu asks for the user's messages with the new session (a new user has none)
		main.findViewById(R.id.top_right_control_img).performClick();
		final LoadMoreView list = (LoadMoreView) main.findViewById(R.id.frag_msg_view_pullview);
		Screens.waitUntil(() -> list.getTotalNum() > 0);
		ListView rows = list.getListViewOfMoreView();
		assertEquals(0, rows.getCount() - rows.getFooterViewsCount());
	}

	static void logIn(LoginActivity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.act_start_login_name_etext)).setText(name);
		((EditText) login.findViewById(R.id.act_start_login_pwd_etext)).setText(pwd);
		login.findViewById(R.id.act_start_login_sure_btn).performClick();
	}

	private static String toast() {
		Screens.waitUntil(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String pref(Activity activity, String key) {
		return (String) MethodUtil.getOrSaveDataToSQLLite(activity, key, "", "get", "", "");
	}
}
