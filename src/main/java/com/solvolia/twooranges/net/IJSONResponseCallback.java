package com.solvolia.twooranges.net;

import org.json.JSONObject;

/**
 * 请求结果回调，在请求线程中调用
 */
public interface IJSONResponseCallback {
	/** 返回的 JSON 数据 */
	void handleResponse(JSONObject response);

	/** 请求失败：0 为 HTTP 状态错误，-1 为异常、无法解析或无缓存 */
	void handleError(int code);
}
