/*
 * Shows an expert's certification text, read from the launching intent's "AUTH_INFO" extra, under
 * a fixed title, with a back image that closes the screen. onCreate inflates the layout, has
 * MethodUtil fill the annotated view fields, reads the extra and then binds the views.
 */
package com.solvolia.twooranges.activity.expert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

public class ExpertAuthInfoActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.expert_auth_info_txt)
	private TextView authInfoTxtView;

	private String auth_info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_auth_info);
		// Must run after setContentView, because the annotated ids refer to views in that layout,
		// and initView uses these fields straight after.
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
	}

	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			// With no extras bundle, auth_info stays null and is passed to setText as is.
			auth_info = pageData.getString("AUTH_INFO");
		}
	}

	private void initView() {
		titleView.setText("专家认证");
		authInfoTxtView.setText(auth_info);
		setViewClickListener();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
