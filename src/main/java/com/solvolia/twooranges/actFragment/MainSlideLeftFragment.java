/*
 * Drives a side menu that switches between a logged-out prompt and a logged-in header showing the
 * member's name, money, level, VIP state and avatar, and opens a separate activity for each menu
 * row. onActivityCreated binds every view field and click listener, and onResume, which runs
 * later, redraws from the application's login flag and Member, so the fields must be bound first.
 * setLoginToShow may start an auto-login from stored credentials. The server reply goes to
 * handler, which on success marks the application logged in, stores the Member, redraws, and then
 * runs the caller's doLoginToShowMsg callback.
 */
package com.solvolia.twooranges.actFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.pay.AccountBalanceActivity;
import com.solvolia.twooranges.activity.pay.OpenVipActivity;
import com.solvolia.twooranges.activity.question.QuestionHistoryActivity;
import com.solvolia.twooranges.activity.set.AboutActivity;
import com.solvolia.twooranges.activity.set.FeedBackActivity;
import com.solvolia.twooranges.activity.set.MyFollowsActivity;
import com.solvolia.twooranges.activity.set.SetAndHelpActivity;
import com.solvolia.twooranges.activity.set.UserInfoActivity;
import com.solvolia.twooranges.activity.test.TestHistoryActivity;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

import org.json.JSONObject;

public class MainSlideLeftFragment extends Fragment{
	
