/*
 * Shows a share panel from share_plate_view with three share images and a cancel text, and all
 * four send their clicks to one listener given in the constructor. The views are looked up in
 * onCreate, and only after that are the listeners attached.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.CLog;

public class InformationShareDialog extends Dialog {
	private ImageView qqImageView;//qq分享
	private ImageView quanImageView;//朋友圈分享
	private ImageView weiboImageView;//微博分享
	private TextView cancelTextView;//取消 
	/**
	 * Receives clicks from all four views, including cancel, so it has to check which view was
	 * clicked and close the dialog itself; nothing in this class closes it.
	 */
	private View.OnClickListener listener;
	private Context context;
	
	public InformationShareDialog(Context context, View.OnClickListener listener) {
		super(context, R.style.Theme_CustomDialog5);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_plate_view);
		initView();
		setAllClickListener();
	}

	private void initView() {
		qqImageView = (ImageView) findViewById(R.id.share_imageView_qq_img);
		quanImageView = (ImageView) findViewById(R.id.share_imageView_quan_img);
		weiboImageView = (ImageView) findViewById(R.id.share_imageView_weibo_img);
		cancelTextView = (TextView) findViewById(R.id.share_view_cancel);
	}

	// 为所有的对象添加监听
	public void setAllClickListener() {
		// This is called from onCreate right after initView, which fills the fields it uses.
		CLog.error(context,"qqIamgeView          ----------"+qqImageView);
		qqImageView.setOnClickListener(listener);
		quanImageView.setOnClickListener(listener);
		weiboImageView.setOnClickListener(listener);
		cancelTextView.setOnClickListener(listener);
	}
	
	    
}
