/*
 * Builds a VIP level entry from JSON; create reads eight keys and returns null if any is missing
 * or mistyped.
 */
package com.nortator.game.client.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class VipLevelBean {
	public int type, level, start, end, score, salary, gift;
	public String name;

	private VipLevelBean(int t, int l, int s, int e, int g, int sc, int gi, String n) {
		type = t;
		start = s;
		end = e;
		level = l;
		score = sc;
		salary = g;
		gift = gi;
		name = n;
	}

	public VipLevelBean() {
	}

	public static VipLevelBean create(JSONObject json) {
		VipLevelBean result = null;
		try {
			int t = json.getInt("t");
			// Key v holds the level and t the type; the constructor takes salary before score, so
			// the argument order here must match it.
			int l = json.getInt("v");
			int s = json.getInt("s");
			int e = json.getInt("e");
			int g = json.getInt("salary");
			int sc = json.getInt("score");
			int gi = json.getInt("gift");
			String n = json.getString("n");
			result = new VipLevelBean(t, l, s, e, g, sc, gi, n);
		} catch (JSONException e) {
		}
		return result;
	}
}
