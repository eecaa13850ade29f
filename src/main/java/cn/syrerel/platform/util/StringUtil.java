/*
 * Parses an HTTP query string into a map of keys to URL-decoded values.
 */
package cn.syrerel.platform.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import cn.pelletia.nanive.crossplatform.LogUtil;

public class StringUtil {

	/**
	 * "a=1&b=%E4%B8%AD" -> {a=1, b=中}; values are URL-decoded (UTF-8), a pair without '=' gets ""
	 */
	public static HashMap<String, String> parseHttpQuery(String query) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		// Empty pairs such as the one in "a=1&&b=2" give an empty key and are skipped; a repeated
		// key keeps its last value.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				// If decoding fails, as with "%zz", the raw value is kept.
				value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.log(e);
			} catch (IllegalArgumentException e) {
				LogUtil.log(e);
			}
			if (key.length() > 0) {
				map.put(key, value);
			}
		}
		return map;
	}
}
