/*
 * Shows one expert's or scholar's profile with a list of their comments, and lets the user follow
 * them or pay to ask a question. The Expert passed in the intent fills the list header at once.
 * Each onResume then asks QuestionManager for fresh details, and that reply triggers the
 * comment-list request. Every network callback posts to the shared handler, which routes success
 * replies by resType (0 list, 1 follow, 2 details, 3 order) to UI-update methods. Asking either
 * opens the question screen directly for a free price, or goes through an order request and
 * BuyServiceActivity, whose OK result opens the question screen with the stored order id.
 */
package com.solvolia.twooranges.activity.expert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.pay.BuyServiceActivity;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.adapter.CommentQuestionAdapter;
import com.solvolia.twooranges.bean.Comment;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.RoundImageView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertDetailActivity extends Activity {
	/**
	 * Callbacks pass 10011 as the success code. handleMessage also treats 20001 as a failed
	 * request with a message in obj, and 20002 as a request error.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;//获取数据成功
	/**
	 * Request code for BuyServiceActivity; only an OK result under this code continues to the
	 * question screen.
	 */
	private static final int TO_PAY_SUCCESS_RESULT = 10012;//跳转到付费界面得到结果
	/**
	 * Read from extras; it only chooses which word, expert or scholar, goes into the payment
	 * screen title.
	 */
	private boolean isExpertOrScholar = true;//默认是专家
	private boolean isFromComment = false;//是否是评论过来的
	@InjectViewFunction(idValue=R.id.expert_detail_bom_ask_ta_btn)
	private Button askTABtn;//问他按钮
	@InjectViewFunction(idValue=R.id.top_back_img)
	private ImageView backView;//返回
	@InjectViewFunction(idValue=R.id.top_view_title_txt)
	private TextView titleView;//标题
	@InjectViewFunction(idValue=R.id.expert_detail_list)
	private ListView listView;//问题列表
	private CommentQuestionAdapter adapter;//适配器
	private List<Comment> commentList = new ArrayList<Comment>();//评价的集合
	/**
	 * Starts as the parcel from the intent and is replaced by a freshly parsed Expert each time
	 * details arrive, so listeners read the latest follow state and prices.
	 */
	private Expert expert;
	/**
	 * Set when an order reply arrives and read back in onActivityResult after payment, since the
	 * result intent is not read for an order id.
	 */
	private String order_id;//订单的id
	/**
	 * Created on the main thread, so messages posted from network callbacks are handled there;
	 * success messages carry a JSONObject whose resType picks the branch.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:// 服务器返回数据
				onDataReadyForProcessData(msg.obj);
				break;
			case 20001:// 请求失败
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:// 请求异常
				onDataReadyForErrorMessage();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Field injection must run before initView, which uses askTABtn, backView, titleView and
		// listView; initInstance must run before initView because initView reads expert.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_detail);
		//注解
		MethodUtil.autoInjectAllField(this);
		//初始化
		initInstance();
		initView();
	}
	private void initInstance() {
		// Without extras, expert stays null and initView fails at expert.name, so callers must
		// pass an "EXPERT" parcelable.
		Bundle  pageData = getIntent().getExtras();
		if(pageData != null){
			isFromComment = pageData.getBoolean("FROMCOMMENT", false);
			isExpertOrScholar = pageData.getBoolean("ISEXPERTORSCHOLAR", true);
			expert = (Expert) pageData.getParcelable("EXPERT");
		}
	}

	private void initView() {
		titleView.setText(expert.name);
		// Opened from a comment, the bottom bar holding the ask button is hidden and the load-more
		// view loses its layout margins.
		if(isFromComment){
			((LinearLayout)findViewById(R.id.expert_detail_bom_layout)).setVisibility(View.GONE);
			LoadMoreView loadMoreView = (LoadMoreView) findViewById(R.id.expert_detail_loadmoreview);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)loadMoreView.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
		}
		initListView();
		setViewClickListener();
	}
	private OnClickListener questionDetailClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must hold an index into commentList, not a ListView position; a missing or
			// non-numeric tag leaves -1 and the click is ignored.
			int position = -1;
			try {
				position = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (position > -1) {
				Comment comment = commentList.get(position);
				Intent intent = new Intent(ExpertDetailActivity.this, QuestionDetailActivity.class);
				intent.putExtra("ISFROMCOMMENTS", true);
				intent.putExtra("QUESTION_ID",
						comment.problem_id.replaceAll("\r", "").replaceAll("\n", ""));
				intent.putExtra("PROFESSOR_ID", expert.id);
				intent.putExtra("USER_ID", comment.user_id);
				// NO_HISTORY keeps the question screen off the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		}
	};
	/**初始化列表的头部和底部*/
	private void initListView() {
		// footer_layout wraps the inflated row, and both get ids so onDataReadyForGetData can find
		// them again through listView.findViewById; it stays GONE until the first comment list
		// arrives.
		LinearLayout footer_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.load_more_view, null);
		LinearLayout foot =(LinearLayout) LayoutInflater.from(this).inflate(R.layout.load_more_bom_view, null);
		ProgressBar mProgressBar=(ProgressBar)foot.findViewById(R.id.refbar);
		mProgressBar.setVisibility(View.GONE);
		TextView more=(TextView)foot.findViewById(R.id.refresh_bom_txt);
		more.setText(R.string.test_online_no);
		footer_layout.addView(foot);
		footer_layout.setId(R.id.question_detail_footer_view);
		footer_layout.setVisibility(View.GONE);
		foot.setId(R.id.question_detail_footer);
		//头布局
		View view = LayoutInflater.from(this).inflate(R.layout.view_expert_detail, null);
		// Header and footer are added before setAdapter, which older ListView versions require.
		listView.addHeaderView(view);
		listView.addFooterView(footer_layout);
		listView.setFooterDividersEnabled(false);
		//设置适配器
		adapter = new CommentQuestionAdapter(this, commentList, questionDetailClickListener);
		listView.setAdapter(adapter);
		//数据初始化
		RoundImageView m_head_view = (RoundImageView) view.findViewById(R.id.view_expert_detail_head_img);
		TextView m_name_txt = (TextView) view.findViewById(R.id.view_expert_detail_title);
		TextView m_rank_txt = (TextView) view.findViewById(R.id.view_expert_detail_recommoned);
		TextView m_title_txt = (TextView) view.findViewById(R.id.view_expert_detail_des);
		TextView m_old_price_txt = (TextView) view.findViewById(R.id.view_expert_detail_old_price);
		TextView m_new_price_txt = (TextView) view.findViewById(R.id.view_expert_detail_time);
		TextView m_info_txt = (TextView) view.findViewById(R.id.view_expert_detail_info_txt);
		TextView m_auth_info_txt = (TextView) view.findViewById(R.id.view_expert_detail_authentication);
		TextView m_fan_txt = (TextView) view.findViewById(R.id.view_expert_detail_add_follow);
		m_name_txt.setText(expert.name);
		m_rank_txt.setText(String.format(getResources().getString(R.string.test_online_recommended), expert.rank));
		m_title_txt.setVisibility(MethodUtil.isStringEmpty(expert.title) ? View.GONE : View.VISIBLE);
		m_title_txt.setText(expert.title);
		m_old_price_txt.setText(String.format(getResources().getString(R.string.test_online_old_price), expert.price));
		m_new_price_txt.setText(String.format(getResources().getString(R.string.test_online_time_yuan), expert.promotion_price));
		m_info_txt.setVisibility(MethodUtil.isStringEmpty(expert.desc) ? View.GONE : View.VISIBLE);
		m_info_txt.setText(expert.desc);
		// A non-empty auth_info decides text, background, style and click listener together; with
		// none, background resource 0 removes the background and clicks do nothing.
		m_auth_info_txt.setText(!MethodUtil.isStringEmpty(expert.auth_info) ? R.string.expert_detail_authentication : R.string.expert_detail_no_authentication);
		m_auth_info_txt.setBackgroundResource(!MethodUtil.isStringEmpty(expert.auth_info) ? R.drawable.test_online_orange_bg : 0);
		m_auth_info_txt.setTextAppearance(this, !MethodUtil.isStringEmpty(expert.auth_info) ? R.style.text_style_font14_pay_balance_orange : R.style.text_style_font14_login_forget_black);
		m_auth_info_txt.setOnClickListener(!MethodUtil.isStringEmpty(expert.auth_info) ? authOnClickListener : null);
		if (!MethodUtil.isStringEmpty(expert.avatar)) {
			((TwoOrangesApplication)getApplication()).getImageLoader().displayImage(expert.avatar, m_head_view, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		} else {
			m_head_view.setImageResource(R.drawable.default_headimg);
		}
		m_fan_txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a not-yet-followed expert triggers a request, so the argument is always
				// true here; once followed, clicks are ignored.
				if (expert.follow == 0) {
					addOrCancelFollow(expert.follow == 0);
				}
			}
		});
		// Opens the full comments screen; onDataReadyForGetData later resets this listener
		// depending on whether comments exist.
		footer_layout.setOnClickListener(detailClickListener);
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpertDetailActivity.this.finish();
			}
		});
		askTABtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or zero promotion_price asks directly with no order; otherwise the string
				// must parse as a number. For example, "50" for a member whose vip_deadline is not
				// "0" becomes 50*0.8 = 40.0, passed through MethodUtil.getTwoBigDecimal before
				// ordering.
				if (expert.promotion_price == null || Double.parseDouble(expert.promotion_price)==0) {
					toQuestionView(null);
				} else {
					TwoOrangesApplication app=((TwoOrangesApplication)ExpertDetailActivity.this.getApplication());
					Member member=app.getMember();
					String price= expert.promotion_price;
					if (!member.vip_deadline.equals("0")) {
						//vip用户
						price=String.valueOf(MethodUtil.getTwoBigDecimal(Double.parseDouble(price)*0.8));
					}
					get_orderId(price);
				}
			}
		});
	}
	/**获取评论列表*/
	private void getCommentsList() {
		QuestionManager manager = new QuestionManager();
		manager.get_CommentList(expert.id, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				// The 0 argument is the resType that onDataReadyForProcessData routes to
				// onDataReadyForGetData.
				MethodUtil.SetMessageToSend(ExpertDetailActivity.this, "item", "",
						jsonObject, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}
			
			@Override
			public void handleError(int code) {
				// All request errors share message 20002, which cancels any progress dialog and
				// shows a generic error toast.
				handler.sendEmptyMessage(20002);
			}
		}, ExpertDetailActivity.this, false);
	}
	/**获取专家的详情*/
	private void getCommentsDetail(boolean isShow) {
		QuestionManager manager = new QuestionManager();
		manager.get_ExpertOrScholarDetail(expert.id, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				MethodUtil.SetMessageToSend(ExpertDetailActivity.this, "id", "",
						jsonObject, handler, 2, GET_RESPONSE_DATA_SUCCESS);
			}
			
			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, ExpertDetailActivity.this, false);
	}
	private OnClickListener detailClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ExpertDetailActivity.this, ExpertCommentsActivity.class);
			intent.putExtra("EXPERTID", expert.id);
			startActivity(intent);
		}
	};
	private OnClickListener authOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ExpertDetailActivity.this, ExpertAuthInfoActivity.class);
			intent.putExtra("AUTH_INFO", expert.auth_info);
			startActivity(intent);
		}
	};
	/**关注*/
	private void addOrCancelFollow(final boolean isAddOrCancel) {
		// The dialog stays up through the follow reply, the detail refresh and the list refresh,
		// and is closed in onDataReadyForGetData or by a failure or error message.
		ProgressDialog.show(this, false, true);
		QuestionManager manager = new QuestionManager();
		manager.addOrCancelFollow(expert.id, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				try {
					// The flag rides in the reply itself because the handler only sees the
					// JSONObject; onDataReadyForFollow reads it back.
					jsonObject.put("ISADDORCANCEL", isAddOrCancel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Routed as resType 1, which onDataReadyForProcessData sends to
				// onDataReadyForFollow.
				MethodUtil.SetMessageToSend(ExpertDetailActivity.this, "errno", 0, jsonObject, handler,
						1, GET_RESPONSE_DATA_SUCCESS);
			}
			
			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, ExpertDetailActivity.this, false);
	}
	/**获取订单id  3*/
	private void get_orderId(final String amount) {
		ProgressDialog.show(this, false, true);
		SetManager setManager=new SetManager();
		setManager.vipOrPaySubmitOrder("expert", expert.id, null, amount, getString(R.string.account_balance_pay), 
				new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				//errno 100038 免费
				try {
					// AMOUNT carries the possibly discounted price into the reply so
					// onDataReadyForGetOrderId can forward it to the payment screen.
					jsonObject.put("AMOUNT", amount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// errno "100038" marks a free order. That reply skips SetMessageToSend and is
				// posted directly with resType 3 set by hand, reaching the same handler branch as
				// a normal order reply.
				if (jsonObject.optString("errno").equals("100038")) {
					try {
						jsonObject.put("resType", 3);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.obj = jsonObject;
					msg.what = GET_RESPONSE_DATA_SUCCESS;
					handler.sendMessage(msg);
				} else {
					MethodUtil.SetMessageToSend(ExpertDetailActivity.this, "code", 1, jsonObject,
							handler, 3, GET_RESPONSE_DATA_SUCCESS);
				}
			}
			
			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	/**-------------------------逻辑处理--------------------------*/
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// A missing resType reads as 0 via optInt and so goes to the list branch; values
				// outside 0 to 3 match no case and are dropped.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0://评论列表
					onDataReadyForGetData(jsonObject);
					break;
				case 1://添加或者取消关注
					onDataReadyForFollow(jsonObject);
					break;
				case 2://获取专家信息成功
					onDataReadyForGetDetail(jsonObject);
					break;
				case 3://获取订单id
					onDataReadyForGetOrderId(jsonObject);
					break;
				}
			}
		});
	}
	/**评论列表*/
	private void onDataReadyForGetData(final JSONObject jsonObject) {
		JSONArray jsonArray=jsonObject.optJSONArray("item");
		// Clearing first keeps the repeated loads from every onResume from duplicating comments;
		// array entries that are not objects are skipped.
		commentList.clear();
		if(jsonArray!=null&&jsonArray.length()>0){
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				if (o != null) {
					Comment comment = new Comment(o);
					commentList.add(comment);
				}
			}
		}
		// An empty list turns the footer into a plain "none" label with no click; otherwise it
		// reads "more" and opens ExpertCommentsActivity.
		boolean isSizeZer0 = commentList!=null&&commentList.size()==0;
		LinearLayout footView=(LinearLayout) listView.findViewById(R.id.question_detail_footer);
		LinearLayout footLayout=(LinearLayout) listView.findViewById(R.id.question_detail_footer_view);
		footLayout.setOnClickListener(isSizeZer0?null:detailClickListener);
		footLayout.setVisibility(View.VISIBLE);
		TextView textView=(TextView) footView.findViewById(R.id.refresh_bom_txt);
		textView.setText(isSizeZer0?R.string.test_online_no:R.string.test_online_more);
		adapter.notifyDataSetChanged();
		ProgressDialog.cancel();
	}
	/**获取专家的详情*/
	private void onDataReadyForGetDetail(JSONObject jsonObject) {
		// Replacing expert here means later clicks and toServiceView use the server's current
		// follow flag, prices and jsonStr.
		expert = new Expert(jsonObject);
		TextView fan_txt = (TextView) listView.findViewById(R.id.view_expert_detail_add_follow);
		TextView fan_num_txt = (TextView) listView.findViewById(R.id.view_expert_detail_fans);
		//初始化
		fan_txt.setText(expert.follow == 0 ? getString(R.string.test_online_add_follow) : getString(R.string.test_online_add_followed));
		fan_num_txt.setText(String.format(getResources().getString(R.string.expert_detail_fans), expert.fans_count));
		// The comment list is requested only after details arrive, so the two replies come in that
		// order.
		getCommentsList();
	}
	/**添加或者取消关注*/
	private void onDataReadyForFollow(JSONObject jsonObject) {
		// Calls from the follow button always pass true, so the success toast is the one shown.
		boolean isAddOrCancel = jsonObject.optBoolean("ISADDORCANCEL");
		MethodUtil.showToast(this,isAddOrCancel ? getString(R.string.test_online_add_follow_success) : getString(R.string.test_online_cancel_follow_failed));
		// Re-fetching details updates the follow label and fan count, then reloads the comments.
		getCommentsDetail(false);
	}
	/**获取订单id*/
	private void onDataReadyForGetOrderId(JSONObject jsonObject) {
		ProgressDialog.cancel();
		String order_id = jsonObject.optString("order_id");
		String amount = jsonObject.optString("AMOUNT");
		String code=jsonObject.optString("errno");
		// The field keeps the top-level order_id for onActivityResult, while in the free case the
		// local copy is replaced by data.id before the question screen opens.
		this.order_id=order_id;
		if (code.equals("100038")) {
			//免费
			JSONObject data=jsonObject.optJSONObject("data");
			if(data!=null){
				order_id=data.optString("id");
			}
			toQuestionView(order_id);
		} else {
			//去带支付了
			toServiceView(order_id, amount);
		}
	}
	/**跳转到付费的界面 */
	private void toServiceView(String orderId,String amount) {
		JSONObject jsonObject=null;
		try {
			// The expert's stored JSON is parsed into a new Expert and placed on the application
			// object, alongside the prices and order id sent as extras.
			jsonObject = new JSONObject(expert.jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TwoOrangesApplication)getApplication()).setExpert(new Expert(jsonObject));
		Intent intent = new Intent(this, BuyServiceActivity.class);
		intent.putExtra("TITLETXT", String.format(getString(R.string.buy_service_title_info_expert),getString(isExpertOrScholar?R.string.buy_service_expert:R.string.buy_service_scholar)));
		intent.putExtra("OLDPRICETXT", expert.price);
		intent.putExtra("PROFESSOR_ID", expert.id);
		intent.putExtra("NOWPRICETXT", amount);
		intent.putExtra("ORDER_ID", orderId);
		intent.putExtra("ISEXPERTORSCHOLAR", isExpertOrScholar);
		// Started for result so onActivityResult can continue to the question screen after
		// payment.
		startActivityForResult(intent, TO_PAY_SUCCESS_RESULT);
	}
	/**跳转到提问的界面*/
	private void toQuestionView(String order_id) {
		// order_id is null when the expert is free and no order was made.
		Intent intent=new Intent(this,WantQuestionActivity.class);
		intent.putExtra("PROFESSOR", expert);
		intent.putExtra("ORDER_ID", order_id);
		startActivity(intent);
	}
	/**请求失败，提示返回的信息*/
	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				String s = obj.toString();
				// An empty failure message shows no toast; the dialog is cancelled either way.
				if (s.length() > 0) {
					MethodUtil.showToast(ExpertDetailActivity.this, s);
				}
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(ExpertDetailActivity.this, getResources()
						.getString(R.string.request_error));
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return, such as back from payment or comments, so follow
		// state, fans and comments reload each time.
		getCommentsDetail(true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled payment, leaves the user on this
		// screen.
		if (requestCode == TO_PAY_SUCCESS_RESULT && resultCode == RESULT_OK) {
			toQuestionView(order_id);
		}
	}
}
