/*
 * Builds one JSONRequest per account operation and hands it to the shared JSONClient singleton
 * through the private invoke helper. The operations are verification code, code check, password
 * reset, registration, login, profile and avatar updates, personal messages and config version.
 * Each public method follows the same order: log, construct the request with its endpoint and the
 * caller's cache flag, add form parameters, optionally mark it as POST or upload, then invoke.
 * Results reach the caller only through the supplied IJSONResponseCallback, and no method returns
 * a value or keeps state of its own. Login and avatar upload also pull values from
 * TwoOrangesApplication or local storage.
 */
package com.solvolia.twooranges.service;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.net.JSONRequest;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

import java.util.Map;

/**
 * ClassName:AuthManager.java
 * Description:用户授权管理类
 * 
 */
public class AuthManager {
	/**
	 * Log tag passed to every CLog.info call in this class.
	 */
	private static final String TAG = "AuthManager";
	/**
	 * 得到验证码
	 * @param phone
	 * @param isfind
	 * @param callback
	 * @param con
	 */
	public void getCode(String phone, String isfind, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "getCode");
		// The second constructor argument is the caller's isCache flag, and the third is always
		// null throughout this class.
		JSONRequest request = new JSONRequest(
				"http://api.service.example/v1/user/verifymobile", isCache,null);
		request.addParameter("mobile", phone);
		request.addParameter("isfind", isfind);
		// Only getCode in this group calls setIsPost; checkCode, resetPwd and register leave the
		// request method at whatever JSONRequest uses by default.
		request.setIsPost(true);
		invoke(request, callback, con);
	}
	/**
	 * 验证验证码
	 */
	public void checkCode(String phone, String code, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "getCode");
		JSONRequest request = new JSONRequest(
				"http://api.service.example/v1/user/checkverify", isCache,null);
		request.addParameter("mobile", phone);
		request.addParameter("verify", code);
		invoke(request, callback, con);
	}
	/**
	 * 重置密码
	 */
	public void resetPwd(String phone, String pwd, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "resetPwd");
		JSONRequest request = new JSONRequest(
				"http://api.service.example/v1/user/findpwd", isCache,null);
		request.addParameter("mobile", phone);
		request.addParameter("password", pwd);
		invoke(request, callback, con);
	}
	/**
	 * 注册
	 */
	public void register(String phone, String password, String verify, IJSONResponseCallback callback,Context con, boolean isCache) {
		CLog.info(TAG, "register");
		JSONRequest request = new JSONRequest(
				"http://api.service.example/v1/user/register", isCache,null);
		request.addParameter("mobile", phone);
		request.addParameter("password", password);
		request.addParameter("verify", verify);
		invoke(request, callback, con);
	}
	/**
	 * 登录
	 * @param j_username
	 * @param j_password
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void login(String j_username, String j_password,
			IJSONResponseCallback callback, Activity con, boolean isCache) {
		CLog.info(TAG, "login");
		// The parameter must be an Activity, because getApplication is needed to reach
		// TwoOrangesApplication; the cast throws ClassCastException if the Application is any
		// other class.
		TelephonyManager telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		TwoOrangesApplication cApplication = (TwoOrangesApplication) con.getApplication();
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/login", isCache,null);
		request.addParameter("mobile", j_username);
		request.addParameter("password", j_password);
		// The cid and city come from app-wide state in TwoOrangesApplication and reflect whatever
		// was stored there before login is called; the devicetoken value comes from
		// TelephonyManager.getDeviceId.
		String geTuiCid = cApplication.getGeTuiCid();
		request.addParameter("cid", geTuiCid);
		request.addParameter("devicetoken", telephonyManager.getDeviceId());
		request.addParameter("city", cApplication.getMyCity());
		invoke(request, callback, con);
	}
	/**
	 * 设置个人信息
	 * @param nickname
	 * @param role
	 * @param child_nickname
	 * @param grade
	 * @param sex
	 * @param id
	 * @param callback
	 * @param act
	 * @param isCache 
	 */
	public void set_member_info(String nickname,String role,String child_nickname,String grade,String sex,String id, IJSONResponseCallback callback, Activity act, boolean isCache) {
		CLog.info(TAG, "set_member_info");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/personal", isCache,null);
		request.addParameter("nickname", nickname);
		request.addParameter("role", role);
		// Optional fields are sent only when non-empty, and grade and sex also treat "-1" as
		// unselected. For example, grade "-1" with sex "2" sends sex but omits grade.
		if(!MethodUtil.isStringEmpty(child_nickname)){
			request.addParameter("child_nickname", child_nickname);
		}
		if(!MethodUtil.isStringEmpty(grade) && !grade.equals("-1")){
			request.addParameter("grade", grade);
		}
		if(!MethodUtil.isStringEmpty(sex) && !sex.equals("-1")){
			request.addParameter("sex", sex);
		}
		if(!MethodUtil.isStringEmpty(id)){
			request.addParameter("id", id);
		}
		
		// type "0" separates this full profile edit from SetManager.setPersonal, which posts to
		// the same personal endpoint with type "1".
		request.addParameter("type", "0");
		request.setIsPost(true);
		invoke(request, callback, act);
		
	}
	
	/**
	 * 更换头像图像
	 * @param maps
	 * @param callback
	 * @param act
	 * @param isCache 
	 */
	public void set_head_view(Map<String, String> maps,
			IJSONResponseCallback callback, Activity act, boolean isCache) {
		CLog.info(TAG, "set_head_view");
		JSONRequest request = new JSONRequest("http://api.service.example/v1/user/avatar", isCache,null);
		
		// Username and password are read back from local storage under the login keys, using the
		// "get" mode of getOrSaveDataToSQLLite. The request therefore carries whatever is
		// currently stored under those keys.
		String name = MethodUtil.getOrSaveDataToSQLLite(act, "pref_is_login_name", "", "get","","").toString();
		String pwd = MethodUtil.getOrSaveDataToSQLLite(act, "pref_is_login_pwd", "", "get","","").toString();
		
		request.addParameter("username", name);
		request.addParameter("password", pwd);
		
		// Files are attached and upload mode is set only for a non-null, non-empty map; with no
		// files the request carries just the stored credentials.
		if(maps!=null && maps.size()>0){
			request.setFileMap(maps);
			request.setIsUpload(true);
		}
		
		invoke(request, callback, act);
	}
	
	/**
	 * 获取个人消息
	 * @param page
	 * @param callback
	 * @param con
	 * @param isCache
	 */
	public void get_problem_message(int page,IJSONResponseCallback callback, Context con, boolean isCache) {
		CLog.info(TAG, "get_problem_message");
		// The request is sent only when JSONClient already holds a non-empty SESSIONID. Otherwise
		// nothing is sent and the callback is never called.
		if(!MethodUtil.isStringEmpty(JSONClient.getInstance().SESSIONID)){
			JSONRequest request = new JSONRequest("http://api.service.example/v1/problem/message", isCache,null);
			request.addParameter("page", String.valueOf(page));
			invoke(request, callback, con);
		}
	}
	
	/**
	 * 获取配置文件版本号
	 * @param callback
	 * @param act
	 */
	public void get_config_version(IJSONResponseCallback callback, Activity act) {
		CLog.info(TAG, "get_config_version");
		// Always bypasses the cache, unlike the other methods, which take isCache from the caller.
		JSONRequest request = new JSONRequest("http://api.service.example/v1/config/version", false,null);
		invoke(request, callback, act);
	}
	
	/**
	 * 执行请求调用方法
	 *@param request 请求数据
	 *@param callback 回调接口
	 */
	private void invoke(JSONRequest request, IJSONResponseCallback callback,
			Context con) {
		try {
			// InterruptedException from sendRequest is caught and printed here, so none of the
			// public methods throws it.
			JSONClient.getInstance().sendRequest(request, callback, con);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
