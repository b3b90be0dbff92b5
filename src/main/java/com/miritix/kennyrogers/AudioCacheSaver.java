package com.miritix.kennyrogers;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that app-private
 * file and answers SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends CacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
		// null when nothing is registered under the name, which answers ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// Cancelled wins over a registered map; nothing is written.
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (map != null) {
			try {
				// save holds the map's lock, so changes to it wait until the file is written.
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent reply = new Intent("com.miritix.kennyrogers.AudioCacheSaver.broadcast." + result);
		reply.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
		answer(reply);
	}
}
