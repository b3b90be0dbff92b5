package com.miritix.kennyrogers;

import java.util.Locale;

/**
 * Formats a playback time for the controls.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss" under an hour, "h:mm:ss" from an hour on. */
	static String format(int ms) {
		// Fractions of a second are dropped: 90000 ms gives "1:30", 3725000 ms gives "1:02:05".
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
