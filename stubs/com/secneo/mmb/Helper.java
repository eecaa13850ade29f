/*
 * Stand-in for the SecNeo packer's loader (com.secneo.mmb.Helper), which unpacks a packed app's code at
 * start-up. Nothing here is packed: it does nothing.
 */
package com.secneo.mmb;

import android.content.Context;

public class Helper {

	public static void install(Context context) {
	}
}
