/*
 * TrackInfoFetchTask callback bound to one item. Loaded media info is handed to
 * audio.showTrackInfo together with that item. A status report only records its URL in
 * lastBadHtml.
 */
package com.miritix.kennyrogers;

final class Audio540673_StreamInfoCallback implements TrackInfoFetchTask.LoadCallback {
    final Audio540673 audio;

    final AudioItem item;

    Audio540673_StreamInfoCallback(Audio540673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfoLoaded(MediaInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String url, int code) {
        // the URL is kept only for these two error codes
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
