package com.miritix.kennyrogers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist managers report each list they load or expand here.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	/** The list a manager loaded or expanded last, for a running service to pick up. */
	static volatile Playlist managedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
