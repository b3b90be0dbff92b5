// Stand-in for the outside rating library's rating.dialog.core.RatingPreferences: the rating
// prompt's counters in the SharedPreferences file "android_rate_pref_file".
package rating.dialog.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatingPreferences {
	private RatingPreferences() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return preferences(context).edit();
	}

	public static int getLaunchTimes(Context context) {
		return preferences(context).getInt("android_rate_launch_times", 0);
	}
}
