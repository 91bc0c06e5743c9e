/*
 * Shows one test's description and prices and starts it, placing an order first when it is not
 * free. The Test arrives as the TAGTEST parcelable, and every view and click handler relies on it.
 * For a paid test, the button submits an order through SetManager at the promotion price, reduced
 * for VIP members. The callback adds AMOUNT, and the handler passes the response to
 * onDataReadyForGetOrderId. That method either goes straight to the questionnaire or opens
 * BuyServiceActivity. onActivityResult continues to the questionnaire after a successful payment
 * and closes this screen once the questionnaire returns.
 */
package com.solvolia.twooranges.activity.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.pay.BuyServiceActivity;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.bean.Test;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

/**
 * 描述：健康测试介绍界面
 * 
 */
@SuppressLint("HandlerLeak")
public class TestInfoActivity extends Activity {

	/** 由健康测试介绍界面跳转到健康测试详细界面的请求码 */
	private final int JUMP_TO_DETAIL_RESULT_OK = 10010;
	/** 获取支付结果 */
	private final static int TO_PAY_SUCCESS_RESULT = 10011;
	/** 网络请求成功后的Type */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10012;
	/** 背景返回图标 */
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	/** 标题 */
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/** 测试的标题 */
	@InjectViewFunction(idValue = R.id.test_info_view_title)
	private TextView testTitleView;
	/** 测试的说明 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_des)
	private TextView testBriefView;
	/** 测试的原价 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_old_price)
	private TextView testOldPriceView;
	/** 测试的现价 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_now)
	private TextView testNowPriceView;
	/** 测试关注程度和人数 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_follow)
	private TextView testFollowDegreesView;
	/** 推荐程度和人数 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_recommoned)
	private TextView testRecommendView;
	/** 测试的描述 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_info_txt)
	private TextView testDescView;
	/** 开始测试按钮 */
	@InjectViewFunction(idValue = R.id.test_info_view_online_submit_btn)
	private Button startTestBtn;

	/** 订单Id **/
	private String order_id;
	/** 测试对象 */
	private Test test;

