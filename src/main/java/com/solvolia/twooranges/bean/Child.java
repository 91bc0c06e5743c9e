/*
 * Holds a child profile read from JSON or from a Parcel, and turns the server's is_default text
 * into a boolean.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Child implements Parcelable {
    public String id;
    public String user_id;
    public String brithday;
    public String nickname;
    public String grade;
    public String sex;
    public boolean is_default;

    public Child(JSONObject jsonObject) {
        if(jsonObject != null){
            this.id = jsonObject.optString("id");
            this.user_id = jsonObject.optString("user_id");
            // The key is read exactly as spelled, "brithday", so the string must keep that
            // spelling even if the field is renamed.
            this.brithday = jsonObject.optString("brithday");
            this.nickname = jsonObject.optString("nickname");
            this.grade = jsonObject.optString("grade");
            this.sex = jsonObject.optString("sex");
            // A missing key falls back to "0". Only the exact text "1" makes is_default true, so
            // "true" or "2" give false.
            String is_d = jsonObject.optString("is_default","0");
            this.is_default = is_d.equals("1") ? true : false;
        }
    }

    public Child() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.user_id);
        dest.writeString(this.brithday);
        dest.writeString(this.nickname);
        dest.writeString(this.grade);
        dest.writeString(this.sex);
        dest.writeByte(this.is_default ? (byte) 1 : (byte) 0);
    }

    protected Child(Parcel in) {
        this.id = in.readString();
        this.user_id = in.readString();
        this.brithday = in.readString();
        this.nickname = in.readString();
        this.grade = in.readString();
        this.sex = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written above.
        this.is_default = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel source) {
            return new Child(source);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };
}
