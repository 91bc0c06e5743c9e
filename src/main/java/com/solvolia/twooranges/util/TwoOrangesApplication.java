/*
 * Holds app-wide state as plain in-memory fields on the Application object, so any Activity or
 * Service that casts getApplication() to this class reads and writes the same values: login state,
 * the current member, location, notification flags and the item being paid for. onCreate sets up
 * the Universal Image Loader singleton once per process, before any screen runs, and
 * getImageLoader hands back that same instance. This class saves none of these fields, so each new
 * process starts them from the defaults below.
 */
package com.solvolia.twooranges.util;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.bean.Member;

/**
 * 全局状态
 */
public class TwoOrangesApplication extends Application {
	private boolean isLogin = false;
	private Member member;
	private String myCity;
	private String lat;
	private String lon;
	/** 推送的cid，由PushService设置 */
	private String geTuiCid;
	private String versionCode;
	private String versionDesc;
	private boolean isUpdate = false;
	private boolean isShowMsg = false;
	/**
	 * Starts true, so PushService shows question notifications until something turns this off.
	 */
	private boolean isQuestionAlert = true;
	private boolean isPushIdea = true;
	/** 正在付款的专家 */
	private Expert expert;
	/** 正在付款的测试 */
	private String test_id;
	/** 拍照的uri和文件路径 */
	private String[] uriAndFileName = new String[2];

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs here, in the Application's onCreate, so the loader is configured before any screen
		// calls ImageLoader.getInstance() to display an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	public boolean getIsLogin() {
		return isLogin;
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public Member getMember() {
		return member;
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public String getMyCity() {
		return myCity;
	}

	public void setMyCity(String myCity) {
		this.myCity = myCity;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getGeTuiCid() {
		return geTuiCid;
	}

	public void setGeTuiCid(String geTuiCid) {
		this.geTuiCid = geTuiCid;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}

	public boolean getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public boolean isShowMsg() {
		return isShowMsg;
	}

	public void setIsShowMsg(boolean isShowMsg) {
		this.isShowMsg = isShowMsg;
	}

	public boolean getIsQuestionAlert() {
		return isQuestionAlert;
	}

	public void setIsQuestionAlert(boolean isQuestionAlert) {
		this.isQuestionAlert = isQuestionAlert;
	}

	public boolean getIsPushIdea() {
		return isPushIdea;
	}

	public void setIsPushIdea(boolean isPushIdea) {
		this.isPushIdea = isPushIdea;
	}

	public Expert getExpert() {
		return expert;
	}

	public void setExpert(Expert expert) {
		this.expert = expert;
	}

	public String getTest_id() {
		return test_id;
	}

	public void setTest_id(String test_id) {
		this.test_id = test_id;
	}

	/**
	 * Returns the stored array itself, so writing into it changes the shared value.
	 */
	public String[] getUriAndFileName() {
		return uriAndFileName;
	}

	/**
	 * Replaces the array rather than filling it, so an array fetched earlier with
	 * getUriAndFileName keeps the old pair.
	 */
	public void setUriAndFileName(String uri, String fileName) {
		uriAndFileName = new String[] { uri, fileName };
	}
}
