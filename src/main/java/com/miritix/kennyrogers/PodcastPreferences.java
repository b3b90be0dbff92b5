package com.miritix.kennyrogers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The preferred player type; STREAM until another is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant, for example one since renamed.
		return PlayerType.valueOf(name);
	}
}
