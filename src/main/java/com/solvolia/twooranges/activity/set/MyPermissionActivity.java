/*
 * Shows the "my permission" screen: it loads activity_mypermission, binds the annotated title and
 * back views, sets the title text, and closes itself when the back image is tapped.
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
 * 我的权限
 */
@SuppressLint("HandlerLeak")
public class MyPermissionActivity extends Activity{
	/**标题*/
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/**返回*/
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypermission);
		MethodUtil.autoInjectAllField(this);
		
		// initView reads titleView and backView, which are assigned nowhere in this class, so it
		// has to run after autoInjectAllField.
		initView();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		titleView.setText(R.string.my_permission_title);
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
	}
	
	 
}
