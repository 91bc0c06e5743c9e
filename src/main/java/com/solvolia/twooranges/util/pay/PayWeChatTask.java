/*
 * Runs a WeChat Pay order. doInBackground takes the order id, order type and amount, stores the id
 * and type under the keys the bank flow also uses, posts to the unified order endpoint and decodes
 * the XML reply into a map. onPostExecute hands the map to a Handler. On the UI thread, a map is
 * turned into a PayReq and sent to the WeChat app through the IWXAPI made in the constructor; a
 * null map shows a failure toast. The nonce from the order request is reused when building the
 * PayReq, so both steps must run on the same instance in this order.
 */
package com.solvolia.twooranges.util.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.pay.wechat.WeChatUtil;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class PayWeChatTask extends
		AsyncTask<String, Void, Map<String, String>> {

	private static final String TAG = "PayWeChatTask";
	private static final int GET_RESPONSE_SUCCESS = 1400;
	protected WeakReference<Activity> mTarget;

	/**
	 * Created in payForWeChat and filled in onDateReadyForGetPid; nonceStr likewise has to survive
	 * from the background step to that one.
	 */
	private PayReq req;
	private IWXAPI api;
	private String nonceStr;
	private String oid;
	private String orderType;
	private String wechat_total;
	
	public PayWeChatTask(Activity act) {
		mTarget = new WeakReference<Activity>(act);
		api = WXAPIFactory.createWXAPI(mTarget.get(), "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	protected Map<String, String> doInBackground(String... arg) {
		Map<String, String> map = null;
		try {
			oid = arg[0];
			orderType = arg[1];
			// Expects three arguments: order id, order type ("0" for an order, anything else a
			// recharge) and the amount as a decimal string in whole currency units.
			wechat_total = arg[2];
			
			map = createWXPay();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		// Posts even a null map, so the failure path also runs through the handler.
		sendMessage(result);
	}

	/**
	 * 设置handler处理程序
	 */
	private final Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case GET_RESPONSE_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private Map<String, String> createWXPay() {

		// lowest WeChat API level that supports payment
		boolean isPaySupported = api.isWXAppInstalled()
				&& api.getWXAppSupportAPI() >= 0x22000001;

		// Payment proceeds only when WeChat is installed and meets the API level; a null oid or an
		// unsupported app both return null, which later leads to weChatFailed.
		if (isPaySupported) {

			if (oid != null) {
				CLog.info(TAG, "wx is support!");
				return payForWeChat();
			} else {
				return null;
			}
		} else {
			// An installed but too-old app gets the check-failed message; a missing app gets the
			// not-installed message.
			int tips = api.isWXAppInstalled() ? R.string.pay_wx_check_failed
					: R.string.pay_wx_check_noins_failed;
			MethodUtil.showToast(mTarget.get(), mTarget.get().getResources().getString(tips));
			ProgressDialog.cancel();
			return null;
		}

	}

	private Map<String, String> payForWeChat() {
		Map<String, String> xml = null;
		req = new PayReq();

		try {
			// 存储oid
			MethodUtil.getOrSaveDataToSQLLite(mTarget.get(),
	    	    	 	   	  "pref_order_id",
					 		  oid,
					 		  "set",
					 		  "",
					 		  "");
			// 存储order_type
			MethodUtil.getOrSaveDataToSQLLite(mTarget.get(),
	    	    	 	   	  "pref_order_type",
					 		  orderType,
					 		  "set",
					 		  "",
					 		  "");
			
			nonceStr = WeChatUtil.genNonceStr();
			// amount in cents
			int weChat_total = (int) Math.round(Double.parseDouble(this.wechat_total) * 100);
			String weChat_body = mTarget.get().getResources().getString(orderType.equals("0") ?
							R.string.pay_wx_body_order : R.string.pay_wx_body_recharge);
			String url = String
					.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
			String entity = WeChatUtil.genProductArgs(weChat_body,
					String.valueOf(weChat_total), nonceStr, oid);
			// The network call runs on the background thread; any exception leaves xml null, so
			// the caller takes the failure path.
			String content = new String(WeChatUtil.httpPost(url, entity));
			xml = WeChatUtil.decodeXml(content);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}

	private void sendMessage(Object obj) {
		Message msg = new Message();
		msg.obj = obj;
		msg.what = GET_RESPONSE_SUCCESS;
		hand.sendMessage(msg);
	}

	private void onDataReadyForProcessData(final Object obj) {
		CLog.info("", "onDateReadyForGetHtml !!");
		mTarget.get().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Any result that is not a Map, null included, shows the failure toast.
				if(obj != null && obj instanceof Map){
					onDateReadyForGetPid(obj);
				}else{
					weChatFailed();
				}
			}
		});
	}

	/**
	 * 准备赋值PID
	 */
	@SuppressWarnings("unchecked")
	private void onDateReadyForGetPid(Object obj) {
		CLog.info(TAG, "onDateReadyForGetPid!");
		
		// Builds req from the decoded order reply and the nonce sent with the order request;
		// sendReq then passes it to the WeChat app.
		req = WeChatUtil.genPayReq(req, (Map<String, String>)obj,nonceStr);
		api.sendReq(req);
		
	}
	
	/*
	 * 微信支付失败
	 */
	private void weChatFailed(){
		MethodUtil.showToast(mTarget.get(), mTarget.get().getResources()
				.getString(R.string.pay_wx_pay_failed));
		ProgressDialog.cancel();
	}
}
