/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here). It keeps the current
 * activity and, in place of delivering messages to the game's C# objects, logs each one as
 * "UnitySendMessage <object> <method> <argument>" under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
