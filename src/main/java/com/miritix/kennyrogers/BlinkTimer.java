package com.miritix.kennyrogers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			public void run() {
				task.run();
				// Posting after the task runs means each tick comes a full half second after the
				// previous one finished.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts blinking; a second start restarts rather than doubling the pace. */
	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
