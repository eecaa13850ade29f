/*
 * Lazily created singleton that holds the game helper and the activity manager, and answers the
 * platform login callback by logging it. initContext must run before getGameUtil or
 * getNativeActivityManager return anything but null. The main-thread handler exists from
 * construction.
 */
package cn.pelletia.nanive.crossplatform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.syrerel.platform.Platform;
import cn.syrerel.platform.listener.LoginProcessListener;

/**
 * 统一平台: the game utilities, the activity pages and the platform sign-in, for the Unity shell
 */
public class UnitedPlatform implements LoginProcessListener {
	private static final String TAG = "UnitedPlatform";
	/** 游戏ID (kid) */
	private static final int GAME_ID = 204;

	private static UnitedPlatform instance;

	private GameUtil gameUtil;
	private NativeActivityManager nativeActivityManager;
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so two threads calling it first cannot create two instances.
	 */
	public static synchronized UnitedPlatform getInstance() {
		if (instance == null) {
			instance = new UnitedPlatform();
		}
		return instance;
	}

	public void initContext(Activity activity) {
		// Uses the application context, so the helper does not hold the activity itself.
		gameUtil = new GameUtil(activity.getApplicationContext(), GAME_ID);
		nativeActivityManager = new NativeActivityManager();
	}

	public GameUtil getGameUtil() {
		return gameUtil;
	}

	public int getPlatformUserID() {
		return Platform.getInstance().getUserID();
	}

	public NativeActivityManager getNativeActivityManager() {
		return nativeActivityManager;
	}

	public Handler getMainThreadHandler() {
		return mainThreadHandler;
	}

	@Override
	public void onPlatformLoginResult(int result, int times, String error) {
		LogUtil.log(TAG, "login result=%d times=%d error=%s", result, times, error);
	}
}
