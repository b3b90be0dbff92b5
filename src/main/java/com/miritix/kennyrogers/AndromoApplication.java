/*
 * Tracks whether any activity is started so a static listener hears when the app enters or leaves
 * the foreground, and keeps the resources and application context in static fields for the rest of
 * the app. attachBaseContext installs multidex before onCreate runs. onCreate registers the
 * lifecycle counter, stores the statics, runs the init helpers and sets up the rating dialog. It
 * also writes the install time on the first launch and raises the stored launch count on every
 * process start.
 */
package com.miritix.kennyrogers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

import rating.dialog.core.RatingDialogManager;
import rating.dialog.core.RatingPreferences;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	/**
	 * Public and static so other code can set it; while it is null, foreground changes are counted
	 * but no one is told.
	 */
	public static ForegroundListener foregroundListener;
	/**
	 * Null until onCreate has run, so getAppContext returns null if called earlier.
	 */
	private static Context appContext;

	public interface ForegroundListener {
		public void onForegroundChanged(boolean foreground);
	}

	// number of started activities; the app is in the foreground while it is above zero
	public int startedCount = 0;

	public static Context getAppContext() {
		return appContext;
	}

	static void notifyForeground(boolean foreground) {
		if (foreground) {
			ForegroundNotifier.onForeground();
		} else {
			ForegroundNotifier.onBackground(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Done in attachBaseContext so the extra dex files are loadable before onCreate touches
		// classes that live in them.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
				// Only the step from 0 to 1 fires; when one activity starts before another stops,
				// the count goes 1, 2, 1 and no event is sent.
				if (startedCount == 1 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedCount--;
				// Only the step from 1 to 0 reports the background.
				if (startedCount == 0 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(false);
				}
			}
		});
		resources = getResources();
		appContext = getApplicationContext();
		AppInitializer.init();
		CrashReporter.init(this);
		RatingDialogManager appRate = RatingDialogManager.getInstance(this);

		appRate.launchTimes = 1;
		appRate.installDays = 0;
		appRate.remindInterval = 1;
		appRate.dialogOptions.messageResId = R.string.rate_popup_text;

		// store the install date on the first launch, then count this launch
		if (appRate.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
			// The stored date reads as 0 when the key is missing, so this branch runs once per
			// install unless the preference file is cleared.
			SharedPreferences.Editor installEditor = RatingPreferences.getEditor(appRate.context);
			installEditor.putLong("android_rate_install_date", new Date().getTime());
			installEditor.apply();
		}
		// Adds one to the stored count on every onCreate, so a first launch stores 1.
		int launchTimes = RatingPreferences.getLaunchTimes(appRate.context) + 1;
		SharedPreferences.Editor launchEditor = RatingPreferences.getEditor(appRate.context);
		launchEditor.putInt("android_rate_launch_times", launchTimes);
		launchEditor.apply();
	}
}
