package com.miritix.kennyrogers;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audio540428$19 implements Runnable {
	final Audio540428 owner;


	Audio540428$19(Audio540428 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
