// Stand-in for the outside rating library's rating.dialog.core.RatingDialogManager: holds the
// rating prompt's thresholds and dialog options for the app's context. The prompt itself is not
// part of this build.
package rating.dialog.core;

import android.content.Context;

public final class RatingDialogManager {
	private static RatingDialogManager instance;

	public final Context context;
	public int launchTimes;
	public int installDays;
	public int remindInterval;
	public final DialogOptions dialogOptions = new DialogOptions();

	public static final class DialogOptions {
		public int messageResId;
	}

	private RatingDialogManager(Context context) {
		this.context = context;
	}

	public static synchronized RatingDialogManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new RatingDialogManager(appContext);
		}
		return instance;
	}
}
