/*
 * Wraps subclass work in a partial CPU wake lock: each intent that reaches the service's worker
 * thread goes to processIntent with the lock held, or without the lock when no power manager is
 * available.
 */
package org.evvirel.mapmanager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakeLockIntentService extends IntentService {

	public WakeLockIntentService(String name) {
		super(name);
	}
	
	// Handles the intent; runs while a partial wake lock is held when one is available.
	abstract protected void processIntent(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			Log.w("MapService", "Power manager is not available.");
			processIntent(intent);
			return;
		}
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapService");
		wakeLock.acquire();
		try {
			processIntent(intent);
		} finally {
			// Released in finally so an exception from processIntent cannot leave the CPU held
			// awake.
			wakeLock.release();
		}
	}
}
