/*
 * Shows the "my task" screen with four task rows. After the layout is loaded and the annotated
 * views are bound, initView sets the title and wires the listeners. In this class only the back
 * image and the complete-profile row get click handlers. The back image closes the screen, and the
 * profile row opens InfoEditActivity.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 我的任务
 */
@SuppressLint("HandlerLeak")
public class MyTaskActivity extends Activity{
	/**标题*/
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/**返回*/
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	/**完善资料*/
	@InjectViewFunction(idValue = R.id.my_task_perfect_data_layout)
	private RelativeLayout perfectInfoLayout;
	/**评价提问者*/
	@InjectViewFunction(idValue = R.id.my_task_ask_evaluate_layout)
	private RelativeLayout askEvaluateLayout;
	/**在线提问*/
	@InjectViewFunction(idValue = R.id.my_task_online_ask_layout)
	private RelativeLayout onlineAskLayout;
	/**爆料有奖*/
	@InjectViewFunction(idValue = R.id.my_task_share_information_layout)
	private RelativeLayout shareInforLayout;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytask);
		MethodUtil.autoInjectAllField(this);
		
		// initView dereferences the injected fields, so it must come after autoInjectAllField.
		initView();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		titleView.setText(R.string.my_task_title);
		setViewClickListener();
	}
	
	/**
	 * 设置视图监听
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		perfectInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyTaskActivity.this,InfoEditActivity.class);
				startActivity(intent);
				// Finishing after startActivity drops this screen from the back stack, so leaving
				// the profile editor returns to whatever was below it rather than here.
				finish();
			}
		});
	}
	
	 
}