	private LinearLayout noLoginLayout;
	private LinearLayout loginedLayout;
	private TextView vipTxtView;
	private ImageView vipImgView;
	private ImageView iconImgView;
	private RelativeLayout userinfoLayout;
	private RelativeLayout openLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout followLayout;
	private RelativeLayout setHelpLayout;
	private RelativeLayout feedBackLayout;
	private RelativeLayout aboutLayout;
	private Button questionHistoryBtn;
	private Button testHistoryBtn;
	/**
	 * Message code that handler routes to onDataReadyForLogin; failures arrive on the same handler
	 * as code 20002 instead.
	 */
	private final int GET_LOGIN_RESPONSE_SUCCESS = 10011;
	/**
	 * Callback from the most recent login reply. It is stored only once a reply arrives, so a
	 * later login replaces it, and it runs after the redraw in onDataReadyForLogin.
	 */
	private doLoginToShowMsg interfaceShowMsg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_left_set, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
		
	}
	
	private void initView(){
		View view = getView();
		
		noLoginLayout = (LinearLayout)view.findViewById(R.id.fragment_set_right_nologin_layout);
		loginedLayout = (LinearLayout)view.findViewById(R.id.fragment_set_right_logined_layout);
		vipTxtView = (TextView)view.findViewById(R.id.fragment_set_head_level);
		vipImgView = (ImageView)view.findViewById(R.id.fragment_set_head_vip_img);
		iconImgView = (ImageView)view.findViewById(R.id.set_view_about_circle_icon);
		userinfoLayout = (RelativeLayout)view.findViewById(R.id.fragment_set_right_logined_head_layout);
		openLayout = (RelativeLayout)view.findViewById(R.id.set_view_openvip_lin_layout);
		accountLayout = (RelativeLayout)view.findViewById(R.id.set_view_accountbalance_lin_layout);
		followLayout = (RelativeLayout)view.findViewById(R.id.set_view_myfollow_lin_layout);
		setHelpLayout = (RelativeLayout)view.findViewById(R.id.set_view_sethelp_lin_layout);
		feedBackLayout = (RelativeLayout)view.findViewById(R.id.set_view_feedback_lin_layout);
		aboutLayout = (RelativeLayout)view.findViewById(R.id.set_view_about_lin_layout);
		questionHistoryBtn = (Button)view.findViewById(R.id.welcome_question_tomainpage);
		testHistoryBtn = (Button)view.findViewById(R.id.welcome_question_toquestionpage);
		
		
		// Listeners are attached only after every field above is bound, since each listener
		// registers on one of them.
		this.setViewClickListener();
	}
	
	private void setViewByIsLogin(){
		// Login state and Member live on the application object, shared with the rest of the app,
		// rather than in this fragment.
		TwoOrangesApplication application  = (TwoOrangesApplication)getActivity().getApplication();
		// Exactly one of the two layouts is visible at a time, since both are chosen by the same
		// getIsLogin flag.
		noLoginLayout.setVisibility(application.getIsLogin()?View.GONE:View.VISIBLE);
	    loginedLayout.setVisibility(application.getIsLogin()?View.VISIBLE:View.GONE);
		
	    TextView nameTextView = (TextView)getView().findViewById(R.id.fragment_set_head_name);
	    TextView moneyTextView = (TextView)getView().findViewById(R.id.fragment_set_head_money);
	    ImageView headImgView = (ImageView)getView().findViewById(R.id.fragment_set_head_img);
	    Member member = application.getMember();
	    // With no Member, the name, money, level and avatar views keep whatever they last showed.
	    if(member != null){
	    	nameTextView.setText(member.nickname);
		    moneyTextView.setText(String.format(getString(R.string.set_orange_money), member.money));
		    vipTxtView.setText(String.format(getString(R.string.set_level), member.level));
		    // A vip_deadline of "0" hides the VIP badge and shows the open-VIP row; any other
		    // value shows the badge and hides the row.
		    vipImgView.setVisibility(member.vip_deadline.equals("0") ? View.GONE : View.VISIBLE);
		    openLayout.setVisibility(member.vip_deadline.equals("0") ? View.VISIBLE : View.GONE);
		    if(!MethodUtil.isStringEmpty(member.avatar)){
		    	boolean isLoader = true;
		    	// The view's tag holds the last avatar URL loaded into it, so repeated onResume
		    	// redraws skip the reload when the URL is unchanged; a tag equal to member.avatar
		    	// sets isLoader to false.
		    	if(headImgView.getTag() != null){
		    		String tag = headImgView.getTag().toString();
					 if(tag.equals(member.avatar)){
						isLoader = false; 
					 }
				}
		    	if(isLoader)
		    		application.getImageLoader().displayImage(member.avatar, headImgView, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		    	headImgView.setTag(member.avatar);
		    }else{
		    	headImgView.setImageResource(R.drawable.default_headimg);
		    }
	    }
	    // The small icon appears only while the application reports an update.
	    iconImgView.setVisibility(application.getIsUpdate()?View.VISIBLE:View.GONE);
	}

	private void setViewClickListener(){
		noLoginLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
			}
		});
		userinfoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),UserInfoActivity.class);
				startActivity(intent);
			}
		});
		openLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),OpenVipActivity.class);
				intent.putExtra("OPENVIPORUP",true);
				startActivity(intent);
			}
		});
		accountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),AccountBalanceActivity.class);
				startActivity(intent);
			}
		});
		setHelpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),SetAndHelpActivity.class);
				startActivity(intent);
			}
		});
		feedBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),FeedBackActivity.class);
				startActivity(intent);
			}
		});
		questionHistoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),QuestionHistoryActivity.class);
				startActivity(intent);
			}
		});
		testHistoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),TestHistoryActivity.class);
				startActivity(intent);
			}
		});
		followLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MyFollowsActivity.class);
				startActivity(intent);
			}
		});
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),AboutActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Public entry for auto-login, and it needs an attached activity. It does nothing unless the
	 * stored pref_is_autologin flag is true. Otherwise it reads the stored name and password, each
	 * defaulting to an empty string, and logs in with them; showMsg runs only if that login
	 * succeeds.
	 */
	public void setLoginToShow(doLoginToShowMsg showMsg){
		boolean isAutoLogin = (Boolean) MethodUtil.getOrSaveDataToSQLLite(getActivity(), "pref_is_autologin", "", "get", false, false);
		if(isAutoLogin){
		   String name = MethodUtil.getOrSaveDataToSQLLite(getActivity(), "pref_is_login_name", "", "get", "", "").toString();
		   String pwd = MethodUtil.getOrSaveDataToSQLLite(getActivity(), "pref_is_login_pwd", "", "get", "", "").toString();
	       this.login(name,pwd,showMsg);
	    }
	}
	
	private void login(final String name,final String pwd,final doLoginToShowMsg showMsg){
		new AuthManager().login(name, pwd, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					// Name and password ride along in the response, so they reach the handler
					// together with the server's data.
					response.put("LOGIN_NAME", name);
					response.put("LOGIN_PWD", pwd);
					interfaceShowMsg = showMsg;
					// Passes the augmented response, handler and GET_LOGIN_RESPONSE_SUCCESS to
					// MethodUtil.SetMessageToSend; the handler's switch sends that code on to
					// onDataReadyForLogin.
					MethodUtil.SetMessageToSend(getActivity(), "id", "", response, handler, 0, GET_LOGIN_RESPONSE_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void handleError(int errorCode) {
				// Any failed request is reported as code 20002, which the handler turns into the
				// request_error toast; showMsg is not run on this path.
				handler.sendEmptyMessage(20002);
			}
		},getActivity(),false);
	}
	
	/**
	 * On the UI thread this sets the login flag and re-saves the auto-login flag as true, so later
	 * setLoginToShow calls retry. It then builds the Member from the JSON, stores it on the
	 * application, and redraws.
	 */
	private void onDataReadyForLogin(final Object response) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TwoOrangesApplication)getActivity().getApplication()).setIsLogin(true);
				MethodUtil.getOrSaveDataToSQLLite(getActivity(), "pref_is_autologin", true, "set", false, false);
				JSONObject json = (JSONObject) response;
				Member mem = new Member(json);
				((TwoOrangesApplication)getActivity().getApplication()).setMember(mem);
				// pref_is_show_choose_info is saved as true exactly when the member's childList is
				// empty.
				MethodUtil.getOrSaveDataToSQLLite(getActivity(), "pref_is_show_choose_info", mem.childList.size() == 0, "set", true, true);
				//更新完所有东西之后，重新赋值
				setViewByIsLogin();
				if(interfaceShowMsg != null)
					interfaceShowMsg.showMsgFunction();
			}
		});
	};
	
	private void onDataReadyForErrorMessage(final Object message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(getActivity(), message.toString());
			}
		});
	}
	
	/**
	 * Every server reply funnels through here, so view updates happen on the thread whose Looper
	 * was current when the fragment built this handler.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case GET_LOGIN_RESPONSE_SUCCESS:
				onDataReadyForLogin(msg.obj);
				break;
			// Code 20001 carries its own text in msg.obj, which is toasted as is.
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage(getString(R.string.request_error));
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * Callback supplied to setLoginToShow; showMsgFunction is called once per successful login,
	 * after the views are redrawn.
	 */
	public interface doLoginToShowMsg{
		public void showMsgFunction();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every resume, so a login or profile change made in a launched activity shows
		// on return.
		this.setViewByIsLogin();
	}
}
