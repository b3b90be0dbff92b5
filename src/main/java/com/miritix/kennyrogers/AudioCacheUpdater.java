package com.miritix.kennyrogers;

import android.content.Intent;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one: marks
 * the entry downloaded in that file's map (the registered one, else the one read from the file),
 * saves the map and answers SAVED with the key, the path and the autoplay extras of the
 * download, or CANCELLED or ERROR with the key.
 */
public class AudioCacheUpdater extends CacheFileService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", 3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This key differs from the FILENAME extra the loader and saver read.
		String filename = intent.getStringExtra("com.miritix.kennyrogers.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miritix.kennyrogers.extra.KEY");
		String path = intent.getStringExtra("com.miritix.kennyrogers.extra.PATH");
		// The action is set last, once the result is known.
		Intent reply = new Intent();
		reply.putExtra("com.miritix.kennyrogers.extra.KEY", key);
		String result = "ERROR";
		try {
			// A registered map is changed in place; only without one is the file read, and a
			// missing file answers ERROR.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = AudioCacheMap.load(this, filename);
			}
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				// Path and flag come before the state, so a status listener told DOWNLOADED finds
				// both set.
				map.setPath(key, path);
				map.setComplete(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
				// PATH and the autoplay extras go only with SAVED; CANCELLED and ERROR carry the
				// key alone.
				reply.putExtra("com.miritix.kennyrogers.extra.PATH", path);
				reply.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", intent.getBooleanExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false));
				reply.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT"));
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		reply.setAction("com.miritix.kennyrogers.AudioCacheUpdater.broadcast." + result);
		answer(reply);
	}
}
