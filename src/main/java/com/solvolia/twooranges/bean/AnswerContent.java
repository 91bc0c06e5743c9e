/*
 * Holds one item of an answer: text fields copied from a JSON object, plus a selection flag kept
 * only in memory. Answer builds one of these from each numbered entry of its item list. The source
 * JSONObject is kept in jsonStr, and both it and isChoose survive the Parcel round trip, with the
 * JSON object carried as text.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerContent implements Parcelable {
    public String no;
    public String type_text;
    public String type;
    public String title;
    public String subject_id;
    public String score;
    public String a;
    public String as;
    public String b;
    public String bs;
    public String c;
    public String cs;
    public String d;
    public String ds;
    public String e;
    public String es;
    public String f;
    public String fs;
    public String g;
    public String gs;
    public String h;
    public String hs;
    public String i;
    public String is;
    public String j;
    public String js;

    /**
     * Holds the JSONObject passed to the constructor itself, not a string. It stays null when that
     * object was null.
     */
    public JSONObject jsonStr;
    /**
     * Never read from JSON. It starts false and changes only through setIsChoose or when read from
     * a parcel.
     */
    public boolean isChoose;

    public boolean isChoose() {
        return isChoose;
    }
    public void setIsChoose(boolean b){
        isChoose = b;
    }

    /**
     * Every field is read with optString, so a missing key gives an empty string. With null input
     * all fields, jsonStr included, stay null.
     */
    public AnswerContent(JSONObject jsonObject) {
        if(jsonObject != null){
            this.jsonStr = jsonObject;
            this.no = jsonObject.optString("no");
            this.type_text = jsonObject.optString("type_text");
            this.type = jsonObject.optString("type");
            this.title = jsonObject.optString("title");
            this.subject_id = jsonObject.optString("subject_id");
            this.score = jsonObject.optString("score");
            this.a = jsonObject.optString("a");
            this.as = jsonObject.optString("as");
            this.b = jsonObject.optString("b");
            this.bs = jsonObject.optString("bs");
            this.c = jsonObject.optString("c");
            this.cs = jsonObject.optString("cs");
            this.d = jsonObject.optString("d");
            this.ds = jsonObject.optString("ds");
            this.e = jsonObject.optString("e");
            this.es = jsonObject.optString("es");
            this.f = jsonObject.optString("f");
            this.fs = jsonObject.optString("fs");
            this.g = jsonObject.optString("g");
            this.gs = jsonObject.optString("gs");
            this.h = jsonObject.optString("h");
            this.hs = jsonObject.optString("hs");
            this.i = jsonObject.optString("i");
            this.is = jsonObject.optString("is");
            this.j = jsonObject.optString("j");
            this.js = jsonObject.optString("js");
        }
    }

    public AnswerContent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.no);
        dest.writeString(this.type_text);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.subject_id);
        dest.writeString(this.score);
        dest.writeString(this.a);
        dest.writeString(this.as);
        dest.writeString(this.b);
        dest.writeString(this.bs);
        dest.writeString(this.c);
        dest.writeString(this.cs);
        dest.writeString(this.d);
        dest.writeString(this.ds);
        dest.writeString(this.e);
        dest.writeString(this.es);
        dest.writeString(this.f);
        dest.writeString(this.fs);
        dest.writeString(this.g);
        dest.writeString(this.gs);
        dest.writeString(this.h);
        dest.writeString(this.hs);
        dest.writeString(this.i);
        dest.writeString(this.is);
        dest.writeString(this.j);
        dest.writeString(this.js);
        // A null object is written as a null string, which the reader maps back to null rather
        // than parsing it.
        dest.writeString(this.jsonStr == null ? null : this.jsonStr.toString());
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.isChoose ? (byte) 1 : (byte) 0);
    }

    protected AnswerContent(Parcel in) {
        this.no = in.readString();
        this.type_text = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.subject_id = in.readString();
        this.score = in.readString();
        this.a = in.readString();
        this.as = in.readString();
        this.b = in.readString();
        this.bs = in.readString();
        this.c = in.readString();
        this.cs = in.readString();
        this.d = in.readString();
        this.ds = in.readString();
        this.e = in.readString();
        this.es = in.readString();
        this.f = in.readString();
        this.fs = in.readString();
        this.g = in.readString();
        this.gs = in.readString();
        this.h = in.readString();
        this.hs = in.readString();
        this.i = in.readString();
        this.is = in.readString();
        this.j = in.readString();
        this.js = in.readString();
        // The JSON text is parsed back into a new JSONObject. If parsing fails, the exception is
        // printed, jsonStr stays null and reading goes on, so the isChoose byte is still read from
        // the right position.
        String json = in.readString();
        try {
            this.jsonStr = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any nonzero byte reads as true.
        this.isChoose = in.readByte() != 0;
    }

    public static final Creator<AnswerContent> CREATOR = new Creator<AnswerContent>() {
        @Override
        public AnswerContent createFromParcel(Parcel source) {
            return new AnswerContent(source);
        }

        @Override
        public AnswerContent[] newArray(int size) {
            return new AnswerContent[size];
        }
    };
}
