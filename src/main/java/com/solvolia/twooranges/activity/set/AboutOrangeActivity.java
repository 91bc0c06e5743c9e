/*
 * Shows a static information screen with a title and a back arrow that closes it; no data is
 * loaded and no other screen is started.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * @ClassName AboutOrangeActivity 
 * @Description 关于摘橙界面
 * 
 */
@SuppressLint("HandlerLeak")
public class AboutOrangeActivity extends Activity {

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_orange);
		// Injection runs after setContentView and before initView, which uses the injected
		// titleView and backView straight away.
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	/**
	 * @Title: initView
	 * @Description: 初始化界面信息
	 * @param 
	 * @return void
	 * @throws
	 */
	private void initView() {
		titleView.setText(R.string.about_orange);
		setViewClickListener();
	}

	/**
	 * @Title: setViewClickListener 
	 * @Description: 设置按键监听
	 * @param 
	 * @return void
	 * @throws
	 */
	private void setViewClickListener(){
		// Finishing returns to the screen that started this one, such as AboutActivity.
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutOrangeActivity.this.finish();
			}
		});
	}
}
