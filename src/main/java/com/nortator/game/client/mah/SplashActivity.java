/*
 * Configures the shared splash screen for this two-player game client. It sets up the fan type,
 * image and sound singletons, opens the runtime database once, and supplies the game intent and
 * the MahController used to start play.
 */
package com.nortator.game.client.mah;

import android.content.Context;
import android.content.Intent;

import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.mah.protocol.GameFanType;
import com.nortator.game.client.mah.protocol.MahController;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.mah.protocol.MahSoundManager;

public class SplashActivity extends com.nortator.game.client.activity.SplashActivity {
	
	@Override
	protected void initInstance(Context context) {
		// The base initialisation runs before the game-specific singletons.
		super.initInstance(context);
		GameFanType.getInstance().init(context);
		MahImageManager.getInstance().init(context);
		MahSoundManager.initInstance(new MahSoundManager(context));
	}
	
	@Override
	protected void initRuntimeData(Context context) {
        // The isInit guard keeps a second launch from opening the database and initialising
        // runtime data again.
        if(!RuntimeData.isInit()) {
        	RuntimeData.initDB(getDbName(), getCryptSeed(),  204);
        	RuntimeData.init(context);
        }
	}

	@Override
	protected int getPlayerCount() {
		
		return 2;
	}

	@Override
	protected Intent newGameIntent() {
		return new Intent(this, GameActivity.class);
	}

	@Override
	protected GameController newGameController() {
		return new MahController(this);
	}

	protected String getDbName() {
		
		return "Mah2DB";
	}

	protected String getCryptSeed() {
		return "com.nortator.game.client.mah";
	}
	
}
