/*
 * Holds an expert profile parsed from JSON, with both prices cut to whole numbers and the raw JSON
 * text kept alongside. The JSON constructor delegates to setALLParams. That method copies every
 * field, stores jsonObject.toString() before the price fields are rewritten, and then normalises
 * price and promotion_price. The object travels between components as a Parcel, and writeToParcel
 * and the Parcel constructor share one fixed field order that ends with jsonStr and follow.
 */
package com.solvolia.twooranges.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvolia.twooranges.util.MethodUtil;

import org.json.JSONObject;

/*{"identity":"0","remainder_time":"0.0:0",
 "id":"5",
 "email":null,
 "avatar":"dev/avatar/a1.png",
 "name":"A1",
 "sex":"0",
 "province":"0",
 "city":"0",
 "district":"0",
 "address":"1234",
 "school":"丽江学院",
 "title":"天才",
 "desc":"天才",
 "specialty":"修但",
 "achievement":"猪猪侠",
 "auth_info":"uploads/auth/s5.jpg",
 "auth_title":"权威",
 "price":"4",
 "promotion_price":"3",
 "porblem_count":"3",
 "fans_count":"0",
 "comment_count":"0",
 "rank":"0.00",
 "login_time":"1495156201",
 "login_ip":"2130706433",
 "login_times":"6",
 "create_time":"1493012902",
 "create_ip":"2130706433",
 "status":"1",
 "order":"1"}}*/
public class Expert implements Parcelable {
    public String id;
    public String mobile;
    public String email;
    public String avatar;
    public String name;
    public String sex;
    public String province;
    public String city;
    public String district;
    public String address;
    public String school;
    public String title;
    public String desc;
    public String specialty;
    public String achievement;
    public String auth_title;
    public String auth_info;
    public String price;
    public String promotion_price;
    /**
     * Read from the key spelled "porblem_count", as in the sample above.
     */
    public String porblem_count;
    public String fans_count;
    public String comment_count;
    public String rank;
    public String login_time;
    public String login_times;
    public String login_ip;
    public String create_time;
    public String create_ip;
    public String status;
    public String identity;
    /**
     * Read with optInt, so a missing or non-numeric value gives 0.
     */
    public int follow;

    /**
     * Raw JSON text of the source object, taken before the price rewriting, so it keeps the
     * original price strings.
     */
    public String jsonStr;

    /**
     * With null input every string stays null and follow stays 0.
     */
    public Expert(JSONObject jsonObject) {
        if(jsonObject != null){

            setALLParams(jsonObject);
        }
    }

    /**
     * Copies every field with optString. A JSON null, such as the email in the sample above, comes
     * back as the text "null", and a missing key comes back as "".
     */
    private void setALLParams(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.mobile = jsonObject.optString("mobile");
        this.email = jsonObject.optString("email");
        this.avatar = jsonObject.optString("avatar");
        this.name = jsonObject.optString("name");
        this.sex = jsonObject.optString("sex");
        this.province = jsonObject.optString("province");
        this.city = jsonObject.optString("city");
        this.district = jsonObject.optString("district");
        this.address = jsonObject.optString("address");
        this.school = jsonObject.optString("school");
        this.title = jsonObject.optString("title");
        this.desc = jsonObject.optString("desc");
        this.specialty = jsonObject.optString("specialty");
        this.achievement = jsonObject.optString("achievement");
        this.auth_title = jsonObject.optString("auth_title");
        this.auth_info = jsonObject.optString("auth_info");
        this.price = jsonObject.optString("price");
        this.promotion_price = jsonObject.optString("promotion_price");
        this.porblem_count = jsonObject.optString("porblem_count");
        this.fans_count = jsonObject.optString("fans_count");
        this.comment_count = jsonObject.optString("comment_count");
        this.rank = jsonObject.optString("rank");
        this.login_time = jsonObject.optString("login_time");
        this.login_times = jsonObject.optString("login_times");
        this.login_ip = jsonObject.optString("login_ip");
        this.create_time = jsonObject.optString("create_time");
        this.create_ip = jsonObject.optString("create_ip");
        this.status = jsonObject.optString("status");
        this.identity = jsonObject.optString("identity");
        this.follow = jsonObject.optInt("follow");

        // Taken after all fields are copied but before price and promotion_price are changed
        // below, so it reflects the unmodified input.
        this.jsonStr = jsonObject.toString();
        /*price*/
        if(!MethodUtil.isStringEmpty(price)){
            // Truncates toward zero, so "4.80" becomes "4" and "3" stays "3". Unparseable text
            // leaves c at -1 and the field unchanged. A negative price such as "-2" also stays as
            // it is, because c is below zero.
            int c = -1;
            try {
                c = (int) Double.parseDouble(price);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(c >= 0)
                price = String.valueOf(c);
        }
        /*promotion price*/
        if(!MethodUtil.isStringEmpty(promotion_price)){
            // Uses the same truncation as price: "3.99" becomes "3", and text that does not parse
            // is kept unchanged.
            int c = -1;
            try {
                c = (int) Double.parseDouble(promotion_price);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(c >= 0)
                promotion_price = String.valueOf(c);

        }
    }

    public Expert() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.avatar);
        dest.writeString(this.name);
        dest.writeString(this.sex);
        dest.writeString(this.province);
        dest.writeString(this.city);
        dest.writeString(this.district);
        dest.writeString(this.address);
        dest.writeString(this.school);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.specialty);
        dest.writeString(this.achievement);
        dest.writeString(this.auth_title);
        dest.writeString(this.auth_info);
        dest.writeString(this.price);
        dest.writeString(this.promotion_price);
        dest.writeString(this.porblem_count);
        dest.writeString(this.fans_count);
        dest.writeString(this.comment_count);
        dest.writeString(this.rank);
        dest.writeString(this.login_time);
        dest.writeString(this.login_times);
        dest.writeString(this.login_ip);
        dest.writeString(this.create_time);
        dest.writeString(this.create_ip);
        dest.writeString(this.status);
        dest.writeString(this.identity);
        dest.writeString(this.jsonStr);
        dest.writeInt(this.follow);
    }

    /**
     * Prices arrive already truncated, because they were written after normalisation. No rewriting
     * happens here.
     */
    protected Expert(Parcel in) {
        this.id = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.avatar = in.readString();
        this.name = in.readString();
        this.sex = in.readString();
        this.province = in.readString();
        this.city = in.readString();
        this.district = in.readString();
        this.address = in.readString();
        this.school = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        this.specialty = in.readString();
        this.achievement = in.readString();
        this.auth_title = in.readString();
        this.auth_info = in.readString();
        this.price = in.readString();
        this.promotion_price = in.readString();
        this.porblem_count = in.readString();
        this.fans_count = in.readString();
        this.comment_count = in.readString();
        this.rank = in.readString();
        this.login_time = in.readString();
        this.login_times = in.readString();
        this.login_ip = in.readString();
        this.create_time = in.readString();
        this.create_ip = in.readString();
        this.status = in.readString();
        this.identity = in.readString();
        this.jsonStr = in.readString();
        this.follow = in.readInt();
    }

    /**
     * Used by Android to rebuild Expert objects and arrays from a Parcel, going through the
     * protected Parcel constructor.
     */
    public static final Creator<Expert> CREATOR = new Creator<Expert>() {
        @Override
        public Expert createFromParcel(Parcel source) {
            return new Expert(source);
        }

        @Override
        public Expert[] newArray(int size) {
            return new Expert[size];
        }
    };
}
