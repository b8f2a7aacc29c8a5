/*
 * Each time onResume() is called, puts the current Unity activity into sticky immersive full
 * screen, hiding the status and navigation bars; releases before KitKat are skipped because the
 * sticky flag needs that release.
 */
package com.obnomex.commons;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class ImmersiveFullScreen {
	public static void onResume() {
		hideSystemUI();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			UnityPlayer.currentActivity.findViewById(android.R.id.content).setSystemUiVisibility(
				View.
				SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
