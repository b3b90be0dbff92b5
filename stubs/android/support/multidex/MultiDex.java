// Stand-in for android.support.multidex.MultiDex: from API 21 on the platform itself loads every
// dex file of the app, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
