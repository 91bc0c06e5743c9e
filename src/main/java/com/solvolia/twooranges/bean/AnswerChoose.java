/*
 * Holds one choice entry, built from JSON, from four explicit values, or from a Parcel. The JSON
 * and Parcel constructors set only no and title, while type and an are set only by the
 * four-argument constructor.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AnswerChoose implements Parcelable {
    public String no;
    public String title;
    public String an;
    public String type;

    public AnswerChoose(JSONObject jsonObject) {
        if(jsonObject != null){
            this.no = jsonObject.optString("no");
            this.title = jsonObject.optString("title");
        }
    }

    public AnswerChoose() {
    }

    public AnswerChoose(String no,String title,String type,String an){
        this.no = no;
        this.title = title;
        this.type = type;
        this.an = an;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.no);
        dest.writeString(this.title);
    }

    protected AnswerChoose(Parcel in) {
        this.no = in.readString();
        this.title = in.readString();
    }

    public static final Creator<AnswerChoose> CREATOR = new Creator<AnswerChoose>() {
        @Override
        public AnswerChoose createFromParcel(Parcel source) {
            return new AnswerChoose(source);
        }

        @Override
        public AnswerChoose[] newArray(int size) {
            return new AnswerChoose[size];
        }
    };
}
