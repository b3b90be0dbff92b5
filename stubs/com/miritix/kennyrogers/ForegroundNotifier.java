// Stand-in for the outside service that is told when the app enters and leaves the foreground:
// none is part of this build.
package com.miritix.kennyrogers;

import android.content.Context;

final class ForegroundNotifier {
	private ForegroundNotifier() {
	}

	static void onForeground() {
	}

	static void onBackground(Context context) {
	}
}
