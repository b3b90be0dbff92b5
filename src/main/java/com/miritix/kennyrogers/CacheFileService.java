package com.miritix.kennyrogers;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's file services (saver, loader, updater): each handles its requests one at a
 * time off the main thread and answers AudioCacheService by local broadcast.
 */
abstract class CacheFileService extends IntentService {
	/**
	 * Zero means the service never calls startForeground and shows no notification.
	 */
	private final int notificationId;

	/** Set when the service is destroyed; a request still in progress then answers CANCELLED. */
	volatile boolean cancelled;

	/** A notificationId other than 0 is for a service started with startForegroundService. */
	CacheFileService(String name, int notificationId) {
		// IntentService uses the name for its worker thread.
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (notificationId != 0) {
			// Started with startForegroundService, so it must enter the foreground at once.
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so the worker thread, which may still be in a request, sees
		// it; the field is volatile for that reason.
		cancelled = true;
		super.onDestroy();
	}

	/** Sends the reply with CATEGORY_DEFAULT, as AudioCacheService's receivers expect. */
	void answer(Intent reply) {
		// Without the category, receivers that match on it would not get the reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
