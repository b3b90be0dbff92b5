package com.miritix.kennyrogers;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its app-private file and registers it with AudioCacheService under the
 * file name, then answers LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR; the file name and the
 * MERGE_AND_DELETE flag travel back with the answer.
 */
public class AudioCacheLoader extends CacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// A cancel seen after reading drops the map without registering it.
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				// Registered before the answer, as the service takes the map from the registry.
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// A missing file is its own answer, apart from a read error.
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// The result becomes the action; a file read fine gives "...broadcast.LOADED".
		Intent reply = new Intent("com.miritix.kennyrogers.AudioCacheLoader.broadcast." + result);
		reply.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
		// The flag is handed back untouched; the loader itself neither merges nor deletes.
		reply.putExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", false));
		answer(reply);
	}
}
