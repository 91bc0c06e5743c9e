/*
 * Holds a commodity record whose seven text fields are normalised on the way in from JSON, so that
 * none of them is null or the literal text "null". writeToParcel writes the fields in declaration
 * order. The CREATOR rebuilds an object through the no-argument constructor and reads the fields
 * back in that same order.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Commodity implements Parcelable {
    public String title;
    public String author;
    public String content;
    public String cover;
    public String table_img;
    public String recommend;
    public String create_time;

    public Commodity(JSONObject jsonObject) {
        if(jsonObject != null){
            // Each value passes through setJsonToDesSecret. A missing key gives "" from optString,
            // and the text "null" is turned into "".
            this.title = setJsonToDesSecret(jsonObject.optString("title"));
            this.author = setJsonToDesSecret(jsonObject.optString("author"));
            this.content = setJsonToDesSecret(jsonObject.optString("content"));
            this.cover =setJsonToDesSecret(jsonObject.optString("cover"));
            this.table_img =setJsonToDesSecret(jsonObject.optString("table_img"));
            this.recommend =setJsonToDesSecret(jsonObject.optString("recommend"));
            this.create_time =setJsonToDesSecret(jsonObject.optString("create_time"));
        }
    }

    public Commodity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(content);
        dest.writeString(cover);
        dest.writeString(table_img);
        dest.writeString(recommend);
        dest.writeString(create_time);
    }

    /**
     * Returns "" for null, for an empty string or for the literal text "null", and otherwise
     * returns the value unchanged. For example, "null" gives "" and "abc" gives "abc".
     */
    private String setJsonToDesSecret(String jsonValue) {
        return jsonValue == null || jsonValue.length() == 0||jsonValue.equals("null")? "" : jsonValue;
    }

    public static final Creator<Commodity> CREATOR = new Creator<Commodity>() {
        @Override
        public Commodity createFromParcel(Parcel source) {
            // Fields are assigned one by one on a fresh object, and the read order must match
            // writeToParcel. Values read from a parcel are not normalised again.
            Commodity commodity = new Commodity();
            commodity.title = source.readString();
            commodity.author = source.readString();
            commodity.content = source.readString();
            commodity.cover = source.readString();
            commodity.table_img = source.readString();
            commodity.recommend = source.readString();
            commodity.create_time = source.readString();
            return commodity;
        }

        @Override
        public Commodity[] newArray(int size) {
            return new Commodity[size];
        }
    };
}
