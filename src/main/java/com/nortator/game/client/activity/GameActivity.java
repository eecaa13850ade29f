/*
 * Abstract base activity that hosts the game scenes run by the GameController singleton. onCreate
 * ends the process if the app was already released or no controller exists. Otherwise, on a first
 * launch it forwards to the home layout, and outside DEBUG it also sends feedback and checks for
 * updates. If a scene already exists, it moves that scene's view into this activity, and if that
 * fails it forwards to the current or home layout. Lifecycle callbacks are passed to the
 * controller when one exists. A back press goes to the controller first, then to an exit prompt
 * whose OK tears down the singletons in onExit and kills the process.
 */
package com.nortator.game.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.nortator.R;
import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.FeedbackClientInfo;
import com.nortator.game.client.GameController;
import com.nortator.game.client.GameLevel;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.scene.SceneInterface;
import com.nortator.game.client.update.AppUpdater;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.util.Utils;
import com.weiyouxi.android.sdk.Wyx;

public abstract class GameActivity extends Activity {

	private static final String TAG = "GameActivity";
	/**
	 * Set by exit so that an activity created later ends the process instead of running on
	 * destroyed singletons.
	 */
	private volatile boolean released;
	private AlertDialog exitDialog;

	@Override
	public void onCreate(Bundle bundle) {
		RuntimeData.log(TAG, "onCreate");

		// Both checks end the process with status 10 before super.onCreate runs.
		if (released) {
			RuntimeData.log(TAG, "Application is released. Caused by: GameActivity.onCreate()");
			System.exit(10);
			return;
		} else if (GameController.getInstance() == null) {
			RuntimeData.log(TAG, "GameController is null. Caused by: GameActivity.onCreate()");
			System.exit(10);
			return;
		}
		super.onCreate(bundle);
		initThirdSDK();
		boolean error = false;
		GameController controller = GameController.getInstance();
		controller.onCreat(this);
		// The home layout id is also the fallback in the error path below.
		int firstLayout = controller.getHomeMapLayoutID();
		SceneInterface currentScene = controller.getCurrentScene();
		// No current scene means a fresh start. The home layout opens, and outside DEBUG feedback
		// is sent before the update check.
		if (currentScene == null) {
			controller.forward(firstLayout);
			if (!RuntimeData.DEBUG) {// 意见反馈和检测新版本（先意见反馈）
				FeedbackClientInfo.feedback();// 意见反馈
				requestUpdateApp();
			}
		} else {
			// An existing scene view must leave its old parent before setContentView, because a
			// view can have only one parent.
			if (currentScene.getSystemView() != null) {
				View view = currentScene.getSystemView();
				ViewParent parent = view.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(view);
					setContentView(view);
					RuntimeData.log(TAG, "setContentView");
				} else {
					error = true;
					RuntimeData.log(TAG, "not ViewGroup");
				}
			} else {
				error = true;
				RuntimeData.log(TAG, "scene not View");
			}
		}

		// If reusing the view failed, the scene is rebuilt from the current layout id, or from the
		// home layout when that id is not positive.
		if (error) {
			int layoutId = controller.getCurrentLayoutId();
			if(layoutId <=0){
				layoutId = controller.getHomeMapLayoutID();
			}
			controller.forward(layoutId);
		}
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// A failed registration is logged and returns null instead of throwing.
		Intent intent = null;
		try {
			intent = super.registerReceiver(receiver, filter);
		} catch (Exception e) {
			RuntimeData.log(e);
		}
		return intent;
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// Unregistering a receiver that was never registered throws; here that is logged and
		// swallowed.
		try {
			super.unregisterReceiver(receiver);
		} catch (Exception e) {
			RuntimeData.log(e);
		}
	}

	@Override
	protected void onStart() {
		RuntimeData.log(TAG, "onStart");
		super.onStart();
		GameController controller = GameController.getInstance();
		// Each lifecycle relay null-checks the controller, because onExit destroys the instance.
		if (controller != null) {
			controller.onStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		RuntimeData.onResume(this);
		RuntimeData.log(TAG, "onResume");
		GameController controller = GameController.getInstance();
		if (controller != null) {
			controller.onResume(this);
		}
		// Cancels the notification with this fixed id each time the activity resumes.
		cancelNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RuntimeData.onPause(this);
		RuntimeData.log(TAG, "onPause");
		GameController controller = GameController.getInstance();
		if (controller != null) {
			controller.onPause(this);
		}

		// An open exit dialog is dismissed when the activity pauses.
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		RuntimeData.log(TAG, "onStop");
		GameController controller = GameController.getInstance();
		if (controller != null) {
			controller.onStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		RuntimeData.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys always adjust the music stream, show the system volume UI and report the
		// key as handled. All other keys get the default handling.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager adjust = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			adjust.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager adjust1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			adjust1.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// back() returns false when the controller has nothing to go back to, and then the exit
		// prompt appears.
		if (!GameController.getInstance().back()) {
			showExitDialog();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Clears RuntimeData.recordLifeCycle before every activity started through this method.
		RuntimeData.recordLifeCycle = false;
		super.startActivity(intent);
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(20121517);
	}

	/**
	 * Sets released first, then tears down the singletons, finishes, and ends the process with
	 * status 0.
	 */
	private void exit() {
		RuntimeData.log(TAG, "exit");
		released = true;
		onExit();
		finish();
		System.exit(0);
	}

	private void showExitDialog() {
		// The dialog is built once and reused. Cancel has no listener, so it only closes the
		// dialog.
		if (exitDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(GameController.getInstance().getAppName());
			builder.setMessage(R.string.warn_exit);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, null);
			exitDialog = builder.create();
		}
		exitDialog.show();
	}

	protected void requestUpdateApp() {
		// The update check runs only when there is an internet connection.
		if (Utils.hasInternet(this)) {
			AppUpdater updater = new AppUpdater(RuntimeData.GAME_KIND_ID, RuntimeData.SOURCE, true);
			updater.updateApp();
		}
	}

	/**
	 * The controller gets onDestroy before its instance is destroyed, and the other singletons and
	 * level tables are released after that.
	 */
	protected void onExit() {
		GameController controller = GameController.getInstance();
		if (controller != null) {
			controller.onDestroy(this);
		}
		GameController.destroyInstance();
		PlayerInfoManager.destroyInstance();
		MatchPlayerInfoManager.destroyInstance();
		UserInfo.destroyInstance();
		WebInterface.destoryInstance();
		OnlineConfig.destroyInstance();
		OnlineResource.destroyInstance();
		GameLevel.release();
		VipLevel.release();
	}

	protected void initThirdSDK() {
		RuntimeData.onError(this);
		Wyx.getInstance().init(this, "YOUR_APP_KEY",
				"YOUR_APP_SECRET", "");
	}

}
