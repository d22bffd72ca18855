// Stand-in for Unity's player, the host program that loads this plug-in; Unity can't run here.
// In a game, Unity brings the real class and this one is left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** Set by the game: the activity that Unity runs in. */
	public static Activity currentActivity;

	/** Logs one line, tag "Unity", where Unity would call the method on the game object. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
