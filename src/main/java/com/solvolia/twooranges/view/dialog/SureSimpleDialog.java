/*
 * Shows a message, an optional description and one confirm button from dialog_sure_login.
 * Cancelling is routed to the confirm button's click, so back, an outside touch and the button all
 * end the same way. By default the button only closes the dialog. setSureButtonClickListener swaps
 * in a handler that runs a caller listener first.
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
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 只带确认按钮的对话框
 * 
 */
public class SureSimpleDialog extends Dialog {

	/** 提示信息 */
	private TextView infoTxtView;
	/** 说明信息 */
	private TextView desTxtView;
	
	/** 确认按钮 */
	private Button sureButton;
	/** 确认按钮文字 */
	private String btnTxt;
	/** 提示信息文字 */
	private String info;
	/** 说明信息文字 */
	private String desTxt;
	/** 确认监听器 */
	private View.OnClickListener sureClickListener;

	public SureSimpleDialog(Context context, String infoStr, String sureStr, String desTxt) {
		super(context, R.style.Theme_CustomDialog5);
		this.info = infoStr;
		this.btnTxt = sureStr;
		this.desTxt = desTxt;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sure_login);
		// 拿到操作对象
		infoTxtView = (TextView) findViewById(R.id.sure_login_dialog_txt);
		desTxtView = (TextView) findViewById(R.id.sure_login_dialog_info_txt);
		sureButton = (Button) findViewById(R.id.sure_login_dialog_btn);
		// 设置是否可取消dialog
		setCancelable(true);

		// 设置值
		infoTxtView.setText(MethodUtil.isStringEmpty(info) ? infoTxtView.getText() : info);
		sureButton.setText(MethodUtil.isStringEmpty(btnTxt) ? sureButton.getText() : btnTxt);
		desTxtView.setText(MethodUtil.isStringEmpty(desTxt) ? desTxtView.getText() : desTxt);
		//设置说明信息的可见度
		desTxtView.setVisibility(desTxt == null ? View.GONE : View.VISIBLE);

		// 确认
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// 让点击dialog外部和返回的操作等同于确认的操作
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				sureButton.performClick();
			}
		});
	}

	/**
	 * 设置确认按钮点击监听
	 * 
	 * @param clickListener
	 */
	public void setSureButtonClickListener(View.OnClickListener clickListener) {
		// sureButton is assigned in onCreate, so this must be called after the dialog has been
		// created, for example after show.
		this.sureClickListener = clickListener;
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				infoTxtView.setOnClickListener(sureClickListener);
				infoTxtView.performClick();
				// 消除取消监听器
				setOnCancelListener(null);
				cancel();
			}
		});
	}
}
