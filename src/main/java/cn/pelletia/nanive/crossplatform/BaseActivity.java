package cn.pelletia.nanive.crossplatform;

import android.app.Activity;

/**
 * 浏览器页面的基类: subclasses say what going forward and back does
 */
public abstract class BaseActivity extends Activity {

	protected void goForward() {
	}

	protected void goBack() {
	}
}
