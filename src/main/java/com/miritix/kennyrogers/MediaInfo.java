package com.miritix.kennyrogers;

/**
 * A live stream's status as its SHOUTcast server reports it on the 7.html status page.
 */
final class MediaInfo {
	// the one "no information" instance; the screens compare it by identity
	private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	// non-zero while the stream is online
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * Read through getSongTitle.
	 */
	private final String songTitle;

	/** The arguments come in the status page's order. */
	MediaInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
			String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Stored as given, so the getter's never-null promise holds only if callers never pass
		// null.
		this.songTitle = songTitle;
	}

	/**
	 * Always the same instance, so == against it works; another all-zero MediaInfo would not
	 * match.
	 */
	static MediaInfo empty() {
		return EMPTY;
	}

	/** The song the stream plays now; empty, never null, when unknown. */
	String getSongTitle() {
		return songTitle;
	}
}
