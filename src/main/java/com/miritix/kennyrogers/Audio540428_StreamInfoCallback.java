package com.miritix.kennyrogers;

/**
 * Track info fetch callback bound to one audio item.
 */
final class Audio540428_StreamInfoCallback implements TrackInfoFetchTask.LoadCallback {
	final Audio540428 owner;
	final AudioItem item;

	Audio540428_StreamInfoCallback(Audio540428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMediaInfoLoaded(MediaInfo mediaInfo) {
		// The item given at construction goes along, whichever track the owner is on when the
		// answer comes.
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onStatus(String url, int status) {
		// The URL that comes with status -3 or -1 is kept on the owner.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = url;
		}
	}
}
