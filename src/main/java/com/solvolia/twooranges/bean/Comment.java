/*
 * Holds one comment record copied field by field from a JSON object, and carries it between
 * Android components as a Parcel. The JSON and Parcel constructors fill the same ten string
 * fields. writeToParcel and the Parcel constructor must keep the same order, because a Parcel
 * stores values by position, not by name.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Comment implements Parcelable {
    public String id;
    public String content;
    public String score;
    public String praise;
    public String create_date;
    public String status;
    public String nickname;
    public String avatar;
    public String problem_id;
    public String user_id;

    /**
     * optString gives an empty string for a missing key. With null input every field stays null,
     * just as with the no-argument constructor.
     */
    public Comment(JSONObject jsonObject) {
        if(jsonObject != null){
            this.id = jsonObject.optString("id");
            this.content = jsonObject.optString("content");
            this.score = jsonObject.optString("score");
            this.praise = jsonObject.optString("praise");
            this.create_date = jsonObject.optString("create_date");
            this.status = jsonObject.optString("status");
            this.nickname = jsonObject.optString("nickname");
            this.avatar = jsonObject.optString("avatar");
            this.problem_id = jsonObject.optString("problem_id");
            this.user_id = jsonObject.optString("user_id");
        }
    }

    public Comment() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.content);
        dest.writeString(this.score);
        dest.writeString(this.praise);
        dest.writeString(this.create_date);
        dest.writeString(this.status);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeString(this.problem_id);
        dest.writeString(this.user_id);

    }

    /**
     * Reads the ten strings in exactly the order writeToParcel wrote them.
     */
    protected Comment(Parcel in) {
        this.id = in.readString();
        this.content = in.readString();
        this.score = in.readString();
        this.praise = in.readString();
        this.create_date = in.readString();
        this.status = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.problem_id = in.readString();
        this.user_id = in.readString();
    }

    /**
     * Used by Android to rebuild Comment objects and arrays from a Parcel, going through the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
