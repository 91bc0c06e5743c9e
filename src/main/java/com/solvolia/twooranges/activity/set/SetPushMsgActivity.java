/*
 * Two on/off switches, one for question-reply alerts and one for idea pushes, each backed by a
 * local boolean and a matching icon. The question switch writes to the application object on every
 * change, while the idea switch is written there only in onPause. onResume reloads both from the
 * application, so the screen shows the shared state each time it returns. Turning question alerts
 * off requires confirming a dialog, but turning them on takes effect at once.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ConfirmDialog;

/**
 * 消息提醒功能
 *
 */
@SuppressLint("HandlerLeak")
public class SetPushMsgActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_view_title_txt)          private TextView  titleView;
	@InjectViewFunction(idValue = R.id.top_back_img) 	            private ImageView backView;
	@InjectViewFunction(idValue = R.id.set_pmsg_alert_question_img) private ImageView questionAlertImg;
	@InjectViewFunction(idValue = R.id.set_pmsg_alert_idea_img)     private ImageView ideaAlertImg;

	// 是否提示消息
	private boolean isQuestionAlert = true;
	/**
	 * Both defaults are overwritten from the application in setViewClickListener and again in
	 * onResume.
	 */
	private boolean isIdeaMessage = true;

	/**
	 * activity创建时执行的方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_push_msg);
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		titleView.setText(R.string.message_notify);
		setViewClickListener();
	}

	/**
	 * 设置界面中可点击控件的点击事件
	 */
	private void setViewClickListener() {
		// 关闭按钮
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 问题通知
		setQuestionAlertImageView(((TwoOrangesApplication)getApplication()).getIsQuestionAlert());
		questionAlertImg.setOnClickListener(questionAlertClickListener);
		// 点子通知
		setIdeaAlertImageView(((TwoOrangesApplication)getApplication()).getIsPushIdea());
		ideaAlertImg.setOnClickListener(ideaAlertClickListener);
	}

	/**
	 * 消息通知设置
	 */
	private View.OnClickListener questionAlertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 如果现在是接收通知，说明是要关闭了
			if (isQuestionAlert) {
				// The switch is only flipped if the dialog calls the listener passed here;
				// otherwise the alert stays on.
				ConfirmDialog confirmDialog = new ConfirmDialog(
						SetPushMsgActivity.this,getString(R.string.message_question_respond_close_info),
						null, null,new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// isQuestionAlert is still true when this runs, so the switch
								// turns off.
								setQuestionAlertImageView(!isQuestionAlert);
							}
						}, null, 0);
				confirmDialog.show();
			}else{
				// This branch only runs when the flag is false, so the argument is always true.
				setQuestionAlertImageView(!isQuestionAlert ? true : false);
			}
		}
	};

	private View.OnClickListener ideaAlertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setIdeaAlertImageView(!isIdeaMessage);
		}
	};

	/**
	 * 设置收到问题回复的开关
	 * @param isReceive 是否收到问题回复
	 */
	private void setQuestionAlertImageView(boolean isReceive) {
		// The icon, the local flag and the application value change together, so all three stay in
		// step.
		questionAlertImg.setImageResource(isReceive ?
				R.drawable.push_msg_open_icon : R.drawable.push_msg_close_icon);
		isQuestionAlert = isReceive;
		((TwoOrangesApplication)getApplication()).setIsQuestionAlert(isQuestionAlert);
	}

	/**
	 * 设置收到点子服务的开关
	 * @param isReceive 是否收到点子服务回复
	 */
	private void setIdeaAlertImageView(boolean isReceive) {
		ideaAlertImg.setImageResource(isReceive ?
				R.drawable.push_msg_open_icon : R.drawable.push_msg_close_icon);
		// Unlike the question switch, this state reaches the application only in onPause.
		isIdeaMessage = isReceive;
	}

	@Override
	public void onResume() {
		// onResume also runs after onCreate, so both switches are set twice on first launch.
		setQuestionAlertImageView(((TwoOrangesApplication)getApplication()).getIsQuestionAlert());
		setIdeaAlertImageView(((TwoOrangesApplication)getApplication()).getIsPushIdea());
		super.onResume();
	}

	@Override
	public void onPause() {
		// Both values are written back whenever the screen leaves the foreground, which is the
		// only place the idea setting is stored.
		super.onPause();
		((TwoOrangesApplication)getApplication()).setIsQuestionAlert(isQuestionAlert);
		((TwoOrangesApplication)getApplication()).setIsPushIdea(isIdeaMessage);
	}

	/**
	 * 处理器
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is private and this class sends it no messages, so this toast depends on
			// code elsewhere being given the handler.
			switch (msg.what) {
				case 20002:
					MethodUtil.showToast(SetPushMsgActivity.this,
							getResources().getString(R.string.request_error));
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
}
