package com.miritix.kennyrogers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a fresh one each call.
 */
final class NotificationIds {
	private static final AtomicInteger next = new AtomicInteger(1);

	private NotificationIds() {
	}

	static int nextId() {
		// Atomic so ids stay distinct across threads; the first is 1.
		return next.getAndIncrement();
	}
}
