/*
 * Base for the app's activities; it passes lifecycle events on to RuntimeData, SoundManager and
 * GameController. The static RuntimeData.recordLifeCycle flag and a per-instance flag together
 * decide whether a stop is reported to the controller. finish clears the instance flag so that the
 * stop which follows is not reported, and it fires ActivityUtil.onHandle. startActivity clears the
 * static flag. Exceptions from receiver registration are logged and swallowed.
 */
package com.nortator.game.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;

public abstract class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	// 默认纪录Activity生命周期为true
	private boolean recordLifeCycle = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeData.onError(this);
	}

	@Override
	public void onBackPressed() {
		// Goes through the overridden finish, so the flags and onHandle run on back as well.
		finish();
	}

	@Override
	public void finish() {
		// Order matters: the static flag is restored, the instance flag is cleared so the later
		// onStop skips controller.onStop, and then onFinish fires the pending listener.
		RuntimeData.recordLifeCycle = true;
		recordLifeCycle = false;
		super.finish();
		onFinish();
	}

	protected void onFinish() {
		ActivityUtil.onHandle();
	}

	/**
	 * 告知系统不用记录生命周期
	 */
	@Override
	public void startActivity(Intent intent) {
		RuntimeData.recordLifeCycle = false;
		super.startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Set before the check below, so sound resumes here whenever a SoundManager exists.
		recordLifeCycle = true;

		super.onResume();
		RuntimeData.onResume(this);
		RuntimeData.log(TAG, "onResume");
		if (SoundManager.getInstance() != null && recordLifeCycle) {
			SoundManager.getInstance().onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		RuntimeData.onPause(this);
		RuntimeData.log(TAG, "onPause");
		if (SoundManager.getInstance() != null && recordLifeCycle) {
			SoundManager.getInstance().onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		RuntimeData.log(TAG, "onStop");
		// False only after finish, so a finishing activity never reports its stop to the
		// controller.
		if (recordLifeCycle) {
			RuntimeData.recordLifeCycle = true;
			GameController controller = GameController.getInstance();
			if(controller != null) {
				controller.onStop(this);
			}
		}
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// Stays null if registration threw, and callers receive that null.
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
		try {
			super.unregisterReceiver(receiver);
		} catch (Exception e) {
			RuntimeData.log(e);
		}
	}

}
