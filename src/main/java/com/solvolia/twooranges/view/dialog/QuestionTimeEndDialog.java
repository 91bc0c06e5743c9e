/*
 * Shows a two-button prompt from dialog_ask_control_time, with the message and labels from the
 * constructor; any null one keeps the layout's text. Back and outside touches cannot cancel it,
 * and no cancel listener is set, so cancel() only closes it. The sure listener runs before the
 * dialog closes. A supplied cancel listener replaces the default closing handler.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvolia.twooranges.R;

/**
 * <p>
 * 带有确认和取消的提示对话框（主要在答疑消耗时间方法调用）
 * <p>
 * 使用构造器 QuestionTimeEndDialog(context, infoStr, sureStr, cancelStr, sureLis, cancelLis)
 * <p>
 * <b>注意：</b>如果使用默认textview，可使用infoStr, sureStr, cancelStr参数传入null,对话框界面设置值相同
 * <p>
 * 如果cancelLis为空，默认使用对话框cancel方法
 * 
 */
public class QuestionTimeEndDialog extends Dialog {

	/** 提示信息 */
	private TextView infoTxtView;
	/** 确认按钮 */
	private Button sureButton;
	/** 确认按钮文字 */
	private String sureTxt;
	/** 确认按钮监听器 */
	private View.OnClickListener sureListener;
	/** 取消按钮 */
	private Button cancelButton;
	/** 取消按钮文字 */
	private String cancelTxt;
	/** 取消按钮监听器 */
	private View.OnClickListener cancelListener;
	/** 提示信息文字 */
	private String info;

	public QuestionTimeEndDialog(Context context, String infoStr, String sureStr,
			String cancelStr, View.OnClickListener sureLis, View.OnClickListener cancelLis) {
		super(context, R.style.Theme_CustomDialog5);
		this.info = infoStr;
		this.sureTxt = sureStr;
		this.cancelTxt = cancelStr;
		this.sureListener = sureLis;
		this.cancelListener = cancelLis;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ask_control_time);
		// 拿到操作对象
		infoTxtView = (TextView) findViewById(R.id.dialog_ask_control_info_txt);
		sureButton = (Button) findViewById(R.id.dialog_ask_control_btns_call);
		cancelButton = (Button) findViewById(R.id.dialog_ask_control_btns_cancel);
		// 设置不可取消
		setCancelable(false);
		// 设置点击Dialog外不取消Dialog
		setCanceledOnTouchOutside(false);

		// 设置值
		infoTxtView.setText((info != null) ? info : infoTxtView.getText()
				.toString());
		sureButton.setText((sureTxt != null) ? sureTxt : sureButton.getText());
		cancelButton.setText((cancelTxt != null) ? cancelTxt : cancelButton
				.getText());

		// 设置按钮点击事件
		// 确认按钮
		sureButton
				.setOnClickListener((sureListener != null) ? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 先运行监听方法，再消失对话框
						if (sureListener != null) {
							// The listener runs by being set on the message view and clicked
							// there, so it gets infoTxtView as its View argument.
							infoTxtView.setOnClickListener(sureListener);
							infoTxtView.performClick();
						}
						// The dialog is cancelled only after the listener returns.
						cancel();// 消失对话框
					}
				} : new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Used when no sure listener is given, so the button just closes the
						// dialog.
						cancel();
					}
				});
		// 取消按钮，未设置监听器时默认取消对话框
		cancelButton
				.setOnClickListener((cancelListener != null) ? cancelListener
						: new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reached only when no cancel listener was given; a supplied one
								// replaces this handler and has to close the dialog itself.
								cancel();// 消失对话框
							}
						});
	}
}
