package com.miritix.kennyrogers;

/**
 * A track's artist, album and year as read from the audio file's metadata (each null when absent).
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/**
	 * All three fields are final, so a TrackInfo never changes after it is made.
	 */
	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
