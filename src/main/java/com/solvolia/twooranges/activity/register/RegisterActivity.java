/*
 * Registers a new account from a phone number, a password typed twice and a verification code sent
 * by text message. The resend text requests a code, and the submit button checks the phone,
 * password and code before registering; both calls go through AuthManager. Replies arrive as
 * messages on the shared handler, which routes on the resType field. One route starts a 60-second
 * resend countdown and the other returns the credentials to the caller and finishes. The countdown
 * state in lostTime and timer is shared between the timer ticks and onDestroy.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
 * @ClassName RegisterActivity
 * @Description 注册界面
 * 
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends Activity {

	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleTxtView;

	@InjectViewFunction(idValue = R.id.reg_view_checkphoto_edittext)
	private EditText phoneEText;

	@InjectViewFunction(idValue = R.id.reg_view_setinfo_pwd_edittext)
	private EditText pwdEText;
	
	@InjectViewFunction(idValue = R.id.reg_view_setinfo_pwddouble_edittext)
	private EditText pwdDoubleEText;

	@InjectViewFunction(idValue = R.id.reg_view_authcode_edittext)
	private EditText codeEText;

	@InjectViewFunction(idValue = R.id.reg_view_submit_btn)
	private Button submitBtn;

	@InjectViewFunction(idValue = R.id.reg_view_getcode_resend_txt)
	private TextView reSendTextView;
	
	@InjectViewFunction(idValue = R.id.reg_view_agree_layout)
	private LinearLayout agreeLinLayout;

	@InjectViewFunction(idValue = R.id.reg_view_scrollview)
	private ScrollView scrollView;

	
	// 重新获取验证码剩余时间
	private int lostTime = 60;

	/**
	 * Holds the running resend countdown; it is replaced on each successful code request and
	 * cancelled when the count reaches zero or the screen is destroyed.
	 */
	private Timer timer;
	
	/**
	 * The what value for a parsed server reply; the handler also accepts 20001, whose obj is
	 * toasted as text, and 20002 for a failed request, both only as bare numbers.
	 */
	private static final int GET_RESPONSE_SUCCESS = 10011;
	
	
	/**
	 * Built with the activity, so messages and the countdown ticks posted to it run on that
	 * thread. Every message, including unknown codes, first closes the progress dialog opened by
	 * reSendCode or register.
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
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			// Sent by handleError of both requests, whatever the status code.
			case 20002:
				MethodUtil.showToast(RegisterActivity.this,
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
		setContentView(R.layout.activity_register);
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
	 * @Title: initView
	 * @Description: 初始化界面信息
	 * @param
	 * @return void
	 * @throws
	 */
	private void initView() {
		titleTxtView.setText(R.string.reg_setinfo_submit);
		setViewClickListener();
	}

	/**
	 * @Title: setViewClickListener
	 * @Description: 设置按键监听
	 * @param
	 * @return void
	 * @throws
	 */
	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		reSendTextView.setOnClickListener(reSendClickListener);
		// The checks are nested so only the first failing field shows its message and takes focus;
		// registration starts only when all three pass.
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Resources res = getResources();
				if (checkPhoneETxt(res)) {			//	校验手机号码
					CLog.error(RegisterActivity.this,"手机号输入通过验证！");
					if (checkPwdAndDoubleETxt(res)) {	//	校验密码
						CLog.error(RegisterActivity.this,"密码输入通过验证！");
						if (checkCodeETxt(res)) {		//	校验验证码
							CLog.error(RegisterActivity.this,"验证码输入通过验证！");
							doRegisterFunction();
						}
					}
				}
			}
		});
	}

	/**
	 * @Title: reSendClickListener
	 * @Description: 重新获取验证码监听
	 * @param
	 * @return void
	 * @throws
	 */
	private View.OnClickListener reSendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the phone number is checked here, so a code can be requested before any
			// password is typed.
			if (checkPhoneETxt(getResources())) {	//	校验手机号码
				String phoneStr = phoneEText.getText().toString().trim();
				reSendCode(phoneStr);
			}
		}
	};
	
	/**
	 * @Title: checkPhoneETxt
	 * @Description: 校验手机号码
	 * @param
	 * @return boolean
	 * @throws
	 */
	private boolean checkPhoneETxt(Resources res){
		// The number must be exactly 11 characters after trimming and numeric per
		// MethodUtil.isNumeric; trim only strips the ends, so "123 4567 8901" stays 13 characters
		// long and fails.
		if (MethodUtil.getTextIsNullOrLengthIsZero(phoneEText)) {
			return doForViewToChange(phoneEText, res.getString(R.string.reg_write_phone_null_failed));
		}else {
			String phoneTxt = phoneEText.getText().toString().trim();
			if (phoneTxt.length() != 11 || !MethodUtil.isNumeric(phoneTxt)) {
				return doForViewToChange(phoneEText, res.getString(R.string.reg_write_phone_input_failed));
			}
		}
		return true;
	}
	
	/**
	 * @Title: checkPwdAndDoubleETxt
	 * @Description: 校验密码及确认密码
	 * @param
	 * @return boolean
	 * @throws
	 */
	private boolean checkPwdAndDoubleETxt(Resources res){
		// The password must be 6 to 20 characters after trimming, so "abc12" (5) fails on the
		// first field; the confirmation is compared with the trimmed password, so "abc123" against
		// "abc124" puts the error on the second field.
		if (MethodUtil.getTextIsNullOrLengthIsZero(pwdEText)) {		//	密码为空
			return doForViewToChange(pwdEText, res.getString(R.string.reg_write_pwd_null_failed));
		}else {
			String pwdTxt = pwdEText.getText().toString().trim();
			if (pwdTxt.length() > 20 || pwdTxt.length() < 6) {		//	密码格式不正确
				return doForViewToChange(pwdEText, res.getString(R.string.reg_write_pwd_input_failed));
			}else if (MethodUtil.getTextIsNullOrLengthIsZero(pwdDoubleEText)
					|| !pwdTxt.equals(pwdDoubleEText.getText().toString().trim())) {
				return doForViewToChange(pwdDoubleEText, res.getString(R.string.reg_write_pwddouble_input_failed));
			}
		}
		return true;
	}
	
	/**
	 * @Title: checkCodeETxt
	 * @Description: 校验验证码
	 * @param
	 * @return boolean
	 * @throws
	 */
	private boolean checkCodeETxt(Resources res){
		// Only emptiness is checked here; any other text is passed on to register as typed, apart
		// from trimming.
		if (MethodUtil.getTextIsNullOrLengthIsZero(codeEText)) {
			return doForViewToChange(codeEText, res.getString(R.string.reg_write_code_null_failed));
		}
		return true;
	}
	
	/**
	 * @Title: doForViewToChange
	 * @Description: 重新获取焦点及键盘弹出
	 * @param view
	 * @param message
	 * @return boolean
	 * @throws
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private boolean doForViewToChange(EditText view, String message){
		// Always returns false so each check can fail with a single return of this call. It shows
		// the keyboard and the message, puts the cursor at the end of the field's text and scrolls
		// the scroll view to a vertical offset of -50.
		MethodUtil.showSoftInput(view);
		MethodUtil.showToast(this, message);
		int codeLen = view.getText().toString().length();
		view.clearFocus();
		view.setSelection(codeLen);
		view.requestFocus(codeLen);
		scrollView.scrollTo(view.getScrollX(), -50);
		return false;
	}

	/**
	 * @Title: doRegisterFunction
	 * @Description: 注册功能
	 * @param
	 * @return void
	 * @throws
	 */
	private void doRegisterFunction() {
		// Values are trimmed as in the checks, so what was validated is what is sent.
		String phoneStr = phoneEText.getText().toString().trim();
		String pwdStr = pwdEText.getText().toString().trim();
		String codeStr = codeEText.getText().toString().trim();
		register(phoneStr, pwdStr, codeStr);
	}

	/**
	 * @Title: reSendCode
	 * @Description: 获取验证码
	 * @param phoneStr
	 *            手机号码
	 * @return void
	 * @throws
	 */
	private void reSendCode(String phoneStr) {
		CLog.info(this, "reSendCode !");
		// The dialog stays up until the handler receives a message for this request.
		ProgressDialog.show(this, false, true);
		new AuthManager().getCode(phoneStr, "0",
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						String strOfTureType = "短信发送成功,请注意查收";
						// The 0 here and the 1 in register are the resType values that
						// onDataReadyForProcessData routes to reSendCodeBackFunction and
						// registerBackFunction.
						MethodUtil.SetMessageToSend(RegisterActivity.this,
								"errmsg", strOfTureType, response, handler,
								0, GET_RESPONSE_SUCCESS);
					}
					
					@Override
					public void handleError(int statusCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this,false);
	}

	/**
	 * @Title: register
	 * @Description: 注册
	 * @param phoneStr
	 *            手机号码
	 * @param pwdStr
	 *            密码
	 * @param codeStr
	 *            验证码
	 * @return void
	 * @throws
	 */
	private void register(String phoneStr, String pwdStr, String codeStr) {
		ProgressDialog.show(this, false, true);
		new AuthManager().register(phoneStr, pwdStr, codeStr,
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						MethodUtil.SetMessageToSend(RegisterActivity.this,
								"errno", "0", response, handler,
								1, GET_RESPONSE_SUCCESS);
					}

					@Override
					public void handleError(int statusCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this,false);
	}

	/**
	 * @Title: onDataReadyForProcessData
	 * @Description: 请求到服务器的数据
	 * @param obj
	 * @return void
	 * @throws
	 */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// optInt yields 0 when resType is missing or not a number, which routes the reply
				// to the resend-code branch.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					reSendCodeBackFunction(jsonObject);
					break;
				case 1:
					registerBackFunction();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * @Title: reSendCodeBackFunction
	 * @Description: 获取验证码后置业务
	 * @param jsonObject
	 * @return void
	 * @throws
	 */
	private void reSendCodeBackFunction(JSONObject jsonObject) {
		// The resend text shows 60 at once and takes no clicks until the countdown ends, so it
		// cannot request another code meanwhile.
		reSendTextView.setText(String.format(getResources().getString(R.string.reg_reg_code_reget), "60"));
		reSendTextView.setTextAppearance(this, R.style.text_style_font15_noresend_grey);
		reSendTextView.setBackgroundResource(R.drawable.wel_tomain_bg);
		reSendTextView.setOnClickListener(null);

		// Any earlier timer is cancelled first so only one timer keeps ticking the shared counter.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// Runs at once and then every 1000 ms on the timer thread; each tick is posted to the
		// handler so the views change on its thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Worked count: lostTime goes from 60 to 59 on the first tick, so the text
						// shows 59 down to 1. On the 60th tick it reaches 0, which the check below
						// catches. That branch restores the clickable blue resend text, resets
						// lostTime to 60 for the next request and stops the timer.
						lostTime -= 1;
						if (lostTime - 1 == -1) {
							reSendTextView
									.setOnClickListener(reSendClickListener);
							reSendTextView.setText(R.string.reg_reg_code_get);
							reSendTextView.setTextAppearance(RegisterActivity.this,
									R.style.text_style_font15_resend_blue);
							reSendTextView
									.setBackgroundResource(R.drawable.register_blue_bg);
							lostTime = 60;
							timer.cancel();
							return;
						}
						reSendTextView
								.setText(String.format(getResources().getString(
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
	 * @Title: registerBackFunction
	 * @Description: 注册后置业务
	 * @param
	 * @return void
	 * @throws
	 */
	private void registerBackFunction() {
		// Hands the trimmed phone and password back to the starting activity under username and
		// password with RESULT_OK, then closes this screen.
		MethodUtil.showToast(this, getString(R.string.reg_success));
		Intent intent = new Intent();
		intent.putExtra("username", phoneEText.getText().toString().trim());
		intent.putExtra("password", pwdEText.getText().toString().trim());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// obj is shown through its toString text, with no further parsing.
				MethodUtil.showToast(RegisterActivity.this, obj.toString());
			}
		});
	}
}
