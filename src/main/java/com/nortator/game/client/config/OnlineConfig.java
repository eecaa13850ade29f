/*
 * Keeps one process-wide JSON map of online parameters. init reads the bundled asset, keeps its
 * "ver" and merges its "content" object into the map, then asks WebInterface for the "config"
 * resource at that version. The reply arrives on a worker thread through receiveData and is merged
 * over the defaults key by key. Callers read through the static getters, which see an empty object
 * while no instance exists.
 */
package com.nortator.game.client.config;

import android.content.Context;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 在线参数：默认值在 assets/onlineconfig.json 的 "content" 中，启动时由web接口的 "config" 资源更新
 */
public class OnlineConfig implements DataListener {
	private static final String FILE = "onlineconfig.json";
	private static OnlineConfig instance;
	/**
	 * Only grows: a later merge overwrites a key with the same name, so a server value replaces
	 * its default, and no key is ever removed.
	 */
	private JSONObject values = new JSONObject();
	/**
	 * Stays 0 when the asset can't be read or has no "ver", so the request then asks for version
	 * 0.
	 */
	private int version;

	private OnlineConfig() {
	}

	public static synchronized OnlineConfig getInstance() {
		if (instance == null) {
			instance = new OnlineConfig();
		}
		return instance;
	}

	public static synchronized void destroyInstance() {
		instance = null;
	}

	public void init(Context context) {
		try {
			InputStream is = context.getAssets().open(FILE);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
			version = json.optInt("ver");
			merge(json.optJSONObject("content"));
		} catch (Exception e) {
			RuntimeData.log(e);
		}
		WebInterface.getInstance().requestResource(this, version, "config", 0);
	}

	/**
	 * Copies every top-level key of content into values; a null content changes nothing.
	 */
	private synchronized void merge(JSONObject content) throws Exception {
		if (content != null) {
			Iterator<String> keys = content.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, content.get(key));
			}
		}
	}

	@Override
	public void receiveData(DataHandler handler) {
		if (handler.isValid()) {
			try {
				// getJSONObject throws when "msg" is missing, and the catch below only logs it.
				merge(handler.getData().getJSONObject("msg").optJSONObject("content"));
			} catch (Exception e) {
				RuntimeData.log(e);
			}
		}
	}

	private static synchronized JSONObject getValues() {
		// Before getInstance or after destroyInstance this is a fresh empty object, so every
		// lookup yields null.
		return instance == null ? new JSONObject() : instance.values;
	}

	/** 没有该参数时返回null */
	public static String getString(String key) {
		// A missing key gives null; a non-string value comes back as its string form.
		return getValues().optString(key, null);
	}

	public static JSONObject getJsonObject(String key) {
		return getValues().optJSONObject(key);
	}

	/** 审核期间为 "on" */
	public static boolean inReview() {
		// A missing key or any other value counts as not in review.
		return "on".equals(getString("review"));
	}
}
