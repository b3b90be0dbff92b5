package com.miritix.kennyrogers;

/**
 * Receives, on the main thread, the metadata read by an {@link AssetInfoTask} or {@link UrlInfoTask}.
 */
interface MetadataCallback {
	/** {@code trackInfo} is null when nothing could be read. */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
