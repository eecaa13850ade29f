/*
 * Stand-in for Sina's Weiyouxi SDK (com.weiyouxi.android.sdk.Wyx): the Sina Weibo sign-in and feed this
 * program calls. Not rebuilt: the sign-in signs a local user in at once and a feed is reported as sent;
 * nothing goes anywhere.
 */
package com.weiyouxi.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.weiyouxi.android.sdk.util.WyxAsyncRunner;

public class Wyx {
	/** the local user this stand-in signs in */
	public static final String LOCAL_USER_ID = "1000000001";

	private static Wyx instance;

	private String sessionKey;
	private String userId;
	private long feedId;

	public static synchronized Wyx getInstance() {
		if (instance == null) {
			instance = new Wyx();
		}
		return instance;
	}

	public void init(Activity activity, String appKey, String appSecret, String redirect) {
	}

	/** signs the local user in and sends what == 1 (signed in) to the handler */
	public void openLoginWebView(Handler handler) {
		userId = LOCAL_USER_ID;
		sessionKey = "local-session-" + System.currentTimeMillis();
		handler.sendEmptyMessage(1);
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getCurrentUserId() {
		return userId;
	}

	/** reports the feed as sent, with its id, on the main thread */
	public void sendFeed(String content, byte[] image, int type, final WyxAsyncRunner.RequestListener listener) {
		final String json = "{\"id\":" + (++feedId) + "}";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(json);
			}
		});
	}
}
