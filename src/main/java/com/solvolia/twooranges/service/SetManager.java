/*
 * Builds requests for the settings, history, follow-list and payment screens. Each is sent through
 * the shared JSONClient singleton by the private invoke helper, with results returned only to the
 * caller's callback. Methods fill a fresh JSONRequest, attach optional fields only when non-empty,
 * mark most writes as POST and then call invoke. vipOrPaySubmitOrder posts order details, and the
 * later payment calls identify the order by order_id. The orange balance and the credit exchange
 * use their own endpoints.
 */
package com.solvolia.twooranges.service;

import android.content.Context;

import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.net.JSONRequest;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * ClassName:SetManager.java
 * Description:设置相关管理类
 * 
 */
public class SetManager {
	private static final String TAG = "AuthManager";
	
	/**
	 * 配置个人信息
	 * @param role
	 * @param grade
	 * @param sex
	 * @param callback
	 * @param con
	 * @param isCache 
	 */
	public void setPersonal(String role,String grade,String sex,IJSONResponseCallback callback, Context con, boolean isCache) {
		
		CLog.info(TAG, "setPersonal");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/personal", isCache,null);
		// type 1 marks this short profile setup; AuthManager.set_member_info posts to the same
		// personal endpoint with type 0. Here role, grade and sex are always sent, with no empty
		// or -1 filtering.
		request.addParameter("type", String.valueOf(1));
		request.addParameter("role", role);
		request.addParameter("grade", grade);
		request.addParameter("sex", sex);
		
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 获得测试记录
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_testing_history(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_testing_history");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/testing/history", isCache,null);
		// page is sent as a parameter; the testing and question history calls differ only in
		// endpoint.
		request.addParameter("page", String.valueOf(page));
		invoke(request, callback, con);
	}
	
	/**
	 * 获得问答记录
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_question_history(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_question_history");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/history", isCache,null);
		request.addParameter("page", String.valueOf(page));
		invoke(request, callback, con);
	}
	
	/**
	 * 评价橙子网
	 * @param mark
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void set_orange_rate(String mark,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "set_orange_rate");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/mark", isCache,null);
		// mark is passed through as given, and unlike the feedback call the request is not marked
		// POST.
		request.addParameter("mark", mark);
		invoke(request, callback, con);
	}
	
	/**
	 * 发送意见反馈
	 * @param content
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void send_orange_feedback(String content,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "send_orange_feedback");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/feedback", isCache,null);
		// Feedback text is posted in the content parameter.
		request.addParameter("content", content);
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	
	/**
	 * 执行请求调用方法
	 *@param request 请求数据
	 *@param callback 回调接口
	 */
	private void invoke(JSONRequest request, IJSONResponseCallback callback,
			Context con) {
		try {
			// InterruptedException is caught and printed here, so no public method throws it.
			JSONClient.getInstance().sendRequest(request, callback, con);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 我的关注
	 * @param object
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void my_follow_expertOrTest(String object,int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "my_follow_expertOrTest");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/follow/list", isCache,null);
		// object must be non-null, because equals is called on it. "professor" maps to "1", and
		// every other value, including other letter case, maps to "0".
		request.addParameter("object", object.equals("professor") ? "1" : "0");
		request.addParameter("page", String.valueOf(page));
		invoke(request, callback, con);
	}
	
	/**
	 * vip or 指定提问问题
	 * @param type
	 * @param professor_id
	 * @param test_id
	 * @param amount
	 * @param text
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void vipOrPaySubmitOrder(String type,String professor_id,String test_id,String amount,String text,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "vipOrPaySubmitOrder");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/buildorder", isCache,null);
		// from is always "android" and remark is always added. amount, professor_id and test_id
		// are included only when non-empty, and test_id goes out under the key testing_id.
		request.addParameter("from", "android");
		request.addParameter("remark", text);
		request.addParameter("type", type);
		if (!MethodUtil.isStringEmpty(amount)) {
			request.addParameter("amount", amount);
		}
		if (!MethodUtil.isStringEmpty(professor_id)) {
			request.addParameter("professor_id", professor_id);
		}
		if (!MethodUtil.isStringEmpty(test_id)) {
			request.addParameter("testing_id", test_id);
		}
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 余额支付
	 * @param order_id
	 * @param professor_id
	 * @param test_id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void balance_payment(String order_id,String professor_id,String test_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "balance_payment");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/accountpay/payment", isCache,null);
		// The test id is sent here under the key test_id, while vipOrPaySubmitOrder uses
		// testing_id.
		request.addParameter("order_id", order_id);
		request.addParameter("from", "android");
		if (!MethodUtil.isStringEmpty(professor_id)) {
			request.addParameter("professor_id", professor_id);
		}
		if (!MethodUtil.isStringEmpty(test_id)) {
			request.addParameter("test_id", test_id);
		}
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取用户橙币
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_user_money(IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_user_money");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/money", isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 微信支付
	 * @param order_id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void payByWeChat(String order_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "payByWeChat");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/unionnotice/wxpayreceive", isCache,null);
		request.addParameter("order_id", order_id);
		// A fixed respCode value is posted with the order id; the method takes no payment result
		// from the caller.
		request.addParameter("respCode","00");
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 银联支付
	 * @param order_id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void payByBank(String order_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "payByBank");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/unionpay/completepayment", isCache,null);
		// Posts only the order id, with no fixed result code.
		request.addParameter("order_id", order_id);
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	/**
	 * 换取橙子
	 * @param credits
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_oranges_by_money(String credits,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_oranges_by_money");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/duiba/creditexchange", isCache,null);
		// credits is sent as the given string, and the request is not marked POST.
		request.addParameter("credits", credits);
		invoke(request, callback, con);
	}
}
