/*
 * Models a posted question with its media links, counts and price, all kept as strings. It is
 * built from server JSON, from the four-argument upload constructor, or from a Parcel; the upload
 * form blanks most fields so later code sees empty text rather than null. setAll_url and
 * setDefault_url choose image or voice fields by a numeric type, and local flags track playback,
 * upload and error state. Of those flags only isMediaPlay crosses a Parcel, so isUpload, isError
 * and tagOfTime come back at their defaults.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**提问model
 * 
 */
public class Question implements Parcelable {
	public String id;
	public String user_id;
	public String child_id;
	public String type;
	public String professor_id;
	public String content;
	public String avatar;
	public String img_url;
	public String video_url;
	public String video_times;
	public String create_date;
	public String city;
	public String clicks;
	public String comment_count;
	public String price;
	public String pay_status;
	public String status;
	public String user_avatar;//问题发布人的头像
	public String professor_avatar;//回答人的头像
	public String default_img_url;
	public String default_voice_url;
	//自定义属性
	public boolean isMediaPlay = false;//是否正在播放
	public boolean isUpload = false;//上传中的状态...
	public boolean isError = false;//上传中的状态...

	public String tagOfTime;//时间分段标志...
	public Question(){}
	//上传所需...
	public Question(String id,String content,String user_id,String avatar){
		// Every other String field except video_url, video_times and tagOfTime is set to empty
		// text; those three stay null until a setter fills them.
		this.id = id;
		this.content = content;
		this.user_id = user_id;
		this.avatar = avatar;
		this.child_id = "";
		this.type = "";
		this.professor_id = "";
		this.img_url = "";
		this.create_date = "";
		this.city = "";
		this.clicks = "";
		this.comment_count = "";
		this.price = "";
		this.pay_status = "";
		this.status = "";
		this.user_avatar = "";
		this.professor_avatar = "";
		this.default_img_url = "";
		this.default_voice_url = "";
	}
	/**
	 * Flat keys are copied straight from the object. default_img_url, default_voice_url and the
	 * local flags are not read, so they stay null or false.
	 */
	public Question(JSONObject json) {
		if (json != null) {
			id = json.optString("id");
			user_id = json.optString("user_id");
			child_id = json.optString("child_id");
			type = json.optString("type");
			professor_id = json.optString("professor_id");
			content = json.optString("content");
			avatar = json.optString("avatar");
			img_url = json.optString("img_url");
			video_url = json.optString("video_url");
			video_times = json.optString("video_times");
			create_date = json.optString("create_date");
			city = json.optString("city");
			clicks = json.optString("clicks");
			comment_count = json.optString("comment_count");
			price = json.optString("price");
			pay_status = json.optString("pay_status");
			status = json.optString("status");
			// The two avatars live in nested userInfo and professorInfo objects. When either
			// object is absent, its avatar field stays null rather than empty.
			if(json.optJSONObject("userInfo") != null)
				user_avatar = json.optJSONObject("userInfo").optString("avatar");
			if(json.optJSONObject("professorInfo") != null)
				professor_avatar = json.optJSONObject("professorInfo").optString("avatar");
		}
	}
	/**
	 * Type 2 stores the image link in both img_url and default_img_url. Type 3 stores the voice
	 * link in video_url and default_voice_url, plus its duration. Any other type changes nothing;
	 * for example setAll_url(3, x, "v", "15") leaves img_url as it was.
	 */
	public void setAll_url(int type,String img_url,String voice_url,String times){
		if(type == 2){
			this.img_url = img_url;
			this.default_img_url = img_url;
		}else if(type == 3){
			this.video_url = voice_url;
			this.default_voice_url = voice_url;
			this.video_times = times;
		}
	}
	/**
	 * Uses the same type switch as setAll_url but touches only the default fields and video_times,
	 * leaving img_url and video_url unchanged.
	 */
	public void setDefault_url(int type,String img_url,String voice_url,String times){
		if(type == 2){
			this.default_img_url = img_url;
		}else if(type == 3){
			this.default_voice_url = voice_url;
			this.video_times = times;
		}
	}
	public void setDefault_img_url(String default_img_url) {
		this.default_img_url = default_img_url;
	}
	public void setDefault_voice_url(String default_voice_url) {
		this.default_voice_url = default_voice_url;
	}
	public boolean isMediaPlay() {
		return isMediaPlay;
	}

	public void setIsMediaPlay(boolean isMediaPlay) {
		this.isMediaPlay = isMediaPlay;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public boolean isUpload(){
		return isUpload;
	}

	public void setIsUpload(boolean isUpload){
		this.isUpload = isUpload;
	}
	public boolean isError(){
		return isError;
	}

	public void setIsError(boolean isError){
		this.isError = isError;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public void setTagOfTime(String tagOfTime) {
		this.tagOfTime = tagOfTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor read for read, or every later string
		// lands in the wrong field.
		dest.writeString(this.id);
		dest.writeString(this.user_id);
		dest.writeString(this.child_id);
		dest.writeString(this.type);
		dest.writeString(this.professor_id);
		dest.writeString(this.content);
		dest.writeString(this.avatar);
		dest.writeString(this.img_url);
		dest.writeString(this.video_url);
		dest.writeString(this.video_times);
		dest.writeString(this.create_date);
		dest.writeString(this.city);
		dest.writeString(this.clicks);
		dest.writeString(this.comment_count);
		dest.writeString(this.price);
		dest.writeString(this.pay_status);
		dest.writeString(this.status);
		dest.writeString(this.user_avatar);
		dest.writeString(this.professor_avatar);
		dest.writeString(this.default_img_url);
		dest.writeString(this.default_voice_url);
		// Only the playback flag is stored, as one byte written after all the strings.
		dest.writeByte(isMediaPlay ? (byte) 1 : (byte) 0);
	}

	/**
	 * Reads the same sequence writeToParcel writes: twenty-one strings, then one byte for
	 * isMediaPlay.
	 */
	protected Question(Parcel in) {
		this.id = in.readString();
		this.user_id = in.readString();
		this.child_id = in.readString();
		this.type = in.readString();
		this.professor_id = in.readString();
		this.content = in.readString();
		this.avatar = in.readString();
		this.img_url = in.readString();
		this.video_url = in.readString();
		this.video_times = in.readString();
		this.create_date = in.readString();
		this.city = in.readString();
		this.clicks = in.readString();
		this.comment_count = in.readString();
		this.price = in.readString();
		this.pay_status = in.readString();
		this.status = in.readString();
		this.user_avatar = in.readString();
		this.professor_avatar = in.readString();
		this.default_img_url = in.readString();
		this.default_voice_url = in.readString();
		this.isMediaPlay = in.readByte() != 0;
	}

	/**
	 * Android looks up this static CREATOR field to rebuild Question objects and arrays from a
	 * Parcel.
	 */
	public static final Creator<Question> CREATOR = new Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel source) {
			return new Question(source);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};
}
