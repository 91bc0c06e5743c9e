/*
 * Settings and help menu: one shared click listener turns the id of the tapped row into an Intent,
 * which is started after the switch. The customer-service and rating rows check the application's
 * login flag and open LoginActivity instead when the user is not logged in. Logout shows a
 * progress dialog and, 800 ms later, clears the login flag and the auto-login preference and
 * closes the menu. The handler's only visible use is to delay that logout step, and it also toasts
 * the request error for code 20002.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

/**
 * 设置和帮助
 */
@SuppressLint("HandlerLeak")
public class SetAndHelpActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_back_img) 	            private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)          private TextView  titleView;
	@InjectViewFunction(idValue = R.id.setandhelp_view_msg_layout) 			private RelativeLayout msgLayout;
	@InjectViewFunction(idValue = R.id.setandhelp_view_call_layout) 		private RelativeLayout callLayout;
	@InjectViewFunction(idValue = R.id.setandhelp_view_grade_layout)		private RelativeLayout gradeLayout;
	@InjectViewFunction(idValue = R.id.setandhelp_view_help_layout) 		private RelativeLayout helpLayout;
	@InjectViewFunction(idValue = R.id.setandhelp_view_statement_layout) 	private RelativeLayout statementLayout;
	@InjectViewFunction(idValue = R.id.setandhelp_view_logout_txt) 		    private TextView logoutTxt;


	/**
     * activity创建时执行的方法
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setandhelp);
        MethodUtil.autoInjectAllField(this);
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView(){
    	titleView.setText(R.string.set_set_and_help);
    	setViewClickListener();
    }

    /**
	 * 设置界面中可点击控件的点击事件
	 */
    private void setViewClickListener(){
    	 // 关闭按钮
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Every row shares viewClickListener, which dispatches on the view id, so a new row needs
		// its id added to that switch as well as a listener here.
		msgLayout.setOnClickListener(viewClickListener);
		callLayout.setOnClickListener(viewClickListener);
		gradeLayout.setOnClickListener(viewClickListener);
		helpLayout.setOnClickListener(viewClickListener);
		statementLayout.setOnClickListener(viewClickListener);
		logoutTxt.setOnClickListener(viewClickListener);
    }

    /**
     * 布局点击相应事件
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stays null for logout and for unknown ids, so the check at the end starts nothing in
			// those cases.
			Intent intent = null;

			switch (v.getId()) {
				// 消息提醒
				case R.id.setandhelp_view_msg_layout:
					intent = new Intent(SetAndHelpActivity.this,SetPushMsgActivity.class);
					break;
				// 先检查是否登录，没有登录先登录，登录了允许呼叫客服
				case R.id.setandhelp_view_call_layout:
					TwoOrangesApplication twoOrangesApplication = (TwoOrangesApplication) getApplication();
					if(twoOrangesApplication.getIsLogin()){
						// QuestionDetailActivity receives CALLSERVICE=true and PROFESSOR_ID
						// "10000" as extras.
						intent = new Intent(SetAndHelpActivity.this,QuestionDetailActivity.class);
						intent.putExtra("CALLSERVICE", true);//注意,呼叫中心,跳转时候的通知标识
						intent.putExtra("PROFESSOR_ID", "10000");
					}else{
						intent = new Intent(SetAndHelpActivity.this, LoginActivity.class);
					}
					break;
				// 评价
				case R.id.setandhelp_view_grade_layout:
					// This reuses the local declared in the call case, because all cases of a
					// switch share one scope.
					twoOrangesApplication = (TwoOrangesApplication) getApplication();
					intent = new  Intent(SetAndHelpActivity.this,
							twoOrangesApplication.getIsLogin() ? OrangeRateActivity.class:LoginActivity.class);
					break;
				// 帮助界面
				case R.id.setandhelp_view_help_layout:
					intent = new Intent(SetAndHelpActivity.this,HelpActivity.class);
					break;
				// 声明界面
				case R.id.setandhelp_view_statement_layout:
					intent = new Intent(SetAndHelpActivity.this,StateMentActivity.class);
					break;
				case R.id.setandhelp_view_logout_txt:
					// The dialog covers the screen while the delayed logout runs.
					ProgressDialog.show(SetAndHelpActivity.this,getString(R.string.setandhelp_logout_info), false, true);
					// The handler was created on the main thread, so the runnable runs there 800
					// ms later and can touch the dialog and finish the activity.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ProgressDialog.cancel();

							((TwoOrangesApplication)getApplication()).setIsLogin(false);

							//退出登录，重新定义是否自动登录
							MethodUtil.getOrSaveDataToSQLLite(SetAndHelpActivity.this, "pref_is_autologin",
									false, "set", true, true);
							finish();
						}
					}, 800L);
					break;
				default:
					break;
			}
			// Navigation happens in one place, after the switch, for every case that built an
			// Intent.
			if (intent != null)
				startActivity(intent);
		}
	};

	/**
	 * 处理器
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is private and this class sends it no messages, so this branch only runs
			// if code elsewhere is given the handler.
			switch (msg.what) {
				case 20002:
					MethodUtil.showToast(SetAndHelpActivity.this,
							getResources().getString(R.string.request_error));
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

}
