/*
 * Holds one comment record that refers to some object through the object and object_id fields,
 * copied from JSON or rebuilt from a Parcel. The JSON constructor and the Parcel form cover the
 * same eleven string fields. writeToParcel and the Parcel constructor share one fixed order, which
 * must change in both places together.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CommentInformation implements Parcelable {
    public String id;
    public String user_id;
    public String object;
    public String object_id;
    public String content;
    public String score;
    public String praise;
    public String create_time;
    public String status;
    public String avatar;
    public String nickname;

    /**
     * Each value is read with optString, so a missing key yields an empty string rather than null.
     * With null input every field stays null, as with the no-argument constructor.
     */
    public CommentInformation(JSONObject jsonObject) {
        if(jsonObject != null){
            this.id = jsonObject.optString("id");
            this.user_id = jsonObject.optString("user_id");
            this.object = jsonObject.optString("object");
            this.object_id = jsonObject.optString("object_id");
            this.content = jsonObject.optString("content");
            this.score = jsonObject.optString("score");
            this.praise = jsonObject.optString("praise");
            this.create_time = jsonObject.optString("create_time");
            this.status = jsonObject.optString("status");
            this.avatar = jsonObject.optString("avatar");
            this.nickname = jsonObject.optString("nickname");
        }
    }

    public CommentInformation() {
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.user_id);
        dest.writeString(this.object);
        dest.writeString(this.object_id);
        dest.writeString(this.content);
        dest.writeString(this.score);
        dest.writeString(this.praise);
        dest.writeString(this.create_time);
        dest.writeString(this.status);
        dest.writeString(this.avatar);
        dest.writeString(this.nickname);
    }

    /**
     * Reads fields in the same sequence writeToParcel used, from id through nickname.
     */
    protected CommentInformation(Parcel in) {
        this.id = in.readString();
        this.user_id = in.readString();
        this.object = in.readString();
        this.object_id = in.readString();
        this.content = in.readString();
        this.score = in.readString();
        this.praise = in.readString();
        this.create_time = in.readString();
        this.status = in.readString();
        this.avatar = in.readString();
        this.nickname = in.readString();
    }

    /**
     * Used by Android to rebuild CommentInformation objects and arrays from a Parcel, going
     * through the protected Parcel constructor.
     */
    public static final Creator<CommentInformation> CREATOR = new Creator<CommentInformation>() {
        @Override
        public CommentInformation createFromParcel(Parcel source) {
            return new CommentInformation(source);
        }

        @Override
        public CommentInformation[] newArray(int size) {
            return new CommentInformation[size];
        }
    };
}
