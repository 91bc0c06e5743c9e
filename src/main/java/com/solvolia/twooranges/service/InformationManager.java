/*
 * Builds requests for the news area: advertisements, the hot, mind-map and knowledge-point feeds,
 * topics, per-topic article lists, article detail and comments. Each request is sent through the
 * shared JSONClient singleton via invoke. Most paging values and ids are written straight into the
 * URL string rather than added as parameters. Only the advertisement, topic-list and
 * comment-posting calls use addParameter, and only send_comment sets POST. Responses are delivered
 * solely to the caller's callback.
 */
package com.solvolia.twooranges.service;

import android.app.Activity;
import android.content.Context;

import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.net.JSONRequest;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.TwoOrangesApplication;

/**
 * ClassName:InformationManager.java
 * Description:资讯相关管理类
 * 
 */
public class InformationManager {
	private static final String TAG = "InformationManager";
	/**
	 * 获得广告
	 * @param callback
	 * @param act
	 * @param isCache 
	 */
	public void get_advertisement(IJSONResponseCallback callback, Activity act, boolean isCache) {
		CLog.info(TAG, "get_advertisement");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/advertisement/list", isCache,null);
		// The Activity's Application is cast to TwoOrangesApplication so the stored longitude and
		// latitude can be attached as lng and lat; these are whatever values the app last stored.
		TwoOrangesApplication cApplication = (TwoOrangesApplication) act.getApplication();
		request.addParameter("lng",cApplication.getLon());
		request.addParameter("lat",cApplication.getLat());
		invoke(request, callback, act);
	}
	
	/**
	 * 获取热门资讯数据
	 * @param page
	 */
	public void get_DataOfHot(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_DataOfHot");
		// page is appended directly to the query, so page 3 ends the URL with hot=1&page=3. The
		// three feed methods differ only in sending hot=1, type=1 or type=2.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news?foucs=1&hot=1&page="+String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取思维导图数据
	 * @param page
	 */
	public void get_DataOfIdea(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_DataOfIdea");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news?foucs=1&type=1&page="+String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取知识点数据
	 * @param page
	 */
	public void get_DataOfClass(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_DataOfClass");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news?foucs=1&type=2&page="+String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取专题数据类别
	 * @param page
	 */
	public void get_DataOfTopic(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_DataOfTopic");
		// Topic paging also lives in the URL; no parameters are added.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/topic?page="+String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取某一版块资讯列表
	 * @param topic_id
	 */
	public void getTopicList(String topic_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "getTopicList");
		// Unlike the feed methods, the topic id is added as a request parameter rather than
		// written into the URL.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news", isCache,null);
		request.addParameter("topic",topic_id);
		invoke(request, callback, con);
	}

	/**
	 * 获取一条资讯详情
	 * @param information_id
	 */
	public void getInformationDetail(String information_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "getInformationDetail");
		// information_id is concatenated into the path as given, with no encoding, so it must
		// already be a path-safe value.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news/"+information_id, isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取一条资讯评论列表
	 * @param information_id
	 */
	public void getCommentList(String information_id,int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "getCommentList");
		// Uses the same comment path as send_comment; here the page query selects a page of the
		// list and no POST is set.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news/"+information_id+"/comment?page="+ String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 发送一条资讯评论
	 * @param information_id
	 */
	public void send_comment(String information_id,String comment,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "send_comment");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/news/"+information_id+"/comment", isCache,null);
		// The comment text goes in the content parameter, and setIsPost marks this as the only
		// write in the class.
		request.addParameter("content",comment);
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
			// InterruptedException is caught and printed here, so it never reaches the public
			// methods' callers.
			JSONClient.getInstance().sendRequest(request, callback, con);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
