/*
 * Builds requests for the online-test feature (list, follow, start, answer) and sends each through
 * JSONClient's shared instance. Results come back on the given callback, which the interface says
 * runs on the request thread. Each method adds parameters in a fixed order and marks every request
 * except the list as POST.
 */
package com.solvolia.twooranges.service;

import android.content.Context;

import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.net.JSONRequest;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * ClassName:TestManager.java
 * Description:在线测试相关管理类
 * 
 */
public class TestManager {
	private static final String TAG = "TestManager";

	/**
	 * 获取在线测试列表
	 * @param page
	 * @param grade -1 为不限
	 * @param rank -1 为不限
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_DataOfTest(int page, int grade, int rank, IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_DataOfTest");
		// No setIsPost here, so the list request keeps the default non-POST mode.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/testing/list", isCache, null);
		request.addParameter("page", String.valueOf(page));
		// A value of -1 leaves grade or rank out entirely. For example, page 2, grade -1, rank 3
		// sends page=2 and then rank=3.
		if (grade != -1) {
			request.addParameter("grade", String.valueOf(grade));
		}
		if (rank != -1) {
			request.addParameter("rank", String.valueOf(rank));
		}
		invoke(request, callback, con);
	}

	/**
	 * 关注测试
	 * @param testId
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void addOrCancelFollow(String testId, IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "addOrCancelFollow");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/testing/follow", isCache, null);
		request.addParameter("testing_id", testId);
		request.setIsPost(true);
		invoke(request, callback, con);
	}

	/**
	 * 开始测试（或继续未完成的测试）
	 * @param testId
	 * @param order_id 付费测试的订单号
	 * @param testing_test_id 未完成测试的记录id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void startTesting(String testId, String order_id, String testing_test_id, IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "startTesting");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/testing/start", isCache, null);
		request.addParameter("testing_id", testId);
		// order_id and testing_test_id are added only when they are neither null nor empty. For
		// example, startTesting("7", null, "", ...) sends only testing_id=7.
		if (!MethodUtil.isStringEmpty(order_id)) {
			request.addParameter("order_id", order_id);
		}
		if (!MethodUtil.isStringEmpty(testing_test_id)) {
			request.addParameter("testing_test_id", testing_test_id);
		}
		request.setIsPost(true);
		invoke(request, callback, con);
	}

	/**
	 * 提交一题的答案
	 * @param testId
	 * @param id 测试记录id
	 * @param index 题号
	 * @param answer 选项，多选以逗号分隔
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void sendTestResult(String testId, String id, String index, String answer, IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "sendTestResult");
		// All four values are added as given, with no empty check.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/testing/answer", isCache, null);
		request.addParameter("testing_id", testId);
		request.addParameter("testing_test_id", id);
		request.addParameter("index", index);
		request.addParameter("answer", answer);
		request.setIsPost(true);
		invoke(request, callback, con);
	}

	/**
	 * 执行请求调用方法
	 *@param request 请求数据
	 *@param callback 回调接口
	 */
	private void invoke(JSONRequest request, IJSONResponseCallback callback, Context con) {
		try {
			// If sending is interrupted, the exception is printed here and not passed to the
			// callback.
			JSONClient.getInstance().sendRequest(request, callback, con);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
