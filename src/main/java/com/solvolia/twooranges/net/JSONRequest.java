/*
 * Describes one request for the network client: its address, whether to cache, parameters kept in
 * insertion order, POST and two upload flags, and a map of local file paths. Managers build it,
 * add parameters and flags, then hand it to JSONClient.
 */
package com.solvolia.twooranges.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ClassName:JSONRequest.java
 * Description:请求数据（地址、参数、请求方式、是否缓存）
 * 
 */
public class JSONRequest {
	/** 请求地址 */
	private String m_method;
	private boolean m_isCache;
	/** 请求参数，按添加顺序拼接 */
	private Map<String, String> m_parameters = new LinkedHashMap<String, String>();
	private boolean m_isPost = false;
	/** 头像上传 */
	private boolean m_isUpload = false;
	/** 图片或语音消息上传 */
	private boolean m_isImgMsgUpload = false;
	/** 上传文件的本地路径 */
	private Map<String, String> fileMap;

	public JSONRequest(String method, boolean isCache, Map<String, String> parameters) {
		m_method = method;
		m_isCache = isCache;
		// A null map is allowed and leaves the parameters empty. The given entries are copied in,
		// so later changes to the caller's map do not reach this request.
		if (null != parameters)
			m_parameters.putAll(parameters);
	}

	public void addParameter(String key, String value) {
		// Adding a key that already exists replaces its value but keeps its original position in
		// the order.
		m_parameters.put(key, value);
	}

	public String getMethod() {
		return m_method;
	}

	public Map<String, String> getM_parameters() {
		// Returns the live map, not a copy, so changes made through it affect this request.
		return m_parameters;
	}

	public boolean isM_isCache() {
		return m_isCache;
	}

	public boolean isM_isPost() {
		return m_isPost;
	}

	public void setIsPost(boolean isPost) {
		m_isPost = isPost;
	}

	public boolean isM_isUpload() {
		return m_isUpload;
	}

	public void setIsUpload(boolean isUpload) {
		m_isUpload = isUpload;
	}

	public boolean isM_isImgMsgUpload() {
		return m_isImgMsgUpload;
	}

	public void setM_isImgMsgUpload(boolean isImgMsgUpload) {
		m_isImgMsgUpload = isImgMsgUpload;
	}

	public Map<String, String> getFileMap() {
		// Null unless setFileMap has been called.
		return fileMap;
	}

	public void setFileMap(Map<String, String> fileMap) {
		this.fileMap = fileMap;
	}
}
