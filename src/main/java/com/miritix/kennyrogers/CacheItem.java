package com.miritix.kennyrogers;

/**
 * One entry of the download cache: what is known about a remote track's local copy.
 */
public class CacheItem {

	public enum CacheState {
		/**
		 * Download states and player states share one enum; a new item starts at NONE.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState status = CacheState.NONE;

	/** True once the whole file is on storage. */
	public boolean downloaded;

	/** Name of the file in the cache folder; empty before a download was started. */
	public String localName = "";

	/** Size in bytes, as set by the service. */
	public int size;

	/** Download progress, as set by the service. */
	public int progress;

	/** An item for a URI the cache does not hold. */
	public static CacheItem empty() {
		// A fresh instance on every call, so a caller may change its fields.
		return new CacheItem();
	}
}
