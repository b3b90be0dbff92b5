package com.miritix.kennyrogers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme: the toolbar theme's title and subtitle colours, and colour
 * attributes of a context's theme.
 */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource id a theme attribute points at; 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final value, so resourceId names the resource
		// itself rather than another attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** A theme made of the style alone. */
	static Resources.Theme getStyle(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style's values replace any already in the blank theme.
		theme.applyStyle(styleId, true);
		return theme;
	}

	/** The style's primary text colour; -1 when it has none. */
	static int getTitleColor(Resources.Theme style) {
		// -1 is also the ARGB value of opaque white, so a white title colour reads the same as
		// none.
		return color(style, android.R.attr.textColorPrimary, -1);
	}

	/** The style's secondary text colour, or {@code fallback}. */
	static int getSubtitleColor(Resources.Theme style, int fallback) {
		return color(style, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour a theme attribute of the context gives; -1 when none. */
	static int resolveColor(Context context, int attr) {
		return color(context.getTheme(), attr, -1);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, fallback);
		// The array goes back to a shared pool on recycle, so the colour is read before it.
		a.recycle();
		return color;
	}
}
