/*
 * Runnable that closes the progress dialog on its owner, fills the track info with only the item's
 * title and description, and shows the track info dialog; artist, album, year and shoutcast are
 * cleared to empty strings.
 */
package com.miritix.kennyrogers;

final class Audio540428_ShowItemInfo implements Runnable {
	final Audio540428 owner;
	final AudioItem item;

	Audio540428_ShowItemInfo(Audio540428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio540428.DIALOG_GETTING_TRACK_INFO);
		owner.clearGoogleSearchData();
		owner.updateAdAvailability();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cleanMockGooglePlaySearchUrl();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio540428.DIALOG_TRACK_INFO);
	}
}
