package com.miritix.kennyrogers;

import android.os.Environment;

/**
 * Whether the download cache may be used, from the state of the device's external storage.
 */
public final class CacheSettings {

	/**
	 * Only static checks; never instantiated.
	 */
	private CacheSettings() {
	}

	/** Downloads need the storage writable. */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Cached files can be used while the storage is readable. */
	public static boolean isCacheEnabled() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still allows playing cached files, though isDownloadAllowed is then
		// false.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
