/*
 * Checks what the application does at start and across activities. The rate-prompt preferences
 * must keep the first install date and add one to the launch count on each process start. The
 * foreground listener must hear true when the first activity starts and false only when the last
 * one stops. Both tests read the "android_rate_pref_file" preferences the application writes, so
 * the counts build on the start Robolectric already made.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

	@After
	public void tearDown() {
		// The listener is static, so clearing it keeps this test's report list from filling up in
		// later tests.
		AndromoApplication.foregroundListener = null;
	}

	@Test
	public void eachStartKeepsTheInstallDateAndCountsTheLaunch() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
		long installDate = prefs.getLong("android_rate_install_date", 0L);
		assertNotEquals(0L, installDate);
		// Robolectric has already created and started the application once before the test body
		// runs, which is why the count begins at 1.
		assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

		// a second process start over the same preferences
		AndromoApplication second = new AndromoApplication();
		// attachBaseContext is protected on ContextWrapper, so reflection gives the new instance
		// the first one's base context and with it the same preferences file.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, second, "attachBaseContext",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, ((AndromoApplication) app).getBaseContext()));
		second.onCreate();
		assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
		assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
	}

	@Test
	public void foregroundIsReportedOnlyForTheFirstStartAndLastStop() {
		final List<Boolean> reports = new ArrayList<>();
		AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
			public void onForegroundChanged(boolean foreground) {
				reports.add(foreground);
			}
		};
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		// Stopping the second activity while the first is still started must add nothing to the
		// reports.
		second.pause().stop();
		assertEquals(List.of(true), reports);
		first.pause().stop();
		assertEquals(List.of(true, false), reports);
	}
}
