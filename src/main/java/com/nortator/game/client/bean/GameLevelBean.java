/*
 * Builds a level entry from a JSON object by reading keys s, e, salary and n into start, end,
 * salary and name; create returns null if any key is missing or has the wrong type.
 */
package com.nortator.game.client.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLevelBean {
	public int start, end, salary, index;
	public String name;

	private GameLevelBean(int s, int e, int g, String n) {
		start = s;
		end = e;
		salary = g;
		name = n;
	}

	public GameLevelBean() {
	}

	public static GameLevelBean create(JSONObject json) {
		GameLevelBean result = null;
		try {
			int s = json.getInt("s");
			int e = json.getInt("e");
			int g = json.getInt("salary");
			String n = json.getString("n");
			result = new GameLevelBean(s, e, g, n);
		} catch (JSONException e) {
		}
		return result;
	}
}