	/** 网络请求用到的handler */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// GET_RESPONSE_DATA_SUCCESS arrives either from the 100038 branch of get_orderId or
			// through MethodUtil.SetMessageToSend; 20002 comes from handleError.
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// 网络请求失败
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			// 网络请求出错
			case 20002:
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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_info);

		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();

	}

	/**
	 * 描述：初始化传入的值
	 */
	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			// test stays null when no extras were passed, and initView reads its fields with no
			// check.
			test = pageData.getParcelable("TAGTEST");
		}// end if

	}// end initInstance()

	/**
	 * 描述：初始化View
	 */
	private void initView() {
		// 设置标题
		titleView.setText(test.title);
		testTitleView.setText(test.title);
		// The title is made bold through its paint rather than through the layout.
		TextPaint tp = testTitleView.getPaint();
		tp.setFakeBoldText(true);
		testBriefView.setText(test.breif);
		// 设置原价
		testOldPriceView.setText(String.format(
				getResources().getString(R.string.test_online_old_price),
				test.price));
		// 设置现价
		testNowPriceView.setText(String.format(
				getResources().getString(R.string.test_online_time_yuan),
				test.promotion_price));

		// 设置关注程度
		testFollowDegreesView.setText(String.format(getResources().getString(
				R.string.test_info_attention_rate), test.fans_count));
		// 设置推荐程度和人数
		testRecommendView.setText(String.format(getResources().getString(
				R.string.test_online_recommended), test.rank));

		// 设置描述
		testDescView.setText(Html.fromHtml(test.desc));

		// 设置其余视图点击事件
		setViewClickListener();

	}// end initView()

	/**
	 * 描述:设置其余视图点击事件
	 */
	private void setViewClickListener() {
		// 返回
		backView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 开始测试
		startTestBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果是免费测试则直接进入问卷界面
				if (test.promotion_price == null
						|| Double.parseDouble(test.promotion_price) == 0.0) {
					// A null order id is passed, so the questionnaire receives ORDER_ID with no
					// value.
					toQuestionView(null);
				} else {
					// Paid tests need the signed-in member from the application to decide the
					// price.
					TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
					Member member = application.getMember();

					String price = test.promotion_price;
					// 若用户是vip则打8折
					if (!member.vip_deadline.equals("0")) {
						// A vip_deadline other than "0" multiplies the promotion price by 0.8
						// before MethodUtil.getTwoBigDecimal; for example, a price of 50 becomes
						// 40.
						price = String.valueOf(MethodUtil
								.getTwoBigDecimal(Double.parseDouble(price)
										* 0.8));
					}
					// 提交数据给服务器
					get_orderId(price);
				}
			}
		});
	}

	/**
	 * 提交数据获取订单Id
	 * 
	 * @param amount
	 *            金额
	 */
	private void get_orderId(final String amount) {
		// 显示进度条
		ProgressDialog.show(TestInfoActivity.this, false, true);

		SetManager manager = new SetManager();
		// The order is of kind "testing" for test.id at the computed amount, using the
		// account-balance pay label. The progress dialog shown above stays open until a handler
		// branch cancels it.
		manager.vipOrPaySubmitOrder("testing", null, test.id, amount,
				getString(R.string.account_balance_pay),
				new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject response) {

						try {
							// AMOUNT is carried in the response because the handler later passes
							// the possibly discounted price to the payment screen.
							response.put("AMOUNT", amount);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 如果订单付款成功则直接开始体验测试
						if (response.optString("errno").equals("100038")) {
							try {
								// resType is set to 0 here so that onDataReadyForProcessData
								// routes this reply the same way as forwarded ones.
								response.put("resType", 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.obj = response;
							msg.what = GET_RESPONSE_DATA_SUCCESS;
							handler.sendMessage(msg);
						} else {
							// All other replies go through MethodUtil.SetMessageToSend with
							// GET_RESPONSE_DATA_SUCCESS as the message type.
							MethodUtil.SetMessageToSend(TestInfoActivity.this,
									"code", 1, response, handler,
									0,
									GET_RESPONSE_DATA_SUCCESS);
						}

					}

					@Override
					public void handleError(int code) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);

	}// end get_orderId()

	/**
	 * 本类内部的事件处理,用于线程处理完后的后续操作使用.
	 * 
	 * @param obj
	 *            Message值
	 */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;

				// Only resType 0 reaches onDataReadyForGetOrderId.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetOrderId(jsonObject);
					break;
				}
			}
		});
	}// end onDataReadyForProcessData()

	/**
	 * 获取成功之后直接开始体验测试
	 * 
	 * @param jsonObject
	 *            网络获取的Json对象
	 */
	private void onDataReadyForGetOrderId(final JSONObject jsonObject) {
		// 取消进度条
		ProgressDialog.cancel();
		// The top-level order_id is saved in the field before branching; onActivityResult later
		// uses that field after a payment.
		String order_id = jsonObject.optString("order_id");
		String amount = jsonObject.optString("AMOUNT");
		String code = jsonObject.optString("errno");
		// 订单Id
		this.order_id = order_id;
		if (code.equals("100038")) {
			// In this branch the questionnaire gets data.id when data exists, otherwise the
			// top-level order_id; the field keeps the top-level value either way.
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {
				order_id = data.optString("id");
			}
			toQuestionView(order_id);

		}// end if
		else {
			// Any other errno leads to the payment screen with the ordered amount.
			toServiceView(order_id, amount);
		}
	}// end onDataReadyForGetOrderId()

	/**
	 * 描述:跳到服务点击界面
	 * 
	 * @param order_id
	 *            订单号
	 * @param amount
	 *            金额
	 */
	private void toServiceView(String order_id, String amount) {
		((TwoOrangesApplication) getApplication())
				.setTest_id(test.id);
		// The test id is also stored on the application object, next to the extras below.
		Intent intent = new Intent(this, BuyServiceActivity.class);
		intent.putExtra("TITLETXT",
				getString(R.string.buy_service_title_info_test));
		intent.putExtra("OLDPRICETXT", test.price);
		intent.putExtra("TEST_ID", test.id);
		intent.putExtra("NOWPRICETXT", amount);
		intent.putExtra("ORDER_ID", order_id);
		// The payment result comes back under TO_PAY_SUCCESS_RESULT in onActivityResult.
		startActivityForResult(intent, TO_PAY_SUCCESS_RESULT);
	}// end toServiceView()

	/**
	 * 跳到问卷界面
	 * 
	 * @param order_id
	 *            订单号
	 */
	private void toQuestionView(String order_id) {
		Intent intent = new Intent(TestInfoActivity.this,
				TestDetailActivity.class);
		intent.putExtra("TESTID", test.id);
		intent.putExtra("ORDER_ID", order_id);
		// Started for a result so that returning from the questionnaire closes this screen as
		// well.
		startActivityForResult(intent, JUMP_TO_DETAIL_RESULT_OK);
	}// end toQuestionView()

	/**
	 * 描述：当网络请求失败时的处理类，message是服务器返回的消息
	 */
	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 取消进度条
				ProgressDialog.cancel();
				// Server messages are shown as they are; an empty message shows nothing.
				String s = obj.toString();
				if (s.length() > 0) {
					MethodUtil.showToast(TestInfoActivity.this, s);
				}
			}
		});
	}// end onDataReadyForFailedMessage()

	/**
	 * 描述：当网络请求出错时的处理类
	 */
	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 取消进度条
				ProgressDialog.cancel();
				MethodUtil
						.showToast(TestInfoActivity.this, getResources()
								.getString(R.string.request_error));
			}
		});
	}// end onDataReadyForErrorMessage()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the questionnaire, whatever its resultCode, reports RESULT_OK to the
		// caller and finishes.
		if (requestCode == JUMP_TO_DETAIL_RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == TO_PAY_SUCCESS_RESULT) {
			// Only a RESULT_OK payment continues to the questionnaire, using the order id saved in
			// onDataReadyForGetOrderId.
			if (resultCode == Activity.RESULT_OK) {
				toQuestionView(order_id);
			}
		}
	}
}
