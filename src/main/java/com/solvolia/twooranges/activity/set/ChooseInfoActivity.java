/*
 * Collects who the user is (student, father or mother), a sex and a grade, sends them to the
 * server, then logs in again with the saved name and password and stores the returned member
 * before finishing with RESULT_OK. Three click listeners keep the picks in myType, mySex and
 * gradeNo, and the start button submits only once a grade has been chosen. Each network reply
 * becomes a handler message: success data goes to onDataReadyForProcessData, the other two codes
 * to toasts. The progress dialog opened in setPersonal stays up across the re-login and is closed
 * by the login success or an error path.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ChooseInfoActivity extends Activity{

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_student_layout)
	private LinearLayout studyLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_father_layout)
	private LinearLayout fatherLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_mother_layout)
	private LinearLayout motherLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_student_img)
	private ImageView studyImg;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_father_img)
	private ImageView fatherImg;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_who_mother_img)
	private ImageView motherImg;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_sex_boy_layout)
	private LinearLayout boyLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_sex_girl_layout)
	private LinearLayout girlLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_sex_boy_img)
	private ImageView boyImg;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_sex_girl_img)
	private ImageView girlImg;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_age_grade_layout)
	private RelativeLayout gradeLayout;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_age_grade_txt)
	private TextView gradeTxtView;
	@InjectViewFunction(idValue = R.id.chooseinfo_view_start_btn)
	private Button startBtn;
	/**
	 * Built lazily on the first call to showOrDismissPopWindowForGrade and reused afterwards.
	 */
	private PopupWindow popupWindowForGrade;
	/**
	 * -1 means no grade picked yet; the start button refuses to submit while it holds -1, and
	 * popupWindowClick sets it from the tapped item's tag.
	 */
	private int gradeNo = -1;
	/**
	 * These defaults are what setPersonal sends if the user never taps a who or sex option.
	 */
	private String myType = "child",mySex="男";
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that built the activity, so every reply from the callbacks below
			// is handled here in arrival order.
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// The message object's toString is shown as the toast text.
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			// Sent by both network callbacks' handleError.
			case 20002:
				onDataReadyForErrorMessage();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_choose_info);
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView(){
		titleView.setText(R.string.choose_info_title);
		setViewClickListener();
		// Passing false only builds the popup without showing it, so later calls with true just
		// toggle it.
		showOrDismissPopWindowForGrade(false);
	}
	/**
	 * 为view设置监听器 
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		studyLayout.setOnClickListener(whoClickListener);
		fatherLayout.setOnClickListener(whoClickListener);
		motherLayout.setOnClickListener(whoClickListener);
		boyLayout.setOnClickListener(sexClickListener);
		girlLayout.setOnClickListener(sexClickListener);
		gradeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForGrade(true);
			}
		});
		startBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A grade must be chosen first; the request also sends gradeNo, so -1 must never
				// reach setPersonal.
				if(gradeNo!=-1)
					setPersonal();
				else{
					MethodUtil.showToast(ChooseInfoActivity.this, getString(R.string.choose_info_choose_grade));
					// Opens the grade list so the user can pick straight away.
					showOrDismissPopWindowForGrade(true);
				}
			}
		});
	}
	
	/**
	 * 显示或关闭年级选择popupwindow
	 */
	private void showOrDismissPopWindowForGrade(boolean isShow){
		// Creation runs once; the thirteen item views are wired here because they live in the
		// popup's own inflated layout, not the activity's.
		if(popupWindowForGrade==null){
			View contentView = LayoutInflater.from(this).inflate(R.layout.popup_module_grade_list, null);
			// Width is the value from getLayoutWidth less 30dp; if that gives 1080 and
			// dip2px(this, 30) gives 90, the popup is 990 px wide and 205dp tall.
			int popWidth=MethodUtil.getLayoutWidth(this)-MethodUtil.dip2px(this, 30);
			popupWindowForGrade = new PopupWindow(contentView,popWidth,MethodUtil.dip2px(this, 205));
			// A background drawable plus focus lets outside touches and the back key close the
			// popup.
			popupWindowForGrade.setBackgroundDrawable(new BitmapDrawable());
			popupWindowForGrade.setFocusable(true);
			TextView grade0Txt = (TextView)contentView.findViewById(R.id.popup_grade_0_txt);
			TextView grade1Txt = (TextView)contentView.findViewById(R.id.popup_grade_1_txt);
			TextView grade2Txt = (TextView)contentView.findViewById(R.id.popup_grade_2_txt);
			TextView grade3Txt = (TextView)contentView.findViewById(R.id.popup_grade_3_txt);
			TextView grade4Txt = (TextView)contentView.findViewById(R.id.popup_grade_4_txt);
			TextView grade5Txt = (TextView)contentView.findViewById(R.id.popup_grade_5_txt);
			TextView grade6Txt = (TextView)contentView.findViewById(R.id.popup_grade_6_txt);
			TextView grade7Txt = (TextView)contentView.findViewById(R.id.popup_grade_7_txt);
			TextView grade8Txt = (TextView)contentView.findViewById(R.id.popup_grade_8_txt);
			TextView grade9Txt = (TextView)contentView.findViewById(R.id.popup_grade_9_txt);
			TextView grade10Txt = (TextView)contentView.findViewById(R.id.popup_grade_10_txt);
			TextView grade11Txt = (TextView)contentView.findViewById(R.id.popup_grade_11_txt);
			TextView grade12Txt = (TextView)contentView.findViewById(R.id.popup_grade_12_txt);
			// All items share one listener, which tells them apart by their tags rather than their
			// ids.
			grade0Txt.setOnClickListener(popupWindowClick);
			grade1Txt.setOnClickListener(popupWindowClick);
			grade2Txt.setOnClickListener(popupWindowClick);
			grade3Txt.setOnClickListener(popupWindowClick);
			grade4Txt.setOnClickListener(popupWindowClick);
			grade5Txt.setOnClickListener(popupWindowClick);
			grade6Txt.setOnClickListener(popupWindowClick);
			grade7Txt.setOnClickListener(popupWindowClick);
			grade8Txt.setOnClickListener(popupWindowClick);
			grade9Txt.setOnClickListener(popupWindowClick);
			grade10Txt.setOnClickListener(popupWindowClick);
			grade11Txt.setOnClickListener(popupWindowClick);
			grade12Txt.setOnClickListener(popupWindowClick);
		}
		if(isShow){
			// Acts as a toggle, showing the list below gradeLayout or closing it if already open.
			if(popupWindowForGrade.isShowing()){
				popupWindowForGrade.dismiss();
			}else{
				popupWindowForGrade.showAsDropDown(gradeLayout, 0, 0);
			}
		}
	}
	/**
	 * 监听设置我是谁的view点击
	 */
	private View.OnClickListener whoClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int id = v.getId();
			int defaultImg = R.drawable.persion_sex_bg;
			int selectImg = R.drawable.persion_sex_right;
			// Behaves like a radio group: only the tapped layout's image gets the selected
			// drawable, the others are reset.
			studyImg.setImageResource(id==R.id.chooseinfo_view_who_student_layout?selectImg:defaultImg);
			fatherImg.setImageResource(id==R.id.chooseinfo_view_who_father_layout?selectImg:defaultImg);
			motherImg.setImageResource(id==R.id.chooseinfo_view_who_mother_layout?selectImg:defaultImg);
			// The chosen value comes from the view's tag, so each who layout needs a tag set in
			// the layout file.
			myType=v.getTag().toString();
		}
	};
	/**
	 * 监听设置性别的view点击
	 */
	private View.OnClickListener sexClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int id = v.getId();
			int defaultImg = R.drawable.persion_sex_bg;
			int selectImg = R.drawable.persion_sex_right;
			boyImg.setImageResource(id==R.id.chooseinfo_view_sex_boy_layout?selectImg:defaultImg);
			// Same radio pattern as whoClickListener; mySex likewise comes from the tapped view's
			// tag.
			girlImg.setImageResource(id==R.id.chooseinfo_view_sex_girl_layout?selectImg:defaultImg);
			mySex=v.getTag().toString();
		}
	};
	/**
	 * 监听年级选择弹出框点击
	 */
	private View.OnClickListener popupWindowClick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int tagNo=-1;
			try{
				// A missing or non-numeric tag throws here, leaving tagNo at -1 so the click is
				// ignored.
				tagNo=Integer.parseInt(v.getTag().toString());
			}catch(Exception e){
				e.printStackTrace();
			}
			if(tagNo!=-1){
				TextView textView = (TextView)v;
				gradeNo=tagNo;
				// The popup is open when one of its items is clicked, so this call closes it.
				showOrDismissPopWindowForGrade(true);
				// Shows the item's own label rather than the number, e.g. tag 3 stores gradeNo 3
				// but displays the item text.
				gradeTxtView.setText(textView.getText());
			}
		}
	};
	/**
	 * 调用接口设置完善个人信息
	 */
	private void setPersonal(){
		// Not cancelled on success here; it stays visible until the follow-up login finishes or
		// fails.
		ProgressDialog.show(this, false, true);
		SetManager manager = new SetManager();
		// gradeNo is sent as its decimal string, e.g. 3 becomes "3".
		manager.setPersonal(myType, gradeNo + "", mySex, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// Passes the errno key with expected value "0" and type 0;
				// onDataReadyForProcessData treats resType 0 as this request's success.
				MethodUtil.SetMessageToSend(ChooseInfoActivity.this, "errno", "0", response, handler, 0,GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int statusCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	/**
	 * 用保存的用户名和密码重新登录
	 */
	private void login(){
		// Reads the name and password saved earlier; an empty string is the default passed for a
		// missing entry.
		String name= MethodUtil.getOrSaveDataToSQLLite(this, "pref_is_login_name","", "get", "","").toString();
		String pwd = MethodUtil.getOrSaveDataToSQLLite(this, "pref_is_login_pwd", "", "get", "","").toString();
		AuthManager manager = new AuthManager();
		manager.login(name, pwd, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					// Uses type 1 and the id key; resType 1 in onDataReadyForProcessData routes
					// the reply to onDataReadyForLoginSuccess.
					MethodUtil.SetMessageToSend(ChooseInfoActivity.this, "id", "", response, handler, 1,GET_RESPONSE_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void handleError(int statusCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	/**
	 * 分析服务器返回的数据
	 * @param obj
	 */
	private void onDataReadyForProcessData(final Object obj){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject)obj;
				// optInt returns 0 when resType is absent, which would take the personal-info
				// success path.
				int type=jsonObject.optInt("resType");
				switch(type){
				case 0:
					onDataReadyForSuccess();
					break;
				case 1:
					onDataReadyForLoginSuccess(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * 个人信息设置成功时
	 */
	private void onDataReadyForSuccess(){
		// login only starts an asynchronous request, so the success toast appears while the login
		// is still running.
		login();
		MethodUtil.showToast(this, this.getString(R.string.choose_info_success));
	}
	/**
	 * 登录成功时
	 * @param jsonObject
	 */
	private void onDataReadyForLoginSuccess(JSONObject jsonObject){
		ProgressDialog.cancel();
		((TwoOrangesApplication)getApplication()).setIsLogin(true);
		Member member = new Member(jsonObject);
		((TwoOrangesApplication)getApplication()).setMember(member);
		// Saves true when the member has no children, false otherwise.
		MethodUtil.getOrSaveDataToSQLLite(this, "pref_is_show_choose_info", member.childList.size()==0, "set", true,true);
		// Tells the calling activity the info was set and the session refreshed.
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * 服务器返回数据失败或发生错误时
	 * @param object
	 */
	private void onDataReadyForFailedMessage(final Object object){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes the dialog opened in setPersonal, whichever of the two requests failed.
				ProgressDialog.cancel();
				MethodUtil.showToast(ChooseInfoActivity.this, object.toString());
			}
		});
	}
	/**
	 * Handles transport errors from either request with a generic request_error toast.
	 */
	private void onDataReadyForErrorMessage(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(ChooseInfoActivity.this, ChooseInfoActivity.this.getResources().getString(R.string.request_error));
			}
		});
	}
}
