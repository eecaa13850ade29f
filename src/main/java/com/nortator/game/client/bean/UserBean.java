/*
 * Turns a JSON user record into a UserBean. make returns null for null or empty JSON, and also
 * when any required key is missing, since the bean is handed back only after every read succeeds.
 */
package com.nortator.game.client.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBean {

	public int uid, isInGame, sex, winCount, chairId, tableId, vip, giftCoupon;
	public long bodyGold;
	public String nick, levelName, uidString;

	public static UserBean make(JSONObject json) {
		UserBean result = null;
		try {
			if (null != json && json.length() != 0) {
				UserBean userBean = new UserBean();
				userBean.uid = json.getInt("uid");
				// Decimal text of uid, e.g. 1024 becomes "1024".
				userBean.uidString = userBean.uid + "";
				userBean.nick = json.getString("nick");
				userBean.sex = json.getInt("sex");
				userBean.bodyGold = json.getLong("bodygold");
				userBean.giftCoupon = json.getInt("giftCoupon");
				userBean.vip = json.getInt("vip");
				userBean.isInGame = json.getInt("IsInGame");
				userBean.winCount = json.getInt("winCount");
				userBean.levelName = json.getString("mjlevel");
				result = userBean;
			}
		} catch (JSONException e) {
		}
		return result;
	}

}
