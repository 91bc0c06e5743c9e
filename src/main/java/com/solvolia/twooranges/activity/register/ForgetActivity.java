/*
 * Runs the forgot-password flow as three server calls chained through one Handler: request an SMS
 * code, check the code, then reset the password. Each AuthManager callback passes the JSON to
 * MethodUtil.SetMessageToSend. On success it tags the JSON with resType 0, 1 or 2 and posts
 * GET_RESPONSE_SUCCESS; on failure it posts 20001 with the server's errmsg. Network failures post
 * 20002. onDataReadyForProcessData dispatches on resType, so an accepted code (1) starts resetPwd
 * and a finished reset (2) returns the phone and new password to the caller. After a code is sent,
 * the resend link is disabled for a 60-second countdown, which a Timer drives by posting ticks
 * through the same Handler.
 */
package com.solvolia.twooranges.activity.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @ClassName ForgetActivity
 * @Description 忘记密码：短信验证后重置密码
 * 
 */
@SuppressLint("HandlerLeak")
public class ForgetActivity extends Activity {

	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleTxtView;

	@InjectViewFunction(idValue = R.id.forget_view_phone_edittext)
	private EditText phoneEText;

	@InjectViewFunction(idValue = R.id.forget_view_authcode_edittext)
	private EditText codeEText;

	@InjectViewFunction(idValue = R.id.forget_view_getcode_resend_txt)
	private TextView reSendTextView;

	@InjectViewFunction(idValue = R.id.forget_view_pwd_edittext)
	private EditText pwdEText;

	@InjectViewFunction(idValue = R.id.forget_view_pwddouble_edittext)
	private EditText pwdDoubleEText;

	@InjectViewFunction(idValue = R.id.forget_view_submit_btn)
	private Button submitBtn;

	// 重新获取验证码剩余时间
	private int lostTime = 60;

	/**
	 * Created for each successful code request in reSendCodeBackFunction, which cancels any
	 * earlier one first; onDestroy cancels the last one.
	 */
	private Timer timer;

	/**
	 * The what value for every successful response; which step it belongs to travels in the JSON's
	 * resType field instead.
	 */
	private static final int GET_RESPONSE_SUCCESS = 10012;

	/**
	 * Receives request results on the main thread. Every message first closes the progress dialog
	 * opened by the request methods, while the countdown's posted Runnables run without passing
	 * through handleMessage.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ProgressDialog.cancel();
			switch (msg.what) {
			// 获取到服务器的数据
			case GET_RESPONSE_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// Sent by SetMessageToSend when the expected key or value is not in the response; obj
			// is the server's errmsg text, which is empty when the key is absent.
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			// Sent from handleError of all three requests, and by SetMessageToSend when resType
			// cannot be added to the response.
			case 20002:
				MethodUtil.showToast(ForgetActivity.this,
						getResources().getString(R.string.request_error));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		// Must come after setContentView, because the annotated fields are looked up with
		// findViewById on the inflated layout and initView uses them straight away.
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		// the countdown stops with its screen
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	/**
	 * 初始化界面信息
	 */
	private void initView() {
		titleTxtView.setText(R.string.forget_title);
		setViewClickListener();
	}

