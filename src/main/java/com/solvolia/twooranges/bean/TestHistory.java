/*
 * Holds one record of a user's test attempt as ten strings. It is filled from a server JSON object
 * or from a Parcel, and written back to a Parcel in the same order. create_date and create_time
 * are read from separate JSON keys and kept apart.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**测试历史
 * 
 */
public class TestHistory implements Parcelable {

	public String id;
	public String user_id;
	public String testing_id;
	public String last_item_no;
	public String create_date;
	public String pay_status;
	public String test_status;
	public String title;
	public String content;
	public String create_time;
	
	/**
	 * Each absent key becomes an empty string; a null json leaves all ten fields null.
	 */
	public TestHistory(JSONObject json) {
		if (json != null) {
			id = json.optString("id");
			user_id = json.optString("user_id");
			testing_id = json.optString("testing_id");
			last_item_no = json.optString("last_item_no");
			create_date = json.optString("create_date");
			pay_status = json.optString("pay_status");
			test_status = json.optString("test_status");
			title = json.optString("title");
			content = json.optString("content");
			create_time = json.optString("create_time");
		}
	}
	
	public TestHistory() {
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
		// The Parcel constructor must read in this exact order, since Parcel strings carry no
		// names.
		dest.writeString(this.id);
		dest.writeString(this.user_id);
		dest.writeString(this.testing_id);
		dest.writeString(this.last_item_no);
		dest.writeString(this.create_date);
		dest.writeString(this.pay_status);
		dest.writeString(this.test_status);
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.create_time);
	}

	protected TestHistory(Parcel in) {
		this.id = in.readString();
		this.user_id = in.readString();
		this.testing_id = in.readString();
		this.last_item_no = in.readString();
		this.create_date = in.readString();
		this.pay_status = in.readString();
		this.test_status = in.readString();
		this.title = in.readString();
		this.content = in.readString();
		this.create_time = in.readString();
	}

	/**
	 * Android locates this static CREATOR to rebuild TestHistory objects and arrays.
	 */
	public static final Creator<TestHistory> CREATOR = new Creator<TestHistory>() {
		@Override
		public TestHistory createFromParcel(Parcel source) {
			return new TestHistory(source);
		}

		@Override
		public TestHistory[] newArray(int size) {
			return new TestHistory[size];
		}
	};
}
