package com.miritix.kennyrogers;

/**
 * Fills track info fields from metadata and shows the track info dialog.
 */
final class Audio540428_TrackInfoCallback implements MetadataCallback {
	final Audio540428 owner;
	final AudioItem item;

	Audio540428_TrackInfoCallback(Audio540428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The getting-track-info dialog is removed before the info dialog is shown.
		owner.removeDialog(Audio540428.DIALOG_GETTING_TRACK_INFO);
		owner.clearGoogleSearchData();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, using the item's title with empty artist, album
		// and year.
		if (trackInfo != null) {
			// Fields are copied as they come; a null field stays null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is blank on this path; only artist, album and year can come from
		// trackInfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cleanMockGooglePlaySearchUrl();
		owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, so an override reading it sees true.
		owner.updateAdAvailability();
		owner.showDialog(Audio540428.DIALOG_TRACK_INFO);
	}
}
