/*
 * Builds requests for the question-and-answer area, each filled into a JSONRequest and passed to
 * the shared JSONClient singleton through invoke. It covers browsing and following experts or top
 * students, reading and posting their comments, creating questions as text, image or voice, and
 * listing question threads and recommendations. Results come back only through the callback. The
 * three question-creation methods target the same create endpoint and share one rule: problem_id
 * and professor_id are sent when non-null, while order_id is sent only when non-empty. They differ
 * in contenttype, upload mode and extra fields.
 */
package com.solvolia.twooranges.service;

import android.content.Context;

import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.net.JSONRequest;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * ClassName:QuestionManager.java
 * Description:提问相关管理类
 * 
 */
public class QuestionManager {
	private static final String TAG = "QuestionManager";
	
	/**
	 * 获取专家或学霸列表
	 * @param page
	 * @param grade
	 * @param rank
	 * @param province
	 * @param isQuestionExpertOrScholar
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_ExpertOrScholarList(int page,int grade,int rank,String province,boolean isQuestionExpertOrScholar ,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_ExpertOrScholarList");
		
		// A rank of -1 means no filter, so rank is left out of the query. grade has no such check
		// and is always sent, even as -1.
		String rank_temp = "";
		if (rank != -1) {
			rank_temp = "&rank=" + String.valueOf(rank);
		}
		String grade_temp = "&grade=" + String.valueOf(grade);
		
		String tempExpertOrScholar = "";
		// true selects identity=0 and false selects identity=1.
		if (isQuestionExpertOrScholar) {
			tempExpertOrScholar = "&identity=0";
		}else{
			tempExpertOrScholar = "&identity=1";
		}
		
		String provinCityCounty = "";
		// Only province is URL-encoded, as UTF-8; a null province leaves the filter out of the
		// query.
		try {
			if (province != null) {
				provinCityCounty = "&province="+ URLEncoder.encode(String.valueOf(province), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
			// Parts are joined as page, rank, grade, province, identity. For example, page 2,
			// grade 3, rank -1, a null province and true give the query page=2&grade=3&identity=0.
			JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/professor?page="+ String.valueOf(page) + rank_temp + grade_temp + provinCityCounty + tempExpertOrScholar,isCache, null);
			invoke(request, callback, con);

	}
	/**
	 * 获取专家或学霸详情
	 * @param id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_ExpertOrScholarDetail(String id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_ExpertOrScholarDetail");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/professor", isCache,null);
		// Uses the same endpoint as the list call, but carries id as a parameter instead of the
		// page and filter query.
		request.addParameter("id",id);
		invoke(request, callback, con);
	}
	/**
	 * 获取专家或学霸评论列表
	 * @param id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_CommentList(String id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_CommentList");
		// id is written into the path unencoded; no page is sent here.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/"+id+"/comment", isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 获取专家或学霸评论列表
	 * @param id
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_CommentListByPage(String id,int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_CommentList");
		// Paged variant of get_CommentList; both put id straight into the path.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/"+id+"/comment?page="+String.valueOf(page), isCache,null);
		invoke(request, callback, con);
	}
	
	/**
	 * 关注或取消关注
	 * @param id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void addOrCancelFollow(String id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "addOrCancelFollow");
		// Following and unfollowing use this same POST; no parameter says which one is meant, only
		// the id in the path.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/"+id+"/follow", isCache,null);
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 发送评论
	 * @param id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void sendQuestionComment(String id,int score,String content,String question_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "sendQuestionComment");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/professor/"+id+"/comment", isCache,null);
		request.addParameter("content", content);
		// problem_id is sent only when non-empty and score only when it is not -1, so -1 stands
		// for no rating.
		if (!MethodUtil.isStringEmpty(question_id)) {
			request.addParameter("problem_id",question_id);
		}
		if (score != -1) {
			request.addParameter("score",String.valueOf(score));
		}
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 提交文字问题
	 * @param content
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void sendProblemQuestionByTxt(String content,String city,String problem_id,String professor_id,String order_id,String type, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "sendProblemQuestionByTxt");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/create", isCache,null);
		// contenttype 0 marks a text question; the voice method sends 1 and the image method sends
		// none.
		request.addParameter("contenttype", String.valueOf(0));
		// problem_id is checked only for null, so an empty string is still sent, whereas order_id
		// below is skipped when empty.
		if (problem_id != null) {
			request.addParameter("problem_id", problem_id);	
		}

		if (!MethodUtil.isStringEmpty(order_id)) {
			request.addParameter("order_id", order_id);
		}

		if (professor_id != null) {
			// When an expert is named but there is no problem_id, the caller's type is replaced
			// with "pay". For example, professor_id "12", a null problem_id and type "free" send
			// type=pay.
			if (problem_id == null && professor_id != null) {//指定提问专家且没有问题id时，type改为"pay"
				type = "pay";
			}
			request.addParameter("professor_id", professor_id);
		}

		request.addParameter("type", type);
		
		try {
			request.addParameter("city", city);
			// content is added after city, and the request is marked POST before sending.
			request.addParameter("content", content);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	
	/**
	 * 提交图片问题
	 * @param maps
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void sendProblemQuestionByImg(Map<String, String> maps,String city,String problem_id,String professor_id,String order_id,String type, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "sendProblemQuestionByImg");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/create", isCache,null);
		// Unlike the text method, type is sent unchanged even when professor_id is set without
		// problem_id.
		request.addParameter("type", type);
		try {
			request.addParameter("city", city);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (problem_id != null) {
			request.addParameter("problem_id", problem_id);	
		}
		
		if (professor_id != null) {
			request.addParameter("professor_id", professor_id);
		}
		
		if (!MethodUtil.isStringEmpty(order_id)) {
			request.addParameter("order_id", order_id);
		}
	

		// Files and the upload flag are set only for a non-empty map; otherwise the request
		// carries just the fields above.
		if(maps!=null && maps.size()>0){
			request.setFileMap(maps);
			request.setM_isImgMsgUpload(true);
		}
		
		invoke(request, callback, con);
	
	}
	
	/**
	 * 提交语音问题
	 * @param maps
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void sendProblemQuestionByVoice(Map<String, String> maps,String problem_id,String professor_id,String order_id,String time,IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "sendProblemQuestionByVoice");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/create", isCache,null);
		
		//0为文字   1为语音
		request.addParameter("contenttype", String.valueOf(1));
		
		if (problem_id != null) {
			request.addParameter("problem_id", problem_id);	
		}
		
		if (professor_id != null) {
			request.addParameter("professor_id", professor_id);
		}
		
		if (!MethodUtil.isStringEmpty(order_id)) {
			request.addParameter("order_id", order_id);
		}

		// video_times is always added with the caller's time string as given.
		request.addParameter("video_times", time);
		
		if(maps!=null && maps.size()>0){
			request.setFileMap(maps);
			// Voice files use the same setM_isImgMsgUpload flag as images.
			request.setM_isImgMsgUpload(true);
		}
		
		invoke(request, callback, con);
	
	}
	/**
	 * 获取问答列表
	 * @param id
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void getProblemsList(String id,int page,String is_message,String user_id,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "getProblemsList");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/list", isCache,null);
		// problem_id and is_message are always added whatever their value; only user_id is skipped
		// when empty.
		request.addParameter("problem_id", id);
		request.addParameter("page", String.valueOf(page));
		request.addParameter("is_message", is_message);
		if (!MethodUtil.isStringEmpty(user_id)) {
			request.addParameter("user_id", user_id);
		}

		invoke(request, callback, con);
	}
	
	/**
	 * 获取推荐列表
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void getAdvertisementRecommendList(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "getAdvertisementRecommendList");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/advertisement/recommendlist", isCache,null);
		// page is sent as a parameter, not in the URL.
		request.addParameter("page", String.valueOf(page));
		invoke(request, callback, con);
	}
	
	
	/**
	 * 执行请求调用方法
	 *@param request 请求数据
	 *@param callback 回调接口
	 */
	private void invoke(JSONRequest request, IJSONResponseCallback callback,Context con) {
		try {
			// InterruptedException is caught and printed, so callers never receive it.
			JSONClient.getInstance().sendRequest(request, callback, con);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
