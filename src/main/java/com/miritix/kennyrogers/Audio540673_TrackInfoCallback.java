/*
 * MetadataCallback that removes dialog 3, fills the track-info fields from the item and the
 * fetched TrackInfo, and then shows dialog 2.
 */
package com.miritix.kennyrogers;

final class Audio540673_TrackInfoCallback implements MetadataCallback {
    final Audio540673 audio;

    final AudioItem item;

    Audio540673_TrackInfoCallback(Audio540673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearGoogleSearchData();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings
        // while the title and description come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.cleanMockGooglePlaySearchUrl();
        audio.showingTrackInfo = true;
        audio.updateAdAvailability();
        audio.showDialog(2);
    }
}
