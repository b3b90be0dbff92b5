package com.miritix.kennyrogers;

/**
 * What the download cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheApi {

	/** Told each time a cache entry changes its state. */
	interface StatusListener {
		/**
		 * Called from AudioCacheMap.setStatus only on a real change, while that map is locked.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
