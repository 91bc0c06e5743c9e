/*
 * Shows a two-button prompt whose message and button labels come from the constructor. Any label
 * passed as null keeps the layout's own text. Views are looked up and wired in onCreate, so the
 * stored strings and listeners take effect on first show. Back and outside taps cannot cancel it,
 * and a cancel() call is routed to the cancel button's click.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvolia.twooranges.R;

/**
 * <p>
 * 带有确认和取消的提示对话框
 * <p>
 * 使用构造器 ConfirmDialog(context, infoStr, sureStr, cancelStr, sureLis, cancelLis, type)
 * <p>
 * <b>注意：</b>如果使用默认textview，可使用infoStr, sureStr, cancelStr参数传入null,对话框界面设置值相同
 * <p>
 * 如果cancelLis为空，默认使用对话框cancel方法
 * <p>
 * 对话框被取消时，相当于点击了取消按钮
 * 
 */
public class ConfirmDialog extends Dialog {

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
	/** 对话框类型 */
	private int type = 0;

	public ConfirmDialog(Context context, String infoStr, String sureStr, String cancelStr, View.OnClickListener sureLis, View.OnClickListener cancelLis,int type) {
		super(context,R.style.Theme_CustomDialog5);
		this.type = type;
		this.info = infoStr;
		this.sureTxt = sureStr;
		this.cancelTxt = cancelStr;
		this.sureListener = sureLis;
		this.cancelListener = cancelLis;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		// 拿到操作对象
		infoTxtView = (TextView) findViewById(R.id.dialog_confirm_txt);
		sureButton = (Button) findViewById(R.id.dialog_confirm_btns_call);
		cancelButton = (Button) findViewById(R.id.dialog_confirm_btns_cancel);
		// 设置不可取消
		setCancelable(false);
		// 设置点击Dialog外不取消Dialog
		setCanceledOnTouchOutside(false);
		// 设置值
		 infoTxtView.setText((info != null) ? info : infoTxtView.getText().toString());
		 sureButton.setText((sureTxt != null) ? sureTxt : sureButton.getText());
		 cancelButton.setText((cancelTxt != null) ? cancelTxt : cancelButton.getText());
		// 设置按钮点击事件
		// 确认按钮
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 先运行监听方法，再消失对话框
				if (sureListener != null) {
					// The sure listener runs by being set on the message view and clicked there,
					// so it receives infoTxtView as its View argument, not the button.
					infoTxtView.setOnClickListener(sureListener);
					infoTxtView.performClick();
				}
				// This uses dismiss, not cancel, so the OnCancelListener below does not fire and
				// the cancel path does not also run after a confirm.
				dismiss();// 消失对话框
			}
		});
		// 取消按钮，未设置监听器时默认取消对话框
		cancelButton.setOnClickListener((cancelListener != null) ? cancelListener : new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();// 消失对话框
			}
		});
		// 对话框被取消时参照取消按钮
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// 取消按钮
				cancelButton.performClick();
			}
		});
	}
}
