package com.miritix.kennyrogers;

import android.content.Context;

/**
 * The app's label, as the manifest names it.
 */
final class AppLabel {
	private AppLabel() {
	}

	/** The string resource of the application's label. */
	static int getLabelId(Context context) {
		// 0 when the manifest gives the label as a plain string, not a resource.
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelId) {
		return context.getString(labelId);
	}
}
