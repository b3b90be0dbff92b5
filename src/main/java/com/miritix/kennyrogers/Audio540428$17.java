package com.miritix.kennyrogers;

/**
 * Fills track info fields from metadata and shows dialog 2.
 */
final class Audio540428$17 implements MetadataCallback {
	final Audio540428 owner;
	final AudioItem item;

	Audio540428$17(Audio540428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info dialog is shown.
		owner.removeDialog(3);
		owner.clearGoogleSearchData();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, using the item's title with empty artist, album
		// and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cleanMockGooglePlaySearchUrl();
		owner.showingTrackInfo = true;
		owner.updateAdAvailability();
		owner.showDialog(2);
	}
}
