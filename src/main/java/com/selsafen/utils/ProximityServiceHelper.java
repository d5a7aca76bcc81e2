package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is at the ear during a call.
 */
public class ProximityServiceHelper {

	private static PowerManager.WakeLock wakeLock;

	public static void startService(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"dialer:proximity");
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public static void stopService(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
