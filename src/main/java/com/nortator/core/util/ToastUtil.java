/*
 * Shows a long, centred toast from any thread by posting the work to the activity's UI thread. One
 * static Toast is reused, so each new message replaces the text of the shown one instead of
 * queueing behind it.
 */
package com.nortator.core.util;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	private static Toast toast;

	public static void showToast(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null == toast) {
					// The shared toast is bound to the activity passed on the first call.
					toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
				} else {
					toast.setText(msg);
				}
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
}
