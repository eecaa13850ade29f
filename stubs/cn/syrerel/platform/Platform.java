/*
 * Stand-in for the "platform" account SDK the other version signed in through (cn.syrerel.platform.Platform):
 * only the members its classes call. Not rebuilt: a sign-in (third-party or from a web page) signs a local
 * user in at once, holds a session id and tells the listener; nothing goes anywhere.
 */
package cn.syrerel.platform;

import cn.pelletia.nanive.crossplatform.LogUtil;
import cn.syrerel.platform.listener.LoginProcessListener;

import java.util.HashMap;

public class Platform {
	private static final String TAG = "Platform";
	/** the user id of the local user this stand-in signs in */
	public static final int LOCAL_USER_ID = 1;

	private static Platform instance;

	private LoginProcessListener loginListener;
	private String sessionID;
	private int userID;

	public static synchronized Platform getInstance() {
		if (instance == null) {
			instance = new Platform();
		}
		return instance;
	}

	public String getSessionID() {
		return sessionID;
	}

	/** 0 before a sign-in */
	public int getUserID() {
		return userID;
	}

	public void registerLoginProcessListener(LoginProcessListener listener) {
		loginListener = listener;
	}

	public void thirdSdkLogin(int sdk, HashMap<String, String> params) {
		LogUtil.log(TAG, "thirdSdkLogin sdk=%d", sdk);
		signIn(loginListener);
	}

	public void loginWebview(LoginProcessListener listener) {
		signIn(listener);
	}

	public void webviewPayFinish(String result, String msg) {
		LogUtil.log(TAG, "webviewPayFinish result=%s msg=%s", result, msg);
	}

	private void signIn(LoginProcessListener listener) {
		userID = LOCAL_USER_ID;
		sessionID = "local-session-" + System.currentTimeMillis();
		if (listener != null) {
			listener.onPlatformLoginResult(Constants.SUCCESS, 1, null);
		}
	}
}
