/*
 * Holds one past question as thirteen strings, read from a server JSON object or from a Parcel and
 * written back in the same fixed order. There are no setters or derived values; callers read the
 * public fields directly.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**提问历史
 * 
 */
public class QuestionHistory implements Parcelable {

	public String id;
	public String user_id;
	public String child_id;
	public String type;
	public String content;
	public String img_url;
	public String video_url;
	public String city;
	public String status;
	public String grade;
	public String create_date;
	public String timeout;
	public String professor_id;

	/**
	 * Absent keys become empty strings through optString. Passing null skips all parsing and
	 * leaves every field null, like the no-argument constructor.
	 */
	public QuestionHistory(JSONObject json) {
		if (json != null) {
			id = json.optString("id");
			user_id = json.optString("user_id");
			child_id = json.optString("child_id");
			type = json.optString("type");
			content = json.optString("content");
			img_url = json.optString("img_url");
			video_url = json.optString("video_url");
			city = json.optString("city");
			status = json.optString("status");
			grade = json.optString("grade");
			create_date = json.optString("create_date");
			timeout = json.optString("timeout");
			professor_id = json.optString("professor_id");
		}
	}
	
	public QuestionHistory() {
	}


	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes all thirteen fields, which the Parcel constructor reads in this exact order.
		// Adding a field means adding it at the same position in both.
		dest.writeString(this.id);
		dest.writeString(this.user_id);
		dest.writeString(this.child_id);
		dest.writeString(this.type);
		dest.writeString(this.content);
		dest.writeString(this.img_url);
		dest.writeString(this.video_url);
		dest.writeString(this.city);
		dest.writeString(this.status);
		dest.writeString(this.grade);
		dest.writeString(this.create_date);
		dest.writeString(this.timeout);
		dest.writeString(this.professor_id);
	}

	protected QuestionHistory(Parcel in) {
		this.id = in.readString();
		this.user_id = in.readString();
		this.child_id = in.readString();
		this.type = in.readString();
		this.content = in.readString();
		this.img_url = in.readString();
		this.video_url = in.readString();
		this.city = in.readString();
		this.status = in.readString();
		this.grade = in.readString();
		this.create_date = in.readString();
		this.timeout = in.readString();
		this.professor_id = in.readString();
	}

	/**
	 * Required static CREATOR through which Android rebuilds QuestionHistory instances and arrays
	 * from a Parcel.
	 */
	public static final Creator<QuestionHistory> CREATOR = new Creator<QuestionHistory>() {
		@Override
		public QuestionHistory createFromParcel(Parcel source) {
			return new QuestionHistory(source);
		}

		@Override
		public QuestionHistory[] newArray(int size) {
			return new QuestionHistory[size];
		}
	};
}
