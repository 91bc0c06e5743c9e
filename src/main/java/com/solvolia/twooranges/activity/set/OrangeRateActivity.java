/*
 * Lets the user rate with ten orange images worth 10 points each and submit the score. tagList
 * holds one entry per image: its index when the orange is on, -1 when off. Each click flips one
 * entry, recounts, and writes the score into gradeSumView's tag as a string. The submit button
 * sends that tag through set_orange_rate. The reply comes back via handler, which closes the
 * progress dialog and either shows a confirm dialog or toasts an error.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.solvolia.twooranges.view.dialog.SureSimpleDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 橙果评分界面
 */
@SuppressLint("HandlerLeak")
public class OrangeRateActivity extends Activity{
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	
	/**标题*/
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/**返回*/
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	
	/**分数*/
	@InjectViewFunction(idValue = R.id.grade_view_num)
	private TextView gradeSumView;
	
	/**橙果图形1*/
	@InjectViewFunction(idValue = R.id.grade_view_img1)
	private ImageView grade_orange0_img;
	/**橙果图形2*/
	@InjectViewFunction(idValue = R.id.grade_view_img2)
	private ImageView grade_orange1_img;
	/**橙果图形3*/
	@InjectViewFunction(idValue = R.id.grade_view_img3)
	private ImageView grade_orange2_img;
	/**橙果图形4*/
	@InjectViewFunction(idValue = R.id.grade_view_img4)
	private ImageView grade_orange3_img;/**橙果图形5*/
	@InjectViewFunction(idValue = R.id.grade_view_img5)
	private ImageView grade_orange4_img;/**橙果图形6*/
	@InjectViewFunction(idValue = R.id.grade_view_img6)
	private ImageView grade_orange5_img;/**橙果图形7*/
	@InjectViewFunction(idValue = R.id.grade_view_img7)
	private ImageView grade_orange6_img;/**橙果图形8*/
	@InjectViewFunction(idValue = R.id.grade_view_img8)
	private ImageView grade_orange7_img;/**橙果图形9*/
	@InjectViewFunction(idValue = R.id.grade_view_img9)
	private ImageView grade_orange8_img;/**橙果图形10*/
	@InjectViewFunction(idValue = R.id.grade_view_img10)
	private ImageView grade_orange9_img;
	
	/**提交按钮*/
	@InjectViewFunction(idValue = R.id.grade_view_submit)
	private Button submitBtn;
	
	/**图片tag集合*/
	private ArrayList<Integer> tagList = new ArrayList<Integer>();

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orange_rate);
		MethodUtil.autoInjectAllField(this);
		
		initView();
	}
	
	/**初始化界面*/
	private void initView(){
		titleView.setText(R.string.orange_grade_title);
		setViewClickListener();
		// All ten start selected, so tagList holds 0 to 9 and the score tag starts at "100",
		// matching ten entries worth 10 each.
		for(int i=0;i<10;i++){
			tagList.add(i);
		}
		gradeSumView.setTag("100");
	}
	
	/**设置监听*/
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Every image shares one listener, which tells them apart only by the view's tag, so each
		// image's tag must be a number from 0 to 9.
		grade_orange0_img.setOnClickListener(imgOrangeClickListener);
		grade_orange1_img.setOnClickListener(imgOrangeClickListener);
		grade_orange2_img.setOnClickListener(imgOrangeClickListener);
		grade_orange3_img.setOnClickListener(imgOrangeClickListener);
		grade_orange4_img.setOnClickListener(imgOrangeClickListener);
		grade_orange5_img.setOnClickListener(imgOrangeClickListener);
		grade_orange6_img.setOnClickListener(imgOrangeClickListener);
		grade_orange7_img.setOnClickListener(imgOrangeClickListener);
		grade_orange8_img.setOnClickListener(imgOrangeClickListener);
		grade_orange9_img.setOnClickListener(imgOrangeClickListener);
		//提交评分
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The score sent is the tag, not the displayed text, so it is "100" even before
				// any image is clicked.
				set_orange_rate(gradeSumView.getTag().toString());
			}
		});
	}
	/**
	 * 提交评分 
	 * @param mark		分数
	 */
	private void set_orange_rate(String mark){
		ProgressDialog.show(OrangeRateActivity.this, false, true);
		new SetManager().set_orange_rate(mark, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				// onDataReadyForProcessData routes resType 0 to onDataReadyForGetData, and 0 is
				// the value passed here; "0" is given with the errno key.
				MethodUtil.SetMessageToSend(OrangeRateActivity.this, 
						"errno", "0",
						response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}
			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		},this,false);
	}
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Cancelling first closes the progress dialog for every message code, including codes
			// no case handles.
			ProgressDialog.cancel();
			switch (msg.what) {
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 处理后台数据
	 * @param obj
	 */
	private void onDataReadyForProcessData(final Object obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// optInt reads a missing resType as 0, so such a reply also counts as a successful
				// submit; other values do nothing.
				int type = jsonObject.optInt("resType");//分类
				switch (type) {
				case 0:
					onDataReadyForGetData();
					break;
				}
				
			}
		});
	}
	/**数据提交*/
	private void onDataReadyForGetData(){
		// On success the screen stays open behind this dialog, and finish runs when its sure
		// button is tapped.
		SureSimpleDialog sureSimpleDialog = new SureSimpleDialog(this, 
				getString(R.string.orange_grade_submit_success), getString(R.string.orange_grade_submit_sure), null);
		sureSimpleDialog.show();
		sureSimpleDialog.setSureButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ProgressDialog.cancel();
	}
	
	/**数据加载失败*/
	private void onDataReadyForFailedMessage(final Object obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				String s = obj.toString();
				// An empty message skips the toast, so only the progress dialog is closed.
				if (s.length() > 0) {
					MethodUtil.showToast(OrangeRateActivity.this, s);
				}
			}
		});
	}
	
	/**数据加载失败*/
	private void onDataReadyForErrorMessage(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(OrangeRateActivity.this, OrangeRateActivity.this.getResources().getString(R.string.request_error));
			}
		});
	}
	
	
	/** 点击图片监听 */
	private View.OnClickListener imgOrangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Worked example: with all on, tapping tag 3 finds tagList[3] equal to 3, shows the
			// empty icon and stores -1, leaving a score of 90. Tapping it again finds -1, not 3,
			// restores the orange icon and stores 3, bringing the score back to 100.
			int tag = Integer.parseInt(v.getTag().toString());
			((ImageView)v).setImageResource(tag==tagList.get(tag) ? R.drawable.rate_not_orange_icon : R.drawable.rate_orange_icon );
			tagList.set(tag, tag==tagList.get(tag) ? -1 : tag);
			// The score is recounted from all ten entries each time rather than adjusted, so it is
			// always 10 times the number of lit oranges, from 0 to 100.
			int c  = 0;
			for(int i=0;i<10;i++){
				int z = tagList.get(i);
				if(z != -1){
					c += 10;
				}
			}
			// The tag keeps the bare number for submission, while the text is the formatted
			// orange_grade_fen string.
			gradeSumView.setTag(String.valueOf(c));
			gradeSumView.setText(String.format(getString(R.string.orange_grade_fen), String.valueOf(c)));
		}
	};
	
}
