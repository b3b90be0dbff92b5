package com.miritix.kennyrogers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the app's services in a test: Robolectric only records the intents
 * passed to startService, so this creates each started service (one instance per class, as the
 * system keeps it until it stops itself) and delivers the intents to it, and it answers
 * bindService with a service's real binder.
 */
final class ServiceHost {
	/** The actions the app binds its bound services with. */
	private static final Map<Class<?>, String> BIND_ACTIONS = Map.of(
			AudioService.class, "com.miritix.kennyrogers.audio.action.START",
			AudioCacheService.class, "com.miritix.kennyrogers.AudioCache.action.START");

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** The running instance of {@code type}, created (and made bindable) on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		// A service that stopped itself is replaced on next use, as the system would create a
		// fresh one.
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			if (controller != null) {
				controller.destroy();
			}
			Intent intent = new Intent(app, type);
			controller = Robolectric.buildService(type, intent).create();
			running.put(type.getName(), controller);
			// bindService with this action will now return the new instance's binder instead of a
			// stale one.
			if (BIND_ACTIONS.containsKey(type)) {
				Intent bind = new Intent(BIND_ACTIONS.get(type), null, app, type);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), controller.get().onBind(bind));
			}
		}
		return (T) controller.get();
	}

	/** Ends every running service, as the end of the process does, so none outlives its test. */
	void destroyAll() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
	}

	/** Delivers every intent the app has started a service with so far; returns how many. */
	@SuppressWarnings("unchecked")
	int deliverStarted() {
		int delivered = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			ServiceController<? extends Service> controller = running.get(intent.getComponent().getClassName());
			// Each delivery gets the next start id, so a later stopSelf(id) can be compared with
			// the latest start.
			controller.withIntent(intent).startCommand(0, ++startId);
			// a service that stopped itself for good while starting is destroyed, as the system does
			int stopId = shadowOf(controller.get()).getStopSelfId();
			// stopSelf() records 0, and stopSelf(id) ends the service only when id is the latest
			// start id.
			if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == startId)) {
				controller.destroy();
				running.remove(intent.getComponent().getClassName());
			}
			delivered++;
		}
		return delivered;
	}

	/** Delivers started services and runs the main looper until {@code condition} holds. */
	void await(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			deliverStarted();
			// Local broadcasts and other work posted to the main thread run only when the looper
			// is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked once more after the deadline, so a result that arrives just
			// in time still counts.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The short sleep lets background threads, such as network reads, make progress
				// between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
