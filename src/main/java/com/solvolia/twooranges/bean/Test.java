/*
 * Models a test offered to users, with title, pricing, author details and counts kept as strings.
 * The JSON constructor copies each key and then trims whole-number prices, so "12.00" is shown as
 * "12". The Parcel pair copies all seventeen strings unchanged in one fixed order. The
 * single-string constructor sets only the title and leaves every other field null.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvolia.twooranges.util.MethodUtil;

import org.json.JSONObject;

/**测试model
 * 
 */
public class Test implements Parcelable {

	public String id;
	public String title;
	public String image;
	public String price;
	public String promotion_price;
	public String breif;
	public String desc;
	public String grade;
	public String auth_title;
	public String auth_info;
	public String sorce;
	public String click_count;
	public String comment_count;
	public String fans_count;
	public String status;
	public String follow;
	public String rank;

	public Test(String title) {
		this.title = title;
	}
	
	/**
	 * Keys missing from the JSON become empty strings, which the price checks below skip.
	 */
	public Test(JSONObject json) {
		if (json != null) {
			id = json.optString("id");
			title = json.optString("title");
			image = json.optString("image");
			price = json.optString("price");
			promotion_price = json.optString("promotion_price");
			breif = json.optString("breif");
			desc = json.optString("desc");
			grade = json.optString("grade");
			auth_title = json.optString("auth_title");
			auth_info = json.optString("auth_info");
			sorce = json.optString("sorce");
			click_count = json.optString("click_count");
			comment_count = json.optString("comment_count");
			fans_count = json.optString("fans_count");
			status = json.optString("status");
			follow = json.optString("follow");
			rank = json.optString("rank");
			
			//0.00去掉小数点
			if(!MethodUtil.isStringEmpty(price)){
				// -1 marks a failed parse or a price with cents. Because of the ii > 0 guard,
				// "0.00", negative values, "12.50" and unparsable text are kept exactly as
				// received, while "12.00" becomes "12".
				int ii = -1;
				// Double.parseDouble throws NumberFormatException for text such as "free". The
				// exception is caught and printed, so the original string survives.
				try{
					double d = Double.parseDouble(price);
					// Casting truncates toward zero, so the test passes only for whole values:
					// 12.0 == 12 sets ii, while 12.5 != 12 does not. Values past int range clamp
					// and fail the test, and "1e3" passes and becomes "1000".
					if (d == (int) d)
						ii = (int) d;
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if(ii > 0){
					price = String.valueOf(ii);
				}
			}
			
			//0.00去掉小数点
			if(!MethodUtil.isStringEmpty(promotion_price)){
				// Same rule as price: "30.00" becomes "30", while "0.00", "29.90" or text that
				// fails to parse is left unchanged.
				int ii = -1;
				try{
					// Parsed the same way as price, so a whole promotion price such as "30.0"
					// becomes "30".
					double d = Double.parseDouble(promotion_price);
					if (d == (int) d)
						ii = (int) d;
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if(ii > 0){
					promotion_price = String.valueOf(ii);
				}
			}
		}
	}
	
	public Test(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Prices are stored as already trimmed by the JSON constructor. The Parcel constructor
		// reads these seventeen strings back in this same order.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.image);
		dest.writeString(this.price);
		dest.writeString(this.promotion_price);
		dest.writeString(this.breif);
		dest.writeString(this.desc);
		dest.writeString(this.grade);
		dest.writeString(this.auth_title);
		dest.writeString(this.auth_info);
		dest.writeString(this.sorce);
		dest.writeString(this.click_count);
		dest.writeString(this.comment_count);
		dest.writeString(this.fans_count);
		dest.writeString(this.status);
		dest.writeString(this.follow);
		dest.writeString(this.rank);
	}

	protected Test(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.image = in.readString();
		this.price = in.readString();
		this.promotion_price = in.readString();
		this.breif = in.readString();
		this.desc = in.readString();
		this.grade = in.readString();
		this.auth_title = in.readString();
		this.auth_info = in.readString();
		this.sorce = in.readString();
		this.click_count = in.readString();
		this.comment_count = in.readString();
		this.fans_count = in.readString();
		this.status = in.readString();
		this.follow = in.readString();
		this.rank = in.readString();
	}

	/**
	 * Static CREATOR that Android uses to turn a Parcel back into a Test or an array of them.
	 */
	public static final Creator<Test> CREATOR = new Creator<Test>() {
		@Override
		public Test createFromParcel(Parcel source) {
			return new Test(source);
		}

		@Override
		public Test[] newArray(int size) {
			return new Test[size];
		}
	};
}
