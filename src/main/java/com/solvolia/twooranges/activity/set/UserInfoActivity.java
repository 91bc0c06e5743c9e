/*
 * Shows the signed-in member's profile: avatar, level, gold balance, role, a masked mobile number
 * and up to two children, and opens related screens from tappable rows. Each onResume first fills
 * the views from the member cached on the application object, then logs in again with stored
 * credentials. The login reply reaches the handler, which replaces the cached member but redraws
 * only the gold count. Fields tagged with InjectViewFunction are bound by
 * MethodUtil.autoInjectAllField, so they are null until onCreate has called it.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Child;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UserInfoActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.userinfo_head_img)
	private ImageView headImgView;
	@InjectViewFunction(idValue = R.id.userinfo_level_txt)
	private TextView vipTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_my_orange_txt)
	private TextView myOrangesTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_my_orange_dui_txt)
	private TextView duiTxtView;

	@InjectViewFunction(idValue = R.id.userinfo_head_name)
	private TextView nickNameView;
	@InjectViewFunction(idValue = R.id.userinfo_head_phone)
	private TextView phoneTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_identity_txt)
	private TextView identityTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_children_txt)
	private TextView childNumTxtView;

	@InjectViewFunction(idValue = R.id.userinfo_children_layout1)
	private LinearLayout child1Layout;
	@InjectViewFunction(idValue = R.id.userinfo_children_name1)
	private TextView c1NameTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_children_grade1)
	private TextView c1GradeTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_children_sex1)
	private TextView c1SexTxtView;

	@InjectViewFunction(idValue = R.id.userinfo_children_layout2)
	private LinearLayout child2Layout;
	@InjectViewFunction(idValue = R.id.userinfo_children_name2)
	private TextView c2NameTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_children_grade2)
	private TextView c2GradeTxtView;
	@InjectViewFunction(idValue = R.id.userinfo_children_sex2)
	private TextView c2SexTxtView;

	@InjectViewFunction(idValue = R.id.userinfo_head_modify_layout)
	private RelativeLayout modifyLayout;
	@InjectViewFunction(idValue = R.id.userinfo_level_permission_layout)
	private RelativeLayout permissionLayout;
	@InjectViewFunction(idValue = R.id.userinfo_buy_orange_layout)
	private RelativeLayout buyLayout;
	@InjectViewFunction(idValue = R.id.userinfo_orange_store_layout)
	private RelativeLayout storeLayout;

	private static final int SUBMIT_FEEDBACK_SUCCESS = 10011;
	private static final int ON_DATA_READY_LOGIN_SUCCESS = 10012;
	/**
	 * Routes results from network callbacks: 20001 carries a server message in msg.obj, 20002
	 * shows the generic request error, and ON_DATA_READY_LOGIN_SUCCESS carries the login JSON;
	 * other codes are ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// error message reported by the server
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			// request failed
			case 20002:
				MethodUtil.showToast(
						UserInfoActivity.this,
						UserInfoActivity.this.getResources().getString(
								R.string.request_error));
				break;
			case ON_DATA_READY_LOGIN_SUCCESS:
				onDataReadyForLoginSuccess(msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		// Must run after setContentView, since the annotated views are looked up in the inflated
		// layout, and before initView, which uses them.
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	private void initView() {
		titleView.setText(R.string.userinfo_title);
		setViewClickListener();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoActivity.this.finish();
			}
		});
		// One shared listener serves these five views and tells them apart by view id.
		duiTxtView.setOnClickListener(viewClickListener);
		modifyLayout.setOnClickListener(viewClickListener);
		permissionLayout.setOnClickListener(viewClickListener);
		buyLayout.setOnClickListener(viewClickListener);
		storeLayout.setOnClickListener(viewClickListener);
	}

	/**
	 * Maps the tapped view's id to the screen to open; an id with no case leaves intent null, so
	 * nothing starts.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = null;
			switch (id) {
			case R.id.userinfo_my_orange_dui_txt:
				intent = new Intent(UserInfoActivity.this, OrangeExchangeActivity.class);
				break;
			case R.id.userinfo_head_modify_layout:
				intent = new Intent(UserInfoActivity.this, InfoEditActivity.class);
				break;
			case R.id.userinfo_level_permission_layout:
				intent = new Intent(UserInfoActivity.this, MyPermissionActivity.class);
				break;
			case R.id.userinfo_buy_orange_layout:
				intent = new Intent(UserInfoActivity.this, MyTaskActivity.class);
				break;
			case R.id.userinfo_orange_store_layout:
				intent = new Intent(UserInfoActivity.this, OrangeStoreActivity.class);
				// The store screen gets the address it should load under the "url" extra.
				intent.putExtra("url", "http://api.service.example/v1/duiba/login");
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * Fills every profile view from the application's cached Member; if no member is cached yet,
	 * the views keep whatever they showed before.
	 */
	private void setDataToShow() {
		TwoOrangesApplication mApp = (TwoOrangesApplication) getApplication();
		Member mMember = mApp.getMember();
		if (mMember != null) {
			mApp.getImageLoader().displayImage(mMember.avatar, headImgView,
					MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			vipTxtView.setText(String.format(getString(R.string.set_level),
					mMember.level));
			nickNameView.setText(mMember.nickname);
			myOrangesTxtView.setText(mMember.gold);
			// A role that matches none of the checked values leaves roleGuy null, so the identity
			// view is cleared.
			String roleGuy = null;
			if (MethodUtil.isStringEmpty(mMember.role))
				roleGuy = getString(R.string.userinfo_no_identity);
			else if (mMember.role.trim().equals("child"))
				roleGuy = getString(R.string.userinfo_child);
			else if (mMember.role.trim().equals("father"))
				roleGuy = getString(R.string.userinfo_father);
			else if (mMember.role.trim().equals("mather"))
				roleGuy = getString(R.string.userinfo_mother);
			identityTxtView.setText(roleGuy);
			String phoneNum = mMember.mobile;
			// Numbers of five characters or fewer are shown unmasked. Example: "12345678901" has
			// 11 characters, so subLen is 6 and the result is "123******01".
			if (phoneNum.length() > 5) {
				// keep the first three and last two digits, mask the rest
				String s1 = "";
				int subLen = phoneNum.length() - 5;
				for (int i = 0; i < subLen; i++)
					s1 = s1 + "*";
				phoneNum = phoneNum.substring(0, 3)
						+ s1
						+ phoneNum.substring(phoneNum.length() - 2,
								phoneNum.length());
			}
			phoneTxtView.setText(phoneNum);
			// At most two children are shown because the layout has only two child rows; a list of
			// three still reads as two.
			int childNum = mMember.childList.size();
			if (childNum > 2)
				childNum = 2;
			// With no children the text shows the no-children string rather than a count of zero.
			childNumTxtView.setText(childNum > 0 ? String.format(
					getString(R.string.userinfo_children_num), childNum) : getString(R.string.userinfo_children_no));
			if (childNum > 0) {
				child1Layout.setVisibility(View.VISIBLE);
				child2Layout.setVisibility(childNum == 2 ? View.VISIBLE
						: View.GONE);
				// CHILD INFO 1
				Child c1 = mMember.childList.get(0);
				c1NameTxtView.setText(MethodUtil.isStringEmpty(c1.nickname) ? getString(R.string.userinfo_nickname_no)
						: c1.nickname);
				c1GradeTxtView.setText(MethodUtil.getGradeStringOfTag(this, c1.grade));
				// Sex "0" shows male; any other value shows female.
				c1SexTxtView.setText(c1.sex.equals("0") ? getString(R.string.userinfo_male)
						: getString(R.string.userinfo_female));
				// CHILD INFO 2
				if (childNum > 1) {
					Child c2 = mMember.childList.get(1);
					c2NameTxtView
							.setText(MethodUtil
									.isStringEmpty(c2.nickname) ? getString(R.string.userinfo_nickname_no)
									: c2.nickname);
					c2GradeTxtView.setText(MethodUtil.getGradeStringOfTag(this,
							c2.grade));
					c2SexTxtView.setText(c2.sex.equals("0") ? getString(R.string.userinfo_male)
							: getString(R.string.userinfo_female));
				}
			} else {
				child1Layout.setVisibility(View.GONE);
				child2Layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the saved login name and password and signs in again, so the member data and gold
	 * balance are refreshed each time the screen resumes.
	 */
	private void login() {
		String keName = MethodUtil.getOrSaveDataToSQLLite(this,
				"pref_is_login_name", "", "get", "", "").toString();
		String keyPwd = MethodUtil.getOrSaveDataToSQLLite(this,
				"pref_is_login_pwd", "", "get", "", "").toString();
		new AuthManager().login(keName, keyPwd, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject jsonObject) {
				MethodUtil.SetMessageToSend(UserInfoActivity.this, "id", "",
						jsonObject, handler, 0,
						ON_DATA_READY_LOGIN_SUCCESS);
			}

			@Override
			public void handleError(int code) {
				// A failed login only dismisses the progress dialog; the screen keeps the cached
				// data already shown.
				ProgressDialog.cancel();

			}
		}, this, false);
	}

	/**
	 * Replaces the application-wide member with the one parsed from the login reply, so other
	 * screens see the new data, but here only the gold count is redrawn; other fields update on
	 * the next onResume.
	 */
	private void onDataReadyForLoginSuccess(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject json = (JSONObject) obj;
				Member mem = new Member(json);
				((TwoOrangesApplication) getApplication()).setMember(mem);
				myOrangesTxtView.setText(mem.gold);
			}
		});
	};

	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				MethodUtil.showToast(UserInfoActivity.this, obj.toString());
			}
		});
	}

	/**
	 * Showing cached data before calling login fills the screen at once, and the gold figure is
	 * corrected when the login reply arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setDataToShow();
		login();
	}
}
