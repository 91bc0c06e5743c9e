/*
 * Asks where to send a question, expert or scholar, with one caller listener per button.
 * Cancelling by back or an outside touch opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Each
 * button clears that cancel listener before closing, so a button press leads only to its own
 * listener.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;

/**
 * <p>
 * 点击提交答疑按钮后，选择是发送专家答疑还是学者答疑
 * <p>
 * 使用构造器 SubmitCommentDialog(context, expertLis, scholarLis)
 * <p>取消对话框时跳转到主页面
 * 
 *
 */
public class SubmitCommentDialog extends Dialog {
	
	private Button questionExpertButton;
	private Button questionScholarButton;
	/** 答疑给专家按钮监听器 */
	private View.OnClickListener expertListener;
	/** 答疑给学者按钮监听器 */
	private View.OnClickListener scholarListener;
	
	public SubmitCommentDialog(Context context, View.OnClickListener expertLis, View.OnClickListener scholarLis) {
		super(context, R.style.Theme_CustomDialog5);
		this.expertListener = expertLis;
		this.scholarListener = scholarLis;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_submit_comment);
		questionExpertButton = (Button) findViewById(R.id.dialog_submit_comment_question_expert_btn);
		questionScholarButton = (Button) findViewById(R.id.dialog_submit_comment_question_scholar_btn);
		// 设置是否可取消dialog
		setCancelable(true);

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent intent = new Intent(getContext(),		//跳转到主页面
						MainActivity.class);
				// If MainActivity is already in the task, the activities above it are finished
				// instead of stacking a new copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(intent);
			}
		});
		
		// 答疑给专家
		questionExpertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 消除取消监听器
				setOnCancelListener(null);
				// The cancel listener was cleared first, so this cancel closes the dialog without
				// opening the main page.
				cancel();
				TextView tabTextView = (TextView) findViewById(R.id.submit_comments_dialog_info_txt);
				tabTextView.setOnClickListener(expertListener);
				// The caller's listener runs through a text view from the dialog's layout after
				// the dialog has closed, and it gets that view as its argument.
				tabTextView.performClick();
			}
		});
		
		// 答疑给学者
		questionScholarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 消除取消监听器
				setOnCancelListener(null);
				cancel();
				TextView tabTextView = (TextView) findViewById(R.id.submit_comments_dialog_info_txt);
				tabTextView.setOnClickListener(scholarListener);
				tabTextView.performClick();
			}
		});
	}
}
