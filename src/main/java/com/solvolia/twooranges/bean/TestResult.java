/*
 * Holds one test result as four strings. The JSON constructor passes each value through
 * setJsonToOffset, so empty and "null" text both end up as empty strings. The Parcel path copies
 * values as written, with CREATOR filling a fresh instance field by field.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**测试结果...
 * 
 */
public class TestResult implements Parcelable {

	public String id;
	public String identity;
	public String age;
	public String content;

	public TestResult(JSONObject json) {
		if(json != null){
			id = setJsonToOffset(json.optString("id"));
			identity = setJsonToOffset(json.optString("identity"));
			age = setJsonToOffset(json.optString("age"));
			content = setJsonToOffset(json.optString("content"));
		}
	}
	public TestResult() {
	}
	public TestResult(String id,String identity,String age,String content) {
		this.id = id;
		this.identity = identity;
		this.age = age;
		this.content = content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.identity);
		dest.writeString(this.age);
		dest.writeString(this.content);
	}


	public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
		@Override
		public TestResult createFromParcel(Parcel source) {
			// Reads fields in writeToParcel's order; no cleaning runs here.
			TestResult testResult = new TestResult();
			testResult.id = source.readString();
			testResult.identity = source.readString();
			testResult.age = source.readString();
			testResult.content = source.readString();
			return testResult;
		}

		@Override
		public TestResult[] newArray(int size) {
			return new TestResult[size];
		}
	};

	/**
	 * Returns "" for null, for empty text, or for the literal text "null", which optString can
	 * return for a JSON null value. Any other string is returned unchanged.
	 */
	private String setJsonToOffset(String s){
		if(s == null || s.length() == 0 || s.equals("null"))
			s = "";
		return s;
	}
}
