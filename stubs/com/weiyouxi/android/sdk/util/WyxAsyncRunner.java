/*
 * Stand-in for the Weiyouxi SDK's request runner (com.weiyouxi.android.sdk.util.WyxAsyncRunner): only the
 * listener this program implements.
 */
package com.weiyouxi.android.sdk.util;

public class WyxAsyncRunner {

	public interface RequestListener {
		void onComplete(String json);
	}
}