	/**
	 * 设置按键监听
	 */
	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForgetActivity.this.finish();
			}
		});
		reSendTextView.setOnClickListener(reSendClickListener);
		// Checks run in order (phone, code, passwords) and stop at the first failure, which shows
		// a toast and focuses that field. Only the code check is sent from here; the reset starts
		// later from the handler once the server accepts the code.
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Resources res = getResources();
				if (checkPhoneETxt(res)) {			//	校验手机号码
					if (checkCodeETxt(res)) {		//	校验验证码
						if (checkPwdAndDoubleETxt(res)) {	//	校验新密码
							String phoneStr = phoneEText.getText().toString().trim();
							String codeStr = codeEText.getText().toString().trim();
							checkCode(phoneStr, codeStr);
						}
					}
				}
			}
		});
	}

	/**
	 * 获取验证码监听
	 */
	private View.OnClickListener reSendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the phone is checked before asking for a code. This listener is detached during
			// the countdown and attached again when the countdown reaches zero.
			if (checkPhoneETxt(getResources())) {	//	校验手机号码
				String phoneStr = phoneEText.getText().toString().trim();
				reSendCode(phoneStr);
			}
		}
	};

	/**
	 * 校验手机号码
	 */
	private boolean checkPhoneETxt(Resources res) {
		// A valid phone is exactly 11 digits after trimming. For example, "12345678901" passes,
		// but a 10-digit value or one containing a dash shows the input error.
		if (MethodUtil.getTextIsNullOrLengthIsZero(phoneEText)) {
			return doForViewToChange(phoneEText, res.getString(R.string.reg_write_phone_null_failed));
		} else {
			String phoneTxt = phoneEText.getText().toString().trim();
			if (phoneTxt.length() != 11 || !MethodUtil.isNumeric(phoneTxt)) {
				return doForViewToChange(phoneEText, res.getString(R.string.reg_write_phone_input_failed));
			}
		}
		return true;
	}

	/**
	 * 校验验证码
	 */
	private boolean checkCodeETxt(Resources res) {
		if (MethodUtil.getTextIsNullOrLengthIsZero(codeEText)) {
			return doForViewToChange(codeEText, res.getString(R.string.reg_write_code_null_failed));
		}
		return true;
	}

	/**
	 * 校验新密码及确认密码
	 */
	private boolean checkPwdAndDoubleETxt(Resources res) {
		if (MethodUtil.getTextIsNullOrLengthIsZero(pwdEText)) {
			return doForViewToChange(pwdEText, res.getString(R.string.reset_pwd_pwd_null_failed));
		} else {
			String pwdTxt = pwdEText.getText().toString().trim();
			// The new password must be 6 to 20 characters after trimming. The confirmation is
			// compared with the trimmed password, so spaces around either one never cause a
			// mismatch.
			if (pwdTxt.length() > 20 || pwdTxt.length() < 6) {
				return doForViewToChange(pwdEText, res.getString(R.string.reset_pwd_pwd_input_failed));
			} else if (MethodUtil.getTextIsNullOrLengthIsZero(pwdDoubleEText)
					|| !pwdTxt.equals(pwdDoubleEText.getText().toString().trim())) {
				return doForViewToChange(pwdDoubleEText, res.getString(R.string.reset_pwd_pwddouble_input_failed));
			}
		}
		return true;
	}

	/**
	 * 提示并让输入框重新获取焦点
	 */
	private boolean doForViewToChange(EditText view, String message) {
		// Always returns false, so the check methods can return its result directly. It opens the
		// keyboard, shows the message and puts the cursor at the end of the field.
		MethodUtil.showSoftInput(view);
		MethodUtil.showToast(this, message);
		view.setSelection(view.getText().toString().length());
		view.requestFocus();
		return false;
	}

	/**
	 * 获取验证码
	 */
	private void reSendCode(String phoneStr) {
		CLog.info(this, "reSendCode !");
		ProgressDialog.show(this, false, true);
		// "1" is passed to getCode as is. Success means the response's "errmsg" equals the fixed
		// text below; the response is then tagged resType 0.
		new AuthManager().getCode(phoneStr, "1",
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						String strOfTureType = "短信发送成功,请注意查收";
						MethodUtil.SetMessageToSend(ForgetActivity.this,
								"errmsg", strOfTureType, response, handler,
								0, GET_RESPONSE_SUCCESS);
					}

					@Override
					public void handleError(int statusCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}

	/**
	 * 校验验证码，通过后重置密码
	 */
	private void checkCode(String phoneStr, String codeStr) {
		ProgressDialog.show(this, false, true);
		new AuthManager().checkCode(phoneStr, codeStr,
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						// The code is accepted only when errno reads "0"; resType 1 makes the
						// handler go on to resetPwd.
						MethodUtil.SetMessageToSend(ForgetActivity.this,
								"errno", "0", response, handler,
								1, GET_RESPONSE_SUCCESS);
					}

					@Override
					public void handleError(int statusCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}

	/**
	 * 重置密码
	 */
	private void resetPwd(String phoneStr, String pwdStr) {
		ProgressDialog.show(this, false, true);
		new AuthManager().resetPwd(phoneStr, pwdStr,
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						// resType 2 marks a finished reset, which closes the screen with the new
						// credentials.
						MethodUtil.SetMessageToSend(ForgetActivity.this,
								"errno", "0", response, handler,
								2, GET_RESPONSE_SUCCESS);
					}

					@Override
					public void handleError(int statusCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}

	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// resType was written into this same response by SetMessageToSend before it was
				// posted.
				JSONObject jsonObject = (JSONObject) obj;
				// resType 0：获取验证码，1：验证码校验，2：重置密码
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					reSendCodeBackFunction();
					break;
				case 1:
					// The phone and password are read from the fields at this moment, so edits
					// made while the code was being checked are what get sent.
					resetPwd(phoneEText.getText().toString().trim(),
							pwdEText.getText().toString().trim());
					break;
				case 2:
					resetPwdBackFunction();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 获取验证码后倒计时
	 */
	private void reSendCodeBackFunction() {
		// Shows 60 at once. The timer's first tick runs with no delay and drops the count to 59,
		// then one tick follows each second.
		reSendTextView.setText(String.format(getResources().getString(R.string.reg_reg_code_reget), "60"));
		reSendTextView.setTextAppearance(this, R.style.text_style_font15_noresend_grey);
		reSendTextView.setBackgroundResource(R.drawable.wel_tomain_bg);
		// Removing the listener blocks repeat code requests until the countdown puts it back.
		reSendTextView.setOnClickListener(null);

		// Cancelling an older timer stops two timers from lowering lostTime together.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Runs on the main thread through handler.post, so lostTime and the view
						// are changed from one thread. At zero it restores the link's listener,
						// text and style, resets lostTime to 60 for the next request, and stops
						// the timer.
						lostTime -= 1;
						if (lostTime == 0) {
							reSendTextView.setOnClickListener(reSendClickListener);
							reSendTextView.setText(R.string.reg_reg_code_get);
							reSendTextView.setTextAppearance(ForgetActivity.this,
									R.style.text_style_font15_resend_blue);
							reSendTextView.setBackgroundResource(R.drawable.register_blue_bg);
							lostTime = 60;
							timer.cancel();
							return;
						}
						reSendTextView.setText(String.format(getResources().getString(
								R.string.reg_reg_code_reget), String.valueOf(lostTime)));
					}
				});
			}
		}, 0, 1000);
		MethodUtil.showToast(this,
				getResources().getString(R.string.reg_reg_code_get_success));
		codeEText.requestFocus();
	}

	/**
	 * 重置成功，返回账号和新密码供登录
	 */
	private void resetPwdBackFunction() {
		// Returns RESULT_OK with the phone as "username" and the new "password" as extras, so the
		// calling screen can fill in its login form.
		MethodUtil.showToast(this, getString(R.string.forget_success));
		Intent intent = new Intent();
		intent.putExtra("username", phoneEText.getText().toString().trim());
		intent.putExtra("password", pwdEText.getText().toString().trim());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * obj is the errmsg string from SetMessageToSend, shown as is in a toast.
	 */
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MethodUtil.showToast(ForgetActivity.this, obj.toString());
			}
		});
	}
}
