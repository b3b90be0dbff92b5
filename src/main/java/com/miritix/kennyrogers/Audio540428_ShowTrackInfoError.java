package com.miritix.kennyrogers;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast saying track info could not be
 * loaded.
 */
final class Audio540428_ShowTrackInfoError implements Runnable {
	final Audio540428 owner;


	Audio540428_ShowTrackInfoError(Audio540428 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removing the dialog drops it, so the next showDialog builds it afresh.
		owner.removeDialog(Audio540428.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
