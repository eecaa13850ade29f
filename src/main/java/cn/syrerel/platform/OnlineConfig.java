/*
 * Turns a JSON object of online parameters into a string map through decode, which is the only way
 * to build one because the constructor is private. The getters then answer lookups on that map,
 * and isON and isOFF compare the stored value with on or off, ignoring case.
 */
package cn.syrerel.platform;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

//在线参数
public class OnlineConfig {
	static final String FILE = "onlineconfig.dt";
	private final static String ON = "on";
	private final static String OFF = "off";
	// 键值对
	private Map<String, String> map;

	private OnlineConfig() {
	}

	// 解码函数
	// 如果数据不合法，返回null即可
	static OnlineConfig decode(JSONObject data) {
		if (data == null || data.length() == 0) {
			return null;
		}

		Map<String, String> map = new HashMap<String, String>(data.length());
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = data.optString(key);
			// 过滤非法的键值
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				map.put(key, value);
			}
		}

		// A map left empty after filtering also yields null, so callers get either null or a
		// config with at least one entry.
		if (!map.isEmpty()) {
			OnlineConfig config = new OnlineConfig();
			config.map = map;
			return config;
		}
		return null;
	}

	public boolean has(String name) {
		return map.containsKey(name);
	}

	public boolean isON(String name) {
		String value = map.get(name);
		return ON.equalsIgnoreCase(value);
	}

	public boolean isOFF(String name) {
		String value = map.get(name);
		return OFF.equalsIgnoreCase(value);
	}

	public String get(String name) {
		return map.get(name);
	}
}
