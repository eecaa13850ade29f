/*
 * Hosts the Unity player and wires native services into it. onCreate registers a broadcast
 * receiver that turns the com.jalnezo.lib.goPayment action into a Unity message. It keeps the
 * screen on and sets up RuntimeData and UnitedPlatform before super.onCreate, then the native
 * activity manager and the QQ helper after it. Activity results go to UMShareAPI, and resume and
 * pause go to two statistics agents. LoadAB returns the full bytes of a named asset.
 */
package com.nortator.game.client.mah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import cn.pelletia.nanive.crossplatform.RuntimeData;
import cn.pelletia.nanive.crossplatform.UnitedPlatform;

import com.chinaMobile.MobileAgent;
import com.jalnezo.client.QQ.QQInterface;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnityPlayerNativeGameActivity extends UnityPlayerActivity {
	Context mContext = null;
	protected AssetManager assetManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before anything else in onCreate, and unregistered in onDestroy.
		registerPaymentReceiver();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		RuntimeData.getInstance().initContext(getApplicationContext());
		UnitedPlatform.getInstance().initContext(this);
		// UnitedPlatform gets this activity before super.onCreate; the native activity manager and
		// QQInterface are set up only after it.
		super.onCreate(savedInstanceState);
		UnitedPlatform.getInstance().getNativeActivityManager().firstToInitNativeActivity(getApplicationContext());
		QQInterface.GetInstance().Init(this);
		assetManager = this.getAssets();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; an IOException is swallowed,
	 * and the bytes read up to that point are returned.
	 */
	private byte[] readtextbytes(InputStream istream) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = istream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
			istream.close();
		} catch (IOException e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Opens the named file through the AssetManager saved at the end of onCreate and returns its
	 * bytes.
	 */
	public byte[] LoadAB(String filename) {
		byte[] data = null;
		InputStream istream = null;
		try {
			istream = assetManager.open(filename);
		} catch (IOException e) {
			Log.v("unity", e.getMessage());
		}
		data = readtextbytes(istream);
		return data;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to UMShareAPI after the Unity activity has handled it.
		UMShareAPI.get(UnityPlayerNativeGameActivity.this).onActivityResult(requestCode, resultCode, data);
	}

	GoPaymentBroadCast goPaymentBroadCast;

	@Override
	protected void onDestroy() {
		// Nulling the field after unregistering makes a second onDestroy skip the unregister.
		if (goPaymentBroadCast != null) {
			unregisterReceiver(goPaymentBroadCast);
			goPaymentBroadCast = null;
		}
		super.onDestroy();
	}

	private void registerPaymentReceiver() {
		goPaymentBroadCast = new GoPaymentBroadCast();
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction("com.jalnezo.lib.goPayment");
		registerReceiver(goPaymentBroadCast, messageFilter);
	}


	private class GoPaymentBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("test", "GoPaymentBroadCast");
			// Calls WebNotifyGotoPayment on the NativePlatformMessageManager object with an empty
			// argument for each broadcast received.
			UnityPlayer.UnitySendMessage("NativePlatformMessageManager", "WebNotifyGotoPayment", "");
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A failure in the mobile analytics agent is logged and does not stop the MobclickAgent
		// call that follows; onPause does the same.
		try {
			com.chinaMobile.MobileAgent.onResume(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}


		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			com.chinaMobile.MobileAgent.onPause(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MobclickAgent.onPause(mContext);
	}
}
