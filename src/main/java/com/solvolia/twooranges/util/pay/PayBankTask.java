/*
 * Starts a bank card payment for an order. The background step saves the order id and type under
 * "pref_order_id" and "pref_order_type", then asks SetManager for the payment page. Results come
 * back through a Handler. On success the "item" HTML opens in WebViewActivity via
 * startActivityForResult with the request code given at construction. A failed request opens the
 * same activity with empty content and ACT_TYPE "5", and code 20001 shows its message object as a
 * toast. Call execute with the order id and order type as its first two arguments.
 */
package com.solvolia.twooranges.util.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solvolia.twooranges.activity.WebViewActivity;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PayBankTask extends
		AsyncTask<String, String, String> {

	private static final String TAG = "PayBankTask";
	private static final int GET_PREPAYID_SUCCESS = 1400;
	protected WeakReference<Activity> mTarget;
	/**
	 * Request code for startActivityForResult on both the success and error paths, so the caller
	 * can match the result.
	 */
	private int code;
	private String order_id;
	private String type;
	
	public PayBankTask(Activity act,int code) {
		mTarget = new WeakReference<Activity>(act);
		this.code = code;
	}
	
	@Override
	protected String doInBackground(String... arg) {
		try {
			// Fewer than two arguments throws here; the catch swallows it, so nothing is saved or
			// requested.
			order_id = arg[0];
			type = arg[1];
			// 存储oid和order_type，银联支付结果（OrangePayWebViewClient）读取
			MethodUtil.getOrSaveDataToSQLLite(mTarget.get(), "pref_order_id", order_id, "set", "", "");
			MethodUtil.getOrSaveDataToSQLLite(mTarget.get(), "pref_order_type", type, "set", "", "");
			payByBank(arg[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 设置handler处理程序
	 */
	private final Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) { // handle message
			// 1400 carries the response JSON, 20001 an error object shown as a toast, and 20002 a
			// failed request.
			switch (msg.what) {
			case GET_PREPAYID_SUCCESS:
				onDateReadyForGetHtml(msg.obj);
				break;
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			case 20002:
				onDateReadyForGetHtmlIsError();
				break;
			default:
				break;
			}
		}
	};

	// 支付
	private void payByBank(String order_id) {
		CLog.info(TAG, "payByBank");
		new SetManager().payByBank(order_id,new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				try {
					// Passes the response, the "item" key, hand and GET_PREPAYID_SUCCESS to
					// MethodUtil; the success handler later reads "item" from msg.obj.
					MethodUtil.SetMessageToSend(mTarget.get(),"item","",response,hand,0,GET_PREPAYID_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void handleError(int statusCode) {
				// A failed request still opens WebViewActivity through
				// onDateReadyForGetHtmlIsError, so the caller receives an activity result either
				// way.
				hand.sendEmptyMessage(20002);
			}
		},mTarget.get(),false);
	}
	
	
	/**
	 * 准备传递Html
	 * 
	 * @param obj
	 */
	private void onDateReadyForGetHtml(Object obj) {
		CLog.info("", "onDateReadyForGetHtml !!");
		// optString yields an empty string when "item" is missing, so an empty page opens instead
		// of an exception.
		String sHtmlText = ((JSONObject) obj).optString("item");
		
		jumpToWebPayView(mTarget.get(),sHtmlText,order_id,code);
	}
	
	/**
	 * 跳转WEBPAGE
	 */
	public void jumpToWebPayView(Activity act,String htmlContent,String no,int code) {
		Intent intent = new Intent(act, WebViewActivity.class);
		intent.putExtra("ACT_URL", htmlContent);
		intent.putExtra("PAY_NO", no);
		// ACT_TYPE carries the order type stored in doInBackground; the error path sends "5" in
		// its place.
		intent.putExtra("ACT_TYPE",type);
		act.startActivityForResult(intent,code);
	}
	//取得页面错误时
	public void onDateReadyForGetHtmlIsError(){
		String sHtmlText = "";
		Intent intent = new Intent(mTarget.get(), WebViewActivity.class);
		intent.putExtra("ACT_URL", sHtmlText);
		intent.putExtra("PAY_NO", "");
		intent.putExtra("ACT_TYPE","5");

		mTarget.get().startActivityForResult(intent,code);
	}
	/**
	 * 准备回调错误代码
	 * 
	 * @param obj
	 */
	private void onDataReadyForErrorMessage(final Object obj) {
		// runOnUiThread keeps the dialog cancel and the toast on the main thread.
		mTarget.get().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(mTarget.get(), obj.toString());
			}
		});
	}
}
