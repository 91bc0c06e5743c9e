/*
 * Holds one pushed message tied to a problem. It is filled either from a JSON object or from a
 * Parcel, and written back to a Parcel so it can pass between Android components. isRead is only
 * ever set locally: the JSON constructor never reads it, while the Parcel pair carries it as a
 * trailing byte.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 消息推送
 *
 */
public class PushMessage implements Parcelable {
	public String id;
	public String problem_id;
	public String message;//内容
	public String create_date;
	public String problem_status;
	public String problem_content;
	public int status;
	public boolean isRead=false;//是否已读

	public PushMessage() {
	}

	public void setIsRead(boolean isRead){
		this.isRead = isRead;
	}

	/**
	 * Each key missing from the JSON yields an empty string, or 0 for status. A null json leaves
	 * every String field null and status at 0.
	 */
	public PushMessage(JSONObject json) {
		if (json != null) {
			id = json.optString("id");
			problem_id = json.optString("problem_id");
			message = json.optString("message");
			create_date = json.optString("create_date");
			problem_status = json.optString("problem_status");
			problem_content = json.optString("problem_content");
			status = json.optInt("status");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.problem_id);
		dest.writeString(this.message);
		dest.writeString(this.create_date);
		dest.writeString(this.problem_status);
		dest.writeString(this.problem_content);
		dest.writeInt(this.status);
		// Written last, after status, in the same order the Parcel constructor reads it back; 1
		// means read.
		dest.writeByte(isRead ? (byte) 1 : (byte) 0);
	}

	protected PushMessage(Parcel in) {
		this.id = in.readString();
		this.problem_id = in.readString();
		this.message = in.readString();
		this.create_date = in.readString();
		this.problem_status = in.readString();
		this.problem_content = in.readString();
		this.status = in.readInt();
		this.isRead = in.readByte() != 0;
	}

	public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
		@Override
		public PushMessage createFromParcel(Parcel source) {
			return new PushMessage(source);
		}

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}
	};
}
