/*
 * Lets the user type feedback and submit it through SetManager.send_orange_feedback while a
 * progress dialog is shown. The reply becomes a handler message; the handler closes the dialog for
 * every message, then shows success and finishes, shows the server's message, or shows a generic
 * request error.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

/**
 * 意见反馈
 */
@SuppressLint("HandlerLeak")
public class FeedBackActivity extends Activity{
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.feedback_view_setinfo_pwddouble_edittext)
	private EditText editText;
	@InjectViewFunction(idValue = R.id.feedback_view_submit_btn)
	private Button submitBtn;
	private static final int SUBMIT_FEEDBACK_SUCCESS = 10011;
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			// Cancelled before the switch, so the dialog closes whatever code arrives, including
			// unknown ones.
			ProgressDialog.cancel();
			switch(message.what){
			case SUBMIT_FEEDBACK_SUCCESS:
				onDataReadyForFeedbackSuccess();
				break;
			case 20001:
				// The message object's toString is used as the toast text.
				onDataReadyForErrorMessage(message.obj);
				break;
			case 20002:
				MethodUtil.showToast(FeedBackActivity.this, getResources().getString(R.string.request_error));
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		MethodUtil.autoInjectAllField(this);
		initView();
	}
	/**
	 * view初始化
	 */
	private void initView(){
		titleView.setText(R.string.feedback_title);
		setViewClickListener();
		// Opens the keyboard on the text field as soon as the screen appears.
		MethodUtil.showSoftInput(editText);
	}
	/**
	 * 设置view点击监听器
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Empty input is rejected with a toast and focus returns to the field, so no
				// request is sent.
				if(!MethodUtil.getTextIsNullOrLengthIsZero(editText)){
					// The keyboard is hidden before the progress dialog appears.
					MethodUtil.hideSoftInput(editText);
					submitFeedback();
				}else{
					MethodUtil.showToast(FeedBackActivity.this, getString(R.string.feedback_submit_failed));
					editText.requestFocus();
				}
			}
		});
	}
	/**
	 * 调用接口提交反馈信息
	 */
	private void submitFeedback(){
		ProgressDialog.show(this, false, true);
		SetManager  manager  = new SetManager ();
		// The text is sent exactly as typed, without trimming.
		String content = editText.getText().toString().toString();
		manager.send_orange_feedback(content, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				// A reply counts as success when errno equals "0", which arrives as
				// SUBMIT_FEEDBACK_SUCCESS.
				MethodUtil.SetMessageToSend(FeedBackActivity.this, "errno", "0", response,
						handler, 0,  SUBMIT_FEEDBACK_SUCCESS);
			}
			@Override
			public void handleError(int statusCode) {
				handler.sendEmptyMessage(20002);
			}
		},  this, false);
	}
	/**
	 * 成功提交反馈信息后做什么
	 */
	private void onDataReadyForFeedbackSuccess(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				MethodUtil.showToast(FeedBackActivity.this, getString(R.string.feedback_submit_success));
				// The screen closes only after a successful submit; on failure the text stays for
				// another try.
				finish();
			}
		});
	}
	private void onDataReadyForErrorMessage(final Object obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(FeedBackActivity.this, obj.toString());
			}
		});
	}
}
