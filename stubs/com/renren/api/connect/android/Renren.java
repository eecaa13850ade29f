/*
 * Stand-in for RenRen's Android connect SDK (com.renren.api.connect.android.Renren): the RenRen sign-in and
 * share this program calls. Not rebuilt: the sign-in signs a local user in at once, a share is reported as
 * published; nothing goes anywhere. Listeners are told on the main thread.
 */
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Renren {
	/** the uid of the local user this stand-in signs in */
	public static final String LOCAL_UID = "200000001";

	public interface AuthListener {
		/** values: "uid" and "access_token" */
		void onComplete(Bundle values);
	}

	public interface RequestListener {
		/** response: {"post_id":n} */
		void onComplete(String response);
	}

	private static int postId;

	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public void authorize(Activity activity, final AuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", LOCAL_UID);
		values.putString("access_token", "local-token-" + System.currentTimeMillis());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** shares a text and an optional picture (a file path) */
	public void publishFeed(Activity activity, String message, String picPath, final RequestListener listener) {
		final String response = "{\"post_id\":" + (++postId) + "}";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
