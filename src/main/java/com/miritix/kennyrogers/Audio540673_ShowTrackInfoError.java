/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.miritix.kennyrogers;

import android.widget.Toast;

final class Audio540673_ShowTrackInfoError implements Runnable {
    final Audio540673 audio;

    Audio540673_ShowTrackInfoError(Audio540673 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
