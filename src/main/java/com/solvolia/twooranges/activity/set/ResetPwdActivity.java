/*
 * Lets the user change their password: submitting runs local checks first, then sends the new
 * password to the server, and only a successful reply updates the stored password. The checks
 * compare the old password with the one stored locally, require a trimmed new password of 6 to 20
 * characters and require the confirmation to match. When they pass, reSetPwd sends the stored
 * login name and new password through AuthManager. Its callback hands results to handler:
 * MODIFY_PWD_SUCCESS saves the new password and closes the screen, 20001 toasts the text in
 * msg.obj, and 20002 shows the generic request error.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

import org.json.JSONObject;

/**
 * 修改密码
 */
@SuppressLint("HandlerLeak")
public class ResetPwdActivity extends Activity {
	/**
	 * Code the handler treats as a successful change; it is given to MethodUtil.SetMessageToSend
	 * together with the response.
	 */
	private static final int MODIFY_PWD_SUCCESS = 10011;

	/**
	 * These fields are filled by MethodUtil.autoInjectAllField from the annotated ids, so they are
	 * only usable after onCreate has run it.
	 */
	@InjectViewFunction(idValue = R.id.top_view_title_txt) 	   private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img) 	       private ImageView backView;
	@InjectViewFunction(idValue = R.id.reset_pwd_view_submit_btn)  private Button   submitBtn;
	@InjectViewFunction(idValue = R.id.reset_pwd_old_pwd_edittext) 					private EditText oldPwdEText;
	@InjectViewFunction(idValue = R.id.reset_pwd_setinfo_pwd_edittext) 				private EditText pwdEText;
	@InjectViewFunction(idValue = R.id.reset_pwd_setinfo_pwddouble_edittext)		private EditText pwdDoubleEText;

	 /**
     * activity创建时执行的方法
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        // Must run before initView, which uses the injected fields straight away.
        MethodUtil.autoInjectAllField(this);
        initView();
    }
    /**
     * 初始化视图
     */
    private void initView(){
    	titleView.setText(R.string.reset_pwd_title);

    	// 初始化焦点，弹出输入法
    	oldPwdEText.requestFocus();
		// The old password field gets focus and the keyboard on entry, since it is the first thing
		// checked.
		MethodUtil.showSoftInput(oldPwdEText);

    	setViewClickListener();
    }

    /**
	 * 设置界面中可点击控件的点击事件
	 */
	private void setViewClickListener(){
		// 返回按钮
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before finishing so it does not stay open over the
				// previous screen.
				MethodUtil.hideSoftInput(oldPwdEText);
				finish();
			}
		});
		// 提交按钮
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On failure the check has already shown a toast and focused the bad field, so
				// nothing else happens here.
				boolean isSubmit = checkPwdAndDoubleETxt(getResources());
				if(isSubmit){
					MethodUtil.hideSoftInput(oldPwdEText);
					reSetPwd();
				}
			}
		});
	}

	/**
	 * 检验两次输入的密码是否正确
	 * @param resources
	 * @return
	 */
	private boolean checkPwdAndDoubleETxt(Resources resources){
		// The checks form one else-if chain, so only the first problem is reported; flag stays
		// true only if no branch runs, because each failing branch stores the false that
		// doForViewToChange always returns.
		boolean flag = true;
		String oldPwdTxt = oldPwdEText.getText().toString().trim();
		// Reads the password saved at login, or saved by an earlier change, to compare with the
		// trimmed old-password input.
		String isLoginPwd = (String)MethodUtil.getOrSaveDataToSQLLite(this, "pref_is_login_pwd", "", "get", "", "");
		//检测原密码输入
		if( MethodUtil.getTextIsNullOrLengthIsZero(oldPwdEText)){
			flag = doForViewToChange(oldPwdEText, resources.getString(R.string.reset_pwd_old_input_null));
		}
		else if(!isLoginPwd.equals(oldPwdTxt)){
			flag = doForViewToChange(oldPwdEText, resources.getString(R.string.reset_pwd_old_input_failed));
		}
		//检测新密码输入
		else if( MethodUtil.getTextIsNullOrLengthIsZero(pwdEText)){
			flag = doForViewToChange(pwdEText, resources.getString(R.string.reset_pwd_pwd_null_failed));
		}
		else{
			String pwd = pwdEText.getText().toString().trim();
			// 密码长度不在6到20位之间
			if( pwd.length() > 20 || pwd.length() < 6){
				flag = doForViewToChange(pwdEText,resources.getString(R.string.reset_pwd_pwd_input_failed));
			}
			// 两次密码不一致
			else if(MethodUtil.getTextIsNullOrLengthIsZero(pwdDoubleEText) ||
					!pwd.equals(pwdDoubleEText.getText().toString().trim())){
				flag = doForViewToChange(pwdDoubleEText,resources.getString(R.string.reset_pwd_pwddouble_input_failed));
			}
		}
		return flag;
	}
	/**
	 * 更改显示的EditText View
	 * @param editText view
	 * @param msg 要显示的提示信息
	 */
	private boolean doForViewToChange(EditText editText,String msg){
		// Shows the keyboard and the message, then clears and re-requests focus with the cursor
		// placed after the last character, so the user can edit the offending field at once.
		MethodUtil.showSoftInput(editText);
		MethodUtil.showToast(this,msg);
		int length = editText.getText().toString().length();
		editText.clearFocus();
		editText.setSelection(length);
		editText.requestFocus();
		return false;
	}

	/**
	 * 提交新密码
	 */
	private void reSetPwd(){
		// The account is identified by the login name stored locally; the password is trimmed here
		// the same way it was during validation.
		String phone = (String) MethodUtil.getOrSaveDataToSQLLite(this, "pref_is_login_name", "", "get", "", "");
		String pwd = pwdEText.getText().toString().trim();
		new AuthManager().resetPwd(phone, pwd, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// The response is passed on with the "errno"/"0" pair, the handler, 0 and the
				// success code.
				MethodUtil.SetMessageToSend(ResetPwdActivity.this, "errno", "0", response,
						handler, 0, MODIFY_PWD_SUCCESS);

			}

			@Override
			public void handleError(int errorCode) {
				// Any transport error ends in the generic request-error toast.
				handler.sendEmptyMessage(20002);
			}
		}, ResetPwdActivity.this, false);

	}

	/**
	 * 处理修改密码返回数据
	 */
	private void onDataReadyForModifyPwd() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The new password is saved so that a later old-password check compares against
				// it; pwdEText is read again at this point.
				MethodUtil.getOrSaveDataToSQLLite(
						ResetPwdActivity.this, "pref_is_login_pwd",
						pwdEText.getText().toString().trim(), "set", "", "");
				MethodUtil.showToast(ResetPwdActivity.this, getString(R.string.reset_pwd_success));
				finish();
			}
		});

	}

	/**
	 * 错误提示
	 * @param obj
	 */
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// msg.obj is only turned into text with toString, so any object sent with code
				// 20001 is shown as-is.
				MethodUtil.showToast(ResetPwdActivity.this, obj.toString());
			}
		});
	}


	/**
	 * 处理器
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only these three codes are acted on; any other code falls through to the default
			// branch and is ignored.
			switch (msg.what) {
				case MODIFY_PWD_SUCCESS:
					onDataReadyForModifyPwd();
					break;
				case 20001:
					onDataReadyForErrorMessage(msg.obj);
					break;
				case 20002:
					MethodUtil.showToast(ResetPwdActivity.this,
							getResources().getString(R.string.request_error));
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
}
