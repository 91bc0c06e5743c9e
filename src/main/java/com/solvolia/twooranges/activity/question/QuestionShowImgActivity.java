/*
 * Shows one image full screen from the URL passed as the "IMG_URL" extra, and closes when the
 * image or the area around it is tapped.
 */
package com.solvolia.twooranges.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

@SuppressLint("HandlerLeak")
public class QuestionShowImgActivity extends Activity {
	
	@InjectViewFunction(idValue = R.id.show_img_view)
	private ImageView showImg;
	@InjectViewFunction(idValue = R.id.show_img_lin)
	private LinearLayout imgLayout;
	
	private String img_url;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_img);
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
	}
	
	private void initInstance(){
		Bundle pageData = this.getIntent().getExtras();
		// Without extras img_url stays null.
		if(pageData != null){
			img_url = pageData.getString("IMG_URL");
		}
	}
	
	private void initView(){
		
		// With a null or empty URL nothing is loaded, but the tap-to-close listeners below are
		// still set.
		if(!MethodUtil.isStringEmpty(img_url)){
			TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
			application.getImageLoader().displayImage(img_url, showImg, MethodUtil.GetDisplayImageOptions(0));
		}
		
		showImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Taps on the surrounding layout are forwarded to the image's own listener, so both close
		// the screen the same way.
		imgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImg.performClick();
			}
		});
	}

}
