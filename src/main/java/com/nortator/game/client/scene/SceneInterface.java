/*
 * Lifecycle, back-key and command callbacks that a scene exposes, plus its root view and any
 * forward parameters.
 */
package com.nortator.game.client.scene;

import android.os.Bundle;
import android.view.View;

public interface SceneInterface {
	boolean onBack();
	void onUpdate();
	void onReceiveMessage(Object msg);
	void onReceiveCmd(int type, int cmd, Bundle bundle);
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
	
	View getSystemView();
	Bundle getForwardParam();
}
