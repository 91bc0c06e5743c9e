/*
 * Holds one recommended question. It is built from JSON with optString, so missing keys give empty
 * strings, and it is Parcelable so it can be passed in an Intent or Bundle.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 欢迎页推荐问题（advertisement/recommendlist 的 list 项）
 */
public class QuestionWelcome implements Parcelable {
	public String id;
	public String title;
	public String content;

	public QuestionWelcome(JSONObject jsonObject) {
		this.id = jsonObject.optString("id");
		this.title = jsonObject.optString("title");
		this.content = jsonObject.optString("content");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order id, title, content; the Parcel constructor must read
		// them back in exactly this order.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.content);
	}

	protected QuestionWelcome(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.content = in.readString();
	}

	public static final Parcelable.Creator<QuestionWelcome> CREATOR = new Parcelable.Creator<QuestionWelcome>() {
		@Override
		public QuestionWelcome createFromParcel(Parcel source) {
			return new QuestionWelcome(source);
		}

		@Override
		public QuestionWelcome[] newArray(int size) {
			return new QuestionWelcome[size];
		}
	};
}
