package com.miritix.kennyrogers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track, run with its URL.
 */
final class UrlInfoTask extends MetadataTask<String> {
	UrlInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// The empty map sends the request with no extra headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
