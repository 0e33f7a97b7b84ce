/*
 * Tracks screen-off and user-unlock broadcasts in static flags and raises IS_NEED_RELOAD once a
 * screen off is followed by an unlock.
 */
package com.dalbelio.doodleeverything;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GameUnlockReceiver extends BroadcastReceiver {
	private static final String TAG = GameUnlockReceiver.class.getSimpleName();
	public static boolean IS_UNLOCK = false;
	public static boolean IS_LOCK = false;
	public static boolean IS_NEED_RELOAD = false;
	
	// A completed lock/unlock pair sets IS_NEED_RELOAD and is cleared.
	private static void setNeedReload() {
		if(IS_LOCK && IS_UNLOCK) {
			IS_NEED_RELOAD = true;
			IS_LOCK = IS_UNLOCK = false;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen off clears any earlier unlock, so only an unlock after a screen off completes the
		// pair; any other action just runs the check again.
		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			IS_UNLOCK = true;
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			IS_UNLOCK = false;
			IS_LOCK = true;
		}
		setNeedReload();
	}
}
