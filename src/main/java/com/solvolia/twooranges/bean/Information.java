/*
 * Holds one information article parsed from JSON, and turns some server values into display-ready
 * text: a fallback type label, capped counters and a boolean hot flag. Two fields are read from
 * keys spelled differently from their names: author from "auther" and thume_image from "thum_img".
 * The Parcel form writes and reads the same seventeen fields in one fixed order, with is_hot
 * stored as a byte.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvolia.twooranges.util.MethodUtil;

import org.json.JSONObject;

/*{"id":"12","topic_id":"0","title":"你批评的有道理","auther":"佚名","content":"方法分开了房间里的格式方法反反复复反反复复反双方地方给对方是对方给对方否是隔热膜和回复对环法",
 "create_time":"1495161741","image":"",
 "praise_count":"20","comment_count":"100","share_count":"5","click_count":"898","rank":"8","type_text":"关注","is_hot":true,
 "digest":"社会考核vcv水电费第三方都山东地方给对方给对方"}*/
public class Information implements Parcelable {
    public String id;
    public String title;
    public String author;
    public String content;
    public String topic_id;
    public String image;
    public String thume_image;
    public String digest;
    public String create_time;
    public String praise_count;
    public String comment_count;
    public String share_count;
    public String click_count;
    public String rank;
    public String type_text;
    public String url;
    public boolean is_hot;

    /**
     * With null input every string stays null and is_hot stays false.
     */
    public Information(JSONObject jsonObject) {
        if(jsonObject != null){
            this.id = jsonObject.optString("id");
            this.title = jsonObject.optString("title");
            // The key is spelled "auther", as in the sample above.
            this.author = jsonObject.optString("auther");
            this.content = jsonObject.optString("content");
            this.topic_id = jsonObject.optString("topic_id");
            this.image = jsonObject.optString("image");
            this.digest =jsonObject.optString("digest");
            this.create_time = jsonObject.optString("create_time");
            this.praise_count = jsonObject.optString("praise_count");
            this.comment_count = jsonObject.optString("comment_count");
            this.share_count = jsonObject.optString("share_count");
            this.click_count =jsonObject.optString("click_count");
            this.rank = jsonObject.optString("rank");
            this.type_text = jsonObject.optString("type_text");
            // True for the text "1" and for a JSON true, as in the sample above.
            this.is_hot = jsonObject.optString("is_hot").equals("1") || jsonObject.optBoolean("is_hot");
            this.url = jsonObject.optString("url");
            // Read from the "thum_img" key, so a missing key gives an empty string.
            this.thume_image = jsonObject.optString("thum_img");

            // optString can return the text "null", and that case is replaced with a fixed default
            // label. A missing key gives "", which is kept as it is.
            if(type_text.equals("null"))
                type_text = "热点";

            // 宝贝被浏览
            if(!MethodUtil.isStringEmpty(click_count)){

                // Counts above 99 are shown as "99+", so the sample's "898" becomes "99+" while
                // "42" stays. Non-numeric text leaves clicks at -1 and the value unchanged.
                int clicks = -1;
                try {
                    clicks = Integer.parseInt(click_count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(clicks > 99)
                    click_count = "99+";
            }

            // 评论
            if(!MethodUtil.isStringEmpty(comment_count)){

                // Applies the same cap to comments: the sample's "100" becomes "99+", while "99"
                // stays. praise_count and share_count are not capped and keep their raw text.
                int clickComments = -1;
                try {
                    clickComments= Integer.parseInt(comment_count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(clickComments > 99)
                    comment_count = "99+";
            }

        }
    }

    public Information() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.content);
        dest.writeString(this.topic_id);
        dest.writeString(this.image);
        dest.writeString(this.thume_image);
        dest.writeString(this.digest);
        dest.writeString(this.create_time);
        dest.writeString(this.praise_count);
        dest.writeString(this.comment_count);
        dest.writeString(this.share_count);
        dest.writeString(this.click_count);
        dest.writeString(this.rank);
        dest.writeString(this.type_text);
        dest.writeString(this.url);
        dest.writeByte(this.is_hot ? (byte) 1 : (byte) 0);
    }

    protected Information(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.content = in.readString();
        this.topic_id = in.readString();
        this.image = in.readString();
        this.thume_image = in.readString();
        this.digest = in.readString();
        this.create_time = in.readString();
        this.praise_count = in.readString();
        this.comment_count = in.readString();
        this.share_count = in.readString();
        this.click_count = in.readString();
        this.rank = in.readString();
        this.type_text = in.readString();
        this.url = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.is_hot = in.readByte() != 0;
    }

    /**
     * Used by Android to rebuild Information objects and arrays from a Parcel, going through the
     * protected Parcel constructor.
     */
    public static final Creator<Information> CREATOR = new Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel source) {
            return new Information(source);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };
}
