/*
 * Stand-in for the Unity engine's player screen (com.unity3d.player.UnityPlayerActivity), the base of the
 * other version's Unity launcher. The engine is not rebuilt: a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
