// Stand-in for the crash-reporting service the app glues to: crash reporting is not part of this
// build, so nothing is reported.
package com.miritix.kennyrogers;

import android.app.Application;

final class CrashReporter {
	private CrashReporter() {
	}

	static void init(Application application) {
	}
}
