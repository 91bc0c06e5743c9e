/*
 * Drives the register and forgotten-password flows of the log in screen under Robolectric, against
 * the server that Screens reaches. Each flow opens a child screen from LoginActivity and keeps the
 * intent that started it. It fills fields with type, then passes the child's result code and
 * intent back to the login screen with receiveResult, which is what lets login finish. SMS codes
 * are read from the server's /_sms endpoint, and toasts are polled with Screens.waitUntil because
 * requests answer asynchronously.
 */
package com.solvolia.twooranges.activity.register;

import static com.solvolia.twooranges.Screens.toast;
import static com.solvolia.twooranges.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

/** Account jobs from the log in screen: register with an SMS code, reset a forgotten password; each then logs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndForgetTest {

	@Rule
	public final TestRule process = Screens.process();

	@Test
	public void registerWithAnSmsCodeThenLogIn() throws Exception {
		LoginActivity login = loginFromTheMenu();
		login.findViewById(R.id.act_start_login_reg).performClick();
		// The intent is peeked, not consumed, so Screens.next can still open RegisterActivity from
		// it. receiveResult later needs this same intent to route the result back to the request.
		Intent asked = shadowOf(login).peekNextStartedActivity();
		RegisterActivity reg = Screens.next(login);
		type(reg, R.id.reg_view_checkphoto_edittext, "13905020001");
		TextView link = (TextView) reg.findViewById(R.id.reg_view_getcode_resend_txt);
		link.performClick();
		waitForToast(reg.getString(R.string.reg_reg_code_get_success));
		// the countdown: the link shows the seconds left and takes no taps
		assertTrue(link.getText().toString().matches("(60|59|58)秒后重新获取"));
		// With no click listener during the countdown, a second tap cannot ask for another code.
		assertFalse(link.hasOnClickListeners());

		type(reg, R.id.reg_view_setinfo_pwd_edittext, "secret1");
		type(reg, R.id.reg_view_setinfo_pwddouble_edittext, "secret1");
		type(reg, R.id.reg_view_authcode_edittext, sms("13905020001"));
		reg.findViewById(R.id.reg_view_submit_btn).performClick();
		// Polled because the submit request answers asynchronously; only after finish are the
		// result code and intent final.
		Screens.waitUntil(reg::isFinishing);
		// Delivers the register screen's result to login as the platform would; without it login
		// neither logs in nor finishes.
		shadowOf(login).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		Screens.waitUntil(login::isFinishing);
		assertEquals("13905020001", ((TwoOrangesApplication) login.getApplication()).getMember().mobile);
	}

	@Test
	public void registerChecksEachFieldInTurn() throws Exception {
		// Opened directly, not from login, since only the local checks run here.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each fix reveals the next check in a fixed order: empty phone, malformed phone, empty
		// password, wrong length, mismatch, then empty code. Reordering the checks in
		// RegisterActivity changes which toast each step sees.
		submit(reg, R.string.reg_write_phone_null_failed);
		type(reg, R.id.reg_view_checkphoto_edittext, "1390502000");
		// Ten digits are refused, and so is eleven characters with a letter.
		submit(reg, R.string.reg_write_phone_input_failed);
		type(reg, R.id.reg_view_checkphoto_edittext, "1390502000a");
		submit(reg, R.string.reg_write_phone_input_failed);
		type(reg, R.id.reg_view_checkphoto_edittext, "13905020002");
		submit(reg, R.string.reg_write_pwd_null_failed);
		type(reg, R.id.reg_view_setinfo_pwd_edittext, "12345");
		submit(reg, R.string.reg_write_pwd_input_failed);
		// Five and 21 characters are both refused, while the seven-character secret1 passes.
		type(reg, R.id.reg_view_setinfo_pwd_edittext, "123456789012345678901");
		submit(reg, R.string.reg_write_pwd_input_failed);
		type(reg, R.id.reg_view_setinfo_pwd_edittext, "secret1");
		type(reg, R.id.reg_view_setinfo_pwddouble_edittext, "secret2");
		submit(reg, R.string.reg_write_pwddouble_input_failed);
		type(reg, R.id.reg_view_setinfo_pwddouble_edittext, "secret1");
		submit(reg, R.string.reg_write_code_null_failed);
		assertFalse(reg.isFinishing());
	}

	@Test
	public void aTakenNumberAndAWrongCodeAreRefusedByTheServer() throws Exception {
		// Registering the number first makes the server refuse a code for it.
		Screens.signUp("13905020003", "secret1");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.reg_view_checkphoto_edittext, "13905020003");
		reg.findViewById(R.id.reg_view_getcode_resend_txt).performClick();
		// Compared with a literal string, not a resource, since this text comes with the server's
		// refusal.
		waitForToast("该手机号已注册");
		type(reg, R.id.reg_view_checkphoto_edittext, "13905020004");
		reg.findViewById(R.id.reg_view_getcode_resend_txt).performClick();
		waitForToast(reg.getString(R.string.reg_reg_code_get_success));
		type(reg, R.id.reg_view_setinfo_pwd_edittext, "secret1");
		type(reg, R.id.reg_view_setinfo_pwddouble_edittext, "secret1");
		// A code invented by the test rather than read through sms(), so the server refuses it.
		type(reg, R.id.reg_view_authcode_edittext, "1234567");
		reg.findViewById(R.id.reg_view_submit_btn).performClick();
		waitForToast("验证码错误");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void forgottenPasswordIsResetWithACodeThenLogsIn() throws Exception {
		Screens.signUp("13905020005", "secret1");
		LoginActivity login = loginFromTheMenu();
		login.findViewById(R.id.act_start_login_forget_pwd).performClick();
		Intent asked = shadowOf(login).peekNextStartedActivity();
		ForgetActivity forget = Screens.next(login);
		// A null code makes reset read the real one from the server.
		reset(forget, "13905020005", null);
		Screens.waitUntil(forget::isFinishing);
		shadowOf(login).receiveResult(asked, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
		Screens.waitUntil(login::isFinishing);
		assertTrue(((TwoOrangesApplication) login.getApplication()).getIsLogin());
		// The new password is what the app stored locally under pref_is_login_pwd, read back
		// through MethodUtil's get mode.
		assertEquals("secret9", MethodUtil.getOrSaveDataToSQLLite(login, "pref_is_login_pwd", "", "get", "", ""));
	}

	@Test
	public void forgetRefusesAnUnknownNumberAndAWrongCode() throws Exception {
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(forget, R.id.forget_view_phone_edittext, "13905020006");
		forget.findViewById(R.id.forget_view_getcode_resend_txt).performClick();
		// Refused while the number is unknown; after signUp the same screen is reused for the
		// second attempt.
		waitForToast("该手机号尚未注册");
		Screens.signUp("13905020006", "secret1");
		reset(forget, "13905020006", "1234567");
		waitForToast("验证码错误");
		assertFalse(forget.isFinishing());
	}

	/** Asks for a code, then sends it (or the given wrong one) with the new password secret9. */
	private static void reset(ForgetActivity forget, String mobile, String code) throws Exception {
		type(forget, R.id.forget_view_phone_edittext, mobile);
		forget.findViewById(R.id.forget_view_getcode_resend_txt).performClick();
		waitForToast(forget.getString(R.string.reg_reg_code_get_success));
		type(forget, R.id.forget_view_authcode_edittext, code == null ? sms(mobile) : code);
		type(forget, R.id.forget_view_pwd_edittext, "secret9");
		type(forget, R.id.forget_view_pwddouble_edittext, "secret9");
		forget.findViewById(R.id.forget_view_submit_btn).performClick();
	}

	private static LoginActivity loginFromTheMenu() {
		MainActivity main = Screens.main().get();
		// The top back image opens the left menu, whose logged-out layout leads to login.
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(R.id.fragment_set_right_nologin_layout).performClick();
		return Screens.next(main);
	}

	private static String sms(String mobile) throws Exception {
		// No session is sent; the JSON answer's code field is the code sent to that number.
		return new JSONObject(Screens.call("GET", "/_sms?mobile=" + mobile, null, null)).getString("code");
	}

	private static void waitForToast(String text) {
		// Earlier toasts with other text do not end the wait; only a matching one does.
		Screens.waitUntil(() -> text.equals(toast()));
	}

	private static void submit(Activity reg, int toast) {
		reg.findViewById(R.id.reg_view_submit_btn).performClick();
		// Checked right after the click with no wait, so every check this helper covers must run
		// before any request.
		assertEquals(reg.getString(toast), toast());
	}
}
