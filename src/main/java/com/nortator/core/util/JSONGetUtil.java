package com.nortator.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON without checked exceptions: a missing or unreadable value gives null or 0.
 */
public class JSONGetUtil {

	/** An empty object when the text is no JSON object. */
	public static JSONObject creatJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static String getStringValue(JSONObject obj, String key) {
		return obj == null || obj.isNull(key) ? null : obj.optString(key, null);
	}

	public static int getIntValue(JSONObject obj, String key) {
		return obj == null ? 0 : obj.optInt(key, 0);
	}

	public static long getLonggValue(JSONObject obj, String key) {
		return obj == null ? 0 : obj.optLong(key, 0);
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONArray getJSONArrayValue(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}
}
