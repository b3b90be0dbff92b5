package com.miritix.kennyrogers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through {@link #setContentView()}, shows its
 * title in the action bar with Up only when a parent screen can be reached, and hands the action
 * bar's colours to {@link #onToolbarSwatchReady(int, int)} once the screen has built its views.
 */
public abstract class AndromoActivity extends Activity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * False hides the action bar in onCreate, so no Up and no colours follow.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Asked once, in onCreate, to decide whether the action bar shows Up.
	 */
	protected abstract boolean isParentReachable();

	/** Fully qualified class names of the screens above this one. */
	public abstract String[] getParentClassNamesArray();

	// Ads, analytics, app indexing, detail panes and custom window colours are not part of this
	// build: the hooks below are never asked, or do nothing.
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public void onDelayedAdLoad() {
	}

	protected void clearGoogleSearchData() {
	}

	protected void cleanMockGooglePlaySearchUrl() {
	}

	protected void updateAdAvailability() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's layout is in place before the action bar is fetched and configured.
		setContentView();
		ActionBar actionBar = getActionBar();
		// A theme without an action bar gives null; then neither Up nor hiding applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Runs after the screen's onCreate, so its views exist when the colours are handed over. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null && actionBar.isShowing()) {
			// Colours are resolved in the bar's themed context, which may differ from the screen's
			// own theme.
			Context barContext = actionBar.getThemedContext();
			onToolbarSwatchReady(ThemeAttrs.resolveColor(barContext, android.R.attr.colorPrimary),
					ThemeAttrs.resolveColor(barContext, android.R.attr.textColorPrimary));
		} else {
			// A hidden or absent bar has no colours to give.
			onToolbarSwatchReady(-1, -1);
		}
	}

	/**
	 * Receives the action bar's background and title colours; -1 where the theme gives none.
	 */
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends building the options menu after a screen has inflated its own items. The flag asks for
	 * the items the app's other screens share; this build has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		// Whatever addSharedItems says, the result is the platform's default for this menu.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up returns to the screen below. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes this screen, so whatever lies below it in the back stack shows; no
		// parent screen is started.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Final, so screens keep their state through onRetainCustomNonConfigurationInstance instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** What the screen keeps across a configuration change; nothing by default. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/** Tells whether a screen's parent screens are part of this app. */
	static class ParentChecker {

		/**
		 * True when one of the screen's parent class names is an activity declared by this app.
		 * The navigation style does not change the answer.
		 */
		boolean isParentAvailable(Activity activity, String navigationStyle) {
			PackageManager packageManager = activity.getPackageManager();
			// The activity must be an AndromoActivity, or the cast throws ClassCastException. An
			// empty array gives false.
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					// Flags 0: only whether the component is declared matters.
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}
}
