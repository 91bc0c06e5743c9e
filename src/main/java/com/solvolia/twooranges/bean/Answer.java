/*
 * Holds one answer record parsed from a server JSON object, together with its list of per-item
 * contents. The JSON constructor copies the scalar fields first and then calls initDataToList,
 * which needs item_count already set to know how many AnswerContent entries to build from
 * item_list. The object moves between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and the nested list goes through AnswerContent's own
 * CREATOR.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvolia.twooranges.util.MethodUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements Parcelable {
    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        // 重写实现序列化创建对象的方法
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }
        // 重写实现序列化创建list集合的方法
        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
    public String id;
    public String user_id;
    public String testing_id;
    public String last_time;
    public String last_item_no;
    public String create_time;
    public String pay_status;
    public String test_status;
    public String status;
    public String item_count;

    /**
     * Starts empty, so it is never null after the JSON or no-argument constructors. It stays empty
     * when item_count or item_list fail the checks in initDataToList.
     */
    public List<AnswerContent> contentList = new ArrayList<AnswerContent>();

    public Answer() {}

    public Answer(JSONObject jsonObject) {
        if(jsonObject != null){
            this.id = jsonObject.optString("id");
            this.user_id = jsonObject.optString("user_id");
            this.testing_id = jsonObject.optString("testing_id");
            this.last_time = jsonObject.optString("last_time");
            this.last_item_no = jsonObject.optString("last_item_no");
            this.create_time = jsonObject.optString("create_time");
            this.pay_status = jsonObject.optString("pay_status");
            this.test_status = jsonObject.optString("test_status");
            this.status = jsonObject.optString("status");
            this.item_count = jsonObject.optString("item_count");

            // Must run after item_count is assigned above, because initDataToList reads it to
            // decide how many entries to build.
            initDataToList(jsonObject.optString("item_list"));
        }
    }

    /**
     * Builds contentList from item_list, which must be a JSON object keyed "1" up to item_count.
     * For example, item_count "3" and item_list {"1":{..},"2":{..},"3":{..}} give three entries in
     * key order. A missing key such as "2" still adds an AnswerContent, with all its fields null.
     */
    private void initDataToList(String item_list) {
        if(item_count == null || item_count.length() <= 0 || item_count.equals("null"))
            return;
        // Stays -1 when item_count is not an integer text such as "abc", and the next check then
        // returns early.
        int counts = -1;
        try {
            counts = Integer.parseInt(item_count);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if(counts <= 0)
            return ;
        if(MethodUtil.isStringEmpty(item_list)|| item_list.equals("[]"))
            return;
        JSONObject jsonObject = null;
        // JSON array text or other non-object text throws here. jsonObject then stays null and
        // contentList is left as it was.
        try {
            jsonObject = new JSONObject(item_list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonObject != null){
            contentList.clear();
            // Keys are 1-based, so the loop runs from 1 to counts inclusive; with counts 2 it
            // reads "1" and "2".
            for (int i = 1; i <= counts; i++) {
                AnswerContent answerContent = new AnswerContent(jsonObject.optJSONObject(String.valueOf(i)));
                contentList.add(answerContent);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user_id);
        dest.writeString(testing_id);
        dest.writeString(last_time);
        dest.writeString(last_item_no);
        dest.writeString(create_time);
        dest.writeString(pay_status);
        dest.writeString(test_status);
        dest.writeString(status);
        dest.writeString(item_count);
        dest.writeTypedList(contentList);
    }

    protected Answer(Parcel in) {
        id = in.readString();
        user_id = in.readString();
        testing_id = in.readString();
        last_time = in.readString();
        last_item_no = in.readString();
        create_time = in.readString();
        pay_status = in.readString();
        test_status = in.readString();
        status = in.readString();
        item_count = in.readString();
        // Replaces the list set up at construction with the one read from the parcel, in the order
        // writeTypedList wrote it.
        contentList = in.createTypedArrayList(AnswerContent.CREATOR);
    }
}
