/*
 * Stand-in for Tencent's QQ Open SDK (com.tencent.tauth.Tencent): the QQ sign-in and share this program
 * calls. Not rebuilt: the sign-in signs a local user in at once, a share is reported as done; nothing goes
 * anywhere. Listeners are told on the main thread.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** the open id of the local user this stand-in signs in */
	public static final String LOCAL_OPEN_ID = "LOCALQQUSER00000000000000000001";

	private String openId;
	private String accessToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** signs the local user in; the listener gets {"ret":0,"openid","access_token"} */
	public void login(Activity activity, String scope, IUiListener listener) {
		openId = LOCAL_OPEN_ID;
		accessToken = "local-token-" + System.currentTimeMillis();
		JSONObject values = new JSONObject();
		try {
			values.put("ret", 0);
			values.put("openid", openId);
			values.put("access_token", accessToken);
		} catch (JSONException e) {
		}
		complete(listener, values);
	}

	/** reports the share as done: the listener gets {"ret":0} */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		JSONObject values = new JSONObject();
		try {
			values.put("ret", 0);
		} catch (JSONException e) {
		}
		complete(listener, values);
	}

	private void complete(final IUiListener listener, final Object values) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
