/*
 * Stand-in for the Unity engine's player activity (the engine is not rebuilt here): a plain
 * activity that makes itself the player's current activity on create, as the engine's does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No player view is made or set as content here, unlike the engine's activity, which shows
        // the game in it.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
