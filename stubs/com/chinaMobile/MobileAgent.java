/*
 * Stand-in for China Mobile's analytics SDK (com.chinaMobile.MobileAgent): only the members this program
 * calls. It sends nothing anywhere.
 */
package com.chinaMobile;

import android.content.Context;

public class MobileAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
