/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): only the message call this program
 * makes. There is no engine to receive it.
 */
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
	}
}
