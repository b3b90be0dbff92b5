/*
 * Runnable that replaces dialog 3 with dialog 2 showing the item's own title and description.
 * Artist, album, year and shoutcast are cleared to empty strings, so no values are left over from
 * a previous track.
 */
package com.miritix.kennyrogers;

final class Audio540673_ShowItemInfo implements Runnable {

    final Audio540673 audio;

    final AudioItem item;

    Audio540673_ShowItemInfo(Audio540673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearGoogleSearchData();
        audio.updateAdAvailability();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.cleanMockGooglePlaySearchUrl();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
