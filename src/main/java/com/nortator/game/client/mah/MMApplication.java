/*
 * Registers the WeChat and QQ Zone keys with PlatformConfig when the Application object is built,
 * and calls Helper.install right after the base context is attached.
 */
package com.nortator.game.client.mah;

import android.app.Application;
import android.content.Context;

import com.secneo.mmb.Helper;
import com.umeng.socialize.PlatformConfig;

public class MMApplication extends Application {

	public MMApplication() {
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Helper.install(MMApplication.this);
	}
}
