package com.miritix.kennyrogers;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by URI, in least recently used order: past its size in
 * entries the eldest entry is dropped and its file deleted. Every access is synchronized, so a
 * saver thread can write the map while the service changes it.
 */
public class AudioCacheMap {

	/**
	 * Told of each eviction with the URI key, the file's path (empty without a local name) and
	 * whether that file is gone.
	 */
	public interface EvictionListener {
		void onEvicted(String fromUri, String toPath, boolean deleted);
	}

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public EvictionListener evictionListener;
	public AudioCacheApi.StatusListener statusListener;

	private final int maxEntries;

	/**
	 * Access order: every get and put, including the lookups in isCached and getStatus, moves the
	 * entry to the end, so the head is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Asked after each put; with maxEntries 50, the 51st entry evicts the eldest.
			if (size() <= maxEntries) {
				return false;
			}
			String path = pathOf(eldest.getValue().localName);
			// A file that no longer exists counts as deleted.
			boolean deleted = ! new File(path).exists() || new File(path).delete();
			if (evictionListener != null) {
				evictionListener.onEvicted(eldest.getKey(), path, deleted);
			}
			// The entry goes even when its file could not be deleted; the listener then gets
			// deleted false.
			return true;
		}
	};

	public AudioCacheMap(int maxEntries, EvictionListener evictionListener) {
		this.maxEntries = maxEntries;
		this.evictionListener = evictionListener;
	}

	/** The app's cache folder, where downloads are written. */
	public String getDirectory() {
		return AndromoApplication.getAppContext().getCacheDir().getAbsolutePath();
	}

	/** The file a download of uri is written to: the URI's file name, made unique by its hash. */
	public String getTempPath(String uri) {
		// For ".../song.mp3" the name is the URI's hash in hex, "_", then "song.mp3", so equal
		// file names from different URIs differ.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	private String pathOf(String localName) {
		// A null or empty local name gives an empty path, not the cache folder.
		return localName == null || localName.length() == 0 ? "" : new File(getDirectory(), localName).getPath();
	}

	/** The entry of key, made when there is none (which may evict the eldest). */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * containsKey does not count as a use, so it leaves the eviction order alone.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the entry's file was downloaded. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives an empty item, not null, and makes no entry.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	public synchronized String getLocalName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.localName : "";
	}

	/**
	 * The file of key's entry; a key that is no entry is taken as a local name (the screens look
	 * up an item's localName), so its file in the cache folder is given. Empty without a name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return pathOf(item != null ? item.localName : key);
	}

	/** Keeps the file name of path, a file in the cache folder, as the entry's local name. */
	public synchronized void setPath(String key, String path) {
		// Only the name is kept, so path must lie in getDirectory() for getPath to find it again.
		item(key).localName = new File(path).getName();
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setComplete(String key, boolean complete) {
		item(key).downloaded = complete;
	}

	public synchronized void setProgress(String key, int progress, CacheItem.CacheState status) {
		item(key).progress = progress;
		// progress is stored even when the state stays the same and no listener call follows.
		setStatus(key, status);
	}

	/** Tells the status listener when the state really changes. */
	public synchronized void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				// The listener runs while this map is locked.
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	/** Takes in every entry of other, which wins over an entry of the same URI here. */
	public void absorb(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// other is copied under its own lock and put in under this one, so the two locks are never
		// held together. The CacheItem objects end up shared by both maps, and putAll may evict
		// this map's eldest entries.
		synchronized (other) {
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/** Writes the entries, eldest first, to the app-private file filename. */
	public synchronized void save(Context context, String filename) throws IOException {
		// Per entry: key, state name, downloaded flag, local name, size, progress, after a leading
		// count; load reads the same order.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			// Iteration does not count as access, so the eldest is written first and load rebuilds
			// the same order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.localName);
				out.writeInt(item.size);
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads a map written by save; a FileNotFoundException tells there is no such file. */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		// Capacity is the service's current default; a file holding more entries loses its eldest
		// while being read, their files deleted too.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of 0 or less reads no entries.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				// An unknown state name throws IllegalArgumentException.
				item.status = CacheItem.CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.localName = in.readUTF();
				item.size = in.readInt();
				item.progress = in.readInt();
			}
		}
		return map;
	}
}
