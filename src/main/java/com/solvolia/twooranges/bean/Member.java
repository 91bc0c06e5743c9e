/*
 * Builds the logged-in user from a JSON object using optString, so missing keys become empty
 * strings instead of errors, and turns each object in the "child" array into a Child. The setters
 * update single values after later requests.
 */
package com.solvolia.twooranges.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录用户。来自登录返回的整个对象或 user/personal 返回的 data，孩子列表在 "child" 数组中。
 */
public class Member {
	public String id;
	public String nickname;
	/** 没有昵称时为 true，nickname 此时为手机号，只作提示显示 */
	public boolean isNullOfNickName;
	public String avatar;
	public String mobile;
	/** 余额 */
	public String money;
	/** 橙子数（整数） */
	public String gold;
	public String level;
	/** "0" 为非 VIP */
	public String vip_deadline;
	/** child / father / mather */
	public String role;
	public List<Child> childList = new ArrayList<Child>();

	public Member(JSONObject jsonObject) {
		// null (no "data" in the response) gives an empty member.
		if (jsonObject == null)
			jsonObject = new JSONObject();
		this.id = jsonObject.optString("id");
		this.avatar = jsonObject.optString("avatar");
		this.mobile = jsonObject.optString("mobile");
		this.money = jsonObject.optString("money");
		this.gold = jsonObject.optString("gold");
		this.level = jsonObject.optString("level");
		// Defaults to "0" when the key is absent, which the field comment defines as non-VIP.
		this.vip_deadline = jsonObject.optString("vip_deadline", "0");
		this.role = jsonObject.optString("role");
		this.nickname = jsonObject.optString("nickname");
		// An empty nickname and the literal text "null" both count as missing. For example,
		// {"nickname":null,"mobile":"123"} ends with nickname "123" and isNullOfNickName true.
		if (this.nickname.length() == 0 || this.nickname.equals("null")) {
			this.isNullOfNickName = true;
			this.nickname = this.mobile;
		}
		JSONArray children = jsonObject.optJSONArray("child");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				JSONObject child = children.optJSONObject(i);
				// Entries in the array that are not JSON objects are skipped.
				if (child != null)
					childList.add(new Child(child));
			}
		}
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
