package com.miritix.kennyrogers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track, run with the asset's AssetFileDescriptor (closed when
 * read).
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
	AssetInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
		try {
			// Offset and length pick the asset out of its packaged file. The finally block closes
			// the descriptor even when setDataSource throws.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
}
