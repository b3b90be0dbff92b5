package com.miritix.kennyrogers;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever and answers a
 * {@link MetadataCallback} on the main thread; subclasses say where the audio comes from.
 */
abstract class MetadataTask<Params> extends TrackInfoTask<Params, TrackInfo> {
	private final MetadataCallback callback;

	MetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	/** Points the retriever at the track. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

	@Override
	protected final TrackInfo doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read; further params are ignored.
			setDataSource(retriever, sources[0]);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// With all three keys missing the callback gets null, not a TrackInfo of nulls.
			if (artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist, album, year);
		} catch (IOException | RuntimeException e) {
			// a source the retriever can't open or decode
			e.printStackTrace();
			return null;
		} finally {
			try {
				// In finally so the retriever is released on every path, including a failed
				// setDataSource.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(TrackInfo trackInfo) {
		// AsyncTask calls this on the main thread.
		callback.onTrackInfoLoaded(trackInfo);
	}
}
