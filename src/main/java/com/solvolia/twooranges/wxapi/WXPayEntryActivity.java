/*
 * Handles the WeChat payment result and routes the user onward. The SDK delivers the result to
 * onResp. A successful result makes paySuccessByWX ask the server to confirm the stored order. The
 * server's reply comes back through the handler as GET_RESPONSE_SUCCESS, and
 * onDataReadyForProcessData then uses the stored order type to pick a toast and the next screens.
 * Every failure, whether from WeChat or the network, goes to weChatFailed. Both paths finish the
 * activity.
 */
package com.solvolia.twooranges.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.pay.AccountBalanceActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.activity.test.TestDetailActivity;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPEntryActivity";
	/**
	 * Kept as a field so onNewIntent can pass later intents to the same instance. It stays null
	 * until onCreate runs.
	 */
	private IWXAPI api;

	private static final int GET_RESPONSE_SUCCESS = 1411;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity. It maps
	 * 1411 to result processing and 20001 or 20002 to the failure path.
	 */
	private final Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			case 20001:
				weChatFailed();
				break;
			case 20002:
				weChatFailed();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Error is caught as well as Exception, so a failure inside the SDK is only printed and
		// does not propagate.
		try {
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the order id from storage and asks the server to confirm the payment for it.
	 */
	private void paySuccessByWX() {
		String orderId = (String) MethodUtil.getOrSaveDataToSQLLite(this,
				"pref_order_id", null, "get",
				"", null);
		SetManager manager = new SetManager();
		manager.payByWeChat(orderId, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject jsonObject) {
				// The reply is passed on together with the handler and GET_RESPONSE_SUCCESS, which
				// is the code handleMessage sends to onDataReadyForProcessData.
				MethodUtil.SetMessageToSend(null, "code", 1, jsonObject, hand,
						0, GET_RESPONSE_SUCCESS);
			}

			@Override
			public void handleError(int errCode) {
				// A network error becomes message 20002, which leads to weChatFailed.
				hand.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	private void onDataReadyForProcessData(Object obj) {
		runOnUiThread(new Runnable() {
			@SuppressLint("StringFormatMatches")
			@Override
			public void run() {
				// If the stored order type is not an integer string, parseInt throws
				// NumberFormatException here.
				int order_type = Integer.parseInt((String) MethodUtil.getOrSaveDataToSQLLite(WXPayEntryActivity.this, "pref_order_type", null, "get", "", null));
				String payStr = "";
				Intent intentToPay = null;
				Intent intent = new Intent(WXPayEntryActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Order types 0 and 1 send extra 2 to MainActivity, and type 4 sends extra 3.
				// Types 2 and 3 open ExpertDetailActivity instead, with ISEXPERTORSCHOLAR set to
				// true or false. Any other value leaves payStr empty and just opens MainActivity.
				switch (order_type) {
				case 0:
					payStr = String.format(
							getString(R.string.pay_wx_pay_success_open),
							getString(R.string.pay_wx_pay_wx));
					intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", 2);
					break;
				case 1:
					payStr = String.format(
							getString(R.string.pay_wx_pay_success_recharge),
							getString(R.string.pay_wx_pay_wx));
					intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", 2);
					break;
				case 2:
					payStr = getString(R.string.pay_wx_pay_success);
                    intentToPay = new Intent(WXPayEntryActivity.this, ExpertDetailActivity.class);
                    intentToPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToPay.putExtra("ISEXPERTORSCHOLAR", true);
                    intentToPay.putExtra("EXPERT", ((TwoOrangesApplication) getApplication()).getExpert());
					break;
				case 3:
					payStr = getString(R.string.pay_wx_pay_success);
                    intentToPay = new Intent(WXPayEntryActivity.this, ExpertDetailActivity.class);
                    intentToPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToPay.putExtra("ISEXPERTORSCHOLAR", false);
                    intentToPay.putExtra("EXPERT", ((TwoOrangesApplication) getApplication()).getExpert());

					break;
				case 4:
					payStr = getString(R.string.pay_wx_pay_success);
					intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", 3);
					break;
				}
				MethodUtil.showToast(WXPayEntryActivity.this, payStr);
				// For expert orders MainActivity is skipped. WantQuestionActivity is started after
				// ExpertDetailActivity, so it ends up on top and carries the same expert plus the
				// order id.
				if(intentToPay !=null){
					startActivity(intentToPay);
					
					String orderId = (String) MethodUtil.getOrSaveDataToSQLLite(WXPayEntryActivity.this, "pref_order_id", null, "get", "", null);
                    Intent intentToQuestion = new Intent(WXPayEntryActivity.this, WantQuestionActivity.class);
					intentToQuestion.putExtra("PROFESSOR", ((TwoOrangesApplication) getApplication()).getExpert());
					intentToQuestion.putExtra("ORDER_ID", orderId);
					startActivity(intentToQuestion);
				}else{
					if (intent != null) {
						startActivity(intent);
						// Started after MainActivity so these screens sit above it. Type 4 passes
						// the test id kept in the application object along with the order id.
						if(order_type == 1){
							Intent intentToBalance = new Intent(WXPayEntryActivity.this, AccountBalanceActivity.class);
							startActivity(intentToBalance);
						}else if(order_type == 4){
							String orderId = (String) MethodUtil.getOrSaveDataToSQLLite(WXPayEntryActivity.this, "pref_order_id", null, "get", "", null);
                            Intent intentToTest = new Intent(WXPayEntryActivity.this, TestDetailActivity.class);
							String test_Id = ((TwoOrangesApplication) getApplication()).getTest_id();
							intentToTest.putExtra("TESTID", test_Id);
							intentToTest.putExtra("ORDER_ID", orderId);
							startActivity(intentToTest);
						}
					}
				}
				// Reached on every branch, so this entry activity never stays on the back stack.
				finish();
			}
		});
	}

	/**
	 * Shared failure path. It shows the failure toast, closes the progress dialog and finishes the
	 * activity.
	 */
	private void weChatFailed() {
		MethodUtil.showToast(WXPayEntryActivity.this,
				getString(R.string.pay_wx_pay_failed));
		ProgressDialog.cancel();
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the newest one. The new intent is
		// then dispatched to the SDK.
		setIntent(intent);
		if (api != null) {
			try {
				api.handleIntent(intent, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		CLog.warn(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: pay-by-WeChat command
		if (resp.getType() == 5) {
			// Only type 5 with error code 0 leads to server confirmation. Every other result goes
			// straight to the failure path.
			if (resp.errCode == 0) {
				paySuccessByWX();
			} else {
				weChatFailed();
			}
		} else {
			weChatFailed();
		}
	}
}
