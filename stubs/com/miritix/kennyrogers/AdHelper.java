// Stand-in for the ad service the screens glue to: ads are not part of this build, so no ad is
// loaded and the ad layout stays empty.
package com.miritix.kennyrogers;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onActivityRestart() {
	}
}
