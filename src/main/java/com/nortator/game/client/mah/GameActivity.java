/*
 * Game screen that, after the base exit handling, releases the image manager, fan type and sound
 * manager singletons.
 */
package com.nortator.game.client.mah;

import com.nortator.game.client.SoundManager;
import com.nortator.game.client.mah.protocol.GameFanType;
import com.nortator.game.client.mah.protocol.MahImageManager;

/**
 * 麻将游戏主界面
 */
public class GameActivity extends com.nortator.game.client.activity.GameActivity {
	
	@Override
	protected void onExit() {
		super.onExit();
        
		MahImageManager.destroyInstance();
        GameFanType.destroyInstance();
        SoundManager.destroyInstance();
	}
}
