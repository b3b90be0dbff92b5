/*
 * Runs an Android service that indexes downloaded audio files in an AudioCacheMap bound to a named
 * cache file, and reports each change through local broadcasts. Callers reach it through the
 * binder or through start commands. Downloads go to the FileDownloader service, saving and loading
 * of the index go to AudioCacheSaver and AudioCacheLoader, and updates to an index file that is
 * not current go to AudioCacheUpdater; each answers through local broadcasts caught by the four
 * inner receivers that onCreate registers. Maps are registered by file name in the static
 * mapsByName table. activeDownloads and pendingUrls keep the service in the foreground until the
 * last download ends, and a save then runs if there are changes not yet saved.
 */
package com.miritix.kennyrogers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Capacity passed to every AudioCacheMap this class creates: the field initializer,
	 * switchToFile and onCreate all use it.
	 */
	static int defaultCacheSize() {return 1024;}


	/**
	 * Static, so it outlives any one service instance. It stays null until the first putCacheMap
	 * call creates it, and getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> mapsByName;

	/**
	 * Assigned in onCreate. Every broadcast method and every receiver registration goes through
	 * it, so all of them rely on onCreate having run.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save is running. startSaver refuses a second save of the same name,
	 * the saver receiver only acts on results for this name, and it is reset to "" once the save
	 * succeeds, is cancelled or fails.
	 */
	private String savingFilename;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose plain load is running. It plays the same guard role for startLoader
	 * and the loader receiver as savingFilename does for saving; merge loads never set it.
	 */
	private String loadingFilename;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Count of downloads this service started or owns that have not yet reported an end. It is
	 * clamped at zero before the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download under way. The set is created lazily and set back to null as soon as
	 * its last URL is removed. download uses it to ignore repeated requests, and the receivers use
	 * it to decide whether an end report should lower activeDownloads.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Stamped on each status change and after each load. saveIfChanged compares it with
	 * lastSaveTime, and both start at 0, so a fresh service reports no unsaved change.
	 */
	private long lastChangeTime;
	/**
	 * Set when any saver SAVED result matching savingFilename arrives, even when the saved file is
	 * no longer the current one.
	 */
	private long lastSaveTime;

	/**
	 * An empty name means no cache file has been selected yet. selectCache then keeps the entries
	 * added so far instead of saving them first.
	 */
	private String currentFilename = "";

	/**
	 * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheApi.StatusListener externalListener;

	/**
	 * A load to start once the running save reports back. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR, and startLoader clears it when that same file is loaded directly.
	 */
	private String pendingLoadFilename = "";




	private void startForegroundNotification(Notification notification) {
		// Each started download raises activeDownloads by one; the receivers lower it again on
		// each finished, cancelled or failed download and stop the foreground state when it
		// reaches zero.
		activeDownloads++;
		// Uses the same notification id that PROGRESS updates post to, so each update replaces the
		// foreground notification rather than adding another one.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Reports each eviction: a DELETED broadcast when the file went away, otherwise an ERROR
	 * broadcast whose message names the path that could not be deleted.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public final void onEvicted(String fromUri, String toPath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Created with the instance, so the accessors work even before any file is selected; onCreate
	 * keeps this map unless it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);

	/**
	 * The timestamp is set first so that the next saveIfChanged treats this change as unsaved. The
	 * key goes out in the FILE extra of the STATUS_CHANGE broadcast.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};




	/**
	 * Handles a merge load that has finished. The map registered under filename takes over the
	 * listeners, absorbs the current entries and becomes current, while currentFilename stays
	 * unchanged. The loaded file is then deleted in the background, flagged as not found and
	 * dropped from the registry. It returns false, changing nothing, when the name is empty,
	 * equals the current file, or has no registered map.
	 */
	private boolean adoptMapAndDelete(String filename) {
		if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
			AudioCacheMap map = getCacheMap(filename);
			if (map != null) {
				if (map != null) {
					map.evictionListener = evictionListener;
					map.statusListener = statusListener;
					if (map != currentCache && currentCache != null) {
						map.absorb(currentCache);
					}
					currentCache = map;
					// Registers the merged map under the unchanged current name, so a later save
					// of currentFilename writes the merged entries.
					putCacheMap(currentFilename, currentCache);
				}

				File cacheFile = getFileStreamPath(filename);
				String cacheFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteFinished(boolean success) {

						}
					})).execute(cacheFilePath);
				}

				// Flags the file so that a later mergeAndDelete call for the same name does not
				// start another loader.
				markNotFound(this, filename);

				if (filename != null && filename.length() > 0 && mapsByName != null) {
					// Removing the entry makes getCacheMap(filename) return null from now on, so
					// the deleted file's map is not picked up again.
					mapsByName.remove(filename);
				}

				return true;
			}
		}

		return false;
	}



	/**
	 * Ignores a null or empty name. A null map removes the entry, so putCacheMap(name, null) works
	 * as an unregister.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (mapsByName == null) {
				mapsByName = new ConcurrentHashMap<>();
			}

			if (mapsByName != null) {
				if (map != null) {
					mapsByName.put(filename, map);
				}
				else {
					mapsByName.remove(filename);
				}
			}
		}
	}


	/**
	 * Returns null for an empty name, for a name that was never registered, and before the
	 * registry exists.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && mapsByName != null) {
			return mapsByName.get(filename);
		}

		return null;
	}


	/**
	 * Sets the flag "notfound_" plus the file name in the private "AudioCacheService" preferences;
	 * no method in this class removes it. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}




	/**
	 * Registers the map under the name, then starts the saver as a foreground service with only
	 * the name as an extra. A save already running for the same name blocks a second one. A save
	 * for another name replaces savingFilename, so the result of the earlier save no longer
	 * matches and is ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && ! filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
			savingFilename = filename;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * Does nothing for an empty name or for the file already loading. The service is started with
	 * startService, not as a foreground service, and the LOADED, CANCELLED, FILE_NOT_FOUND or
	 * ERROR broadcast comes back to AudioCacheLoaderReceiver.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if (pendingLoadFilename != null && filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}


	/**
	 * When no map is registered for filename, a fresh map becomes current at once, holding the
	 * entries of the map it replaces if absorb is set, and the file is loaded in the background;
	 * the LOADED broadcast later calls this again with absorb true. When a map exists, it takes
	 * over the listeners and, if absorb is set, the entries of the map it replaces.
	 */
	private void switchToFile(String filename, boolean absorb) {
		AudioCacheMap existing = getCacheMap(filename);
		if (existing == null) {
			// The replaced map is kept so that its entries can be absorbed into the fresh one.
			AudioCacheMap replaced = currentCache;
			currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
			if (absorb && replaced != null) {
				currentCache.absorb(replaced);
			}
			currentCache.statusListener = statusListener;
			// The fresh map is registered before the load starts, so a second switch to the same
			// name finds it and does not start another loader.
			putCacheMap(filename, currentCache);

			// When LOADED arrives for this name while it is still current, the receiver calls this
			// method again with absorb true. If a different map is registered under the name by
			// then, that map absorbs the entries added in the meantime.
			startLoader(filename);
		}
		else {
			existing.evictionListener = evictionListener;
			existing.statusListener = statusListener;
			if (absorb && currentCache != null && existing != currentCache) {
				existing.absorb(currentCache);
			}
			currentCache = existing;
		}
		// Set in both branches. The loader receiver compares incoming names against this to tell
		// whether a LOADED result belongs to the current file.
		currentFilename = filename;
	}


	/**
	 * Returns false for an empty name, so an unnamed file is never treated as known to be missing.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}





	/**
	 * Saves the current map under the current name only when a change is newer than the last
	 * successful save.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}




	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The filename parameter carries the item key passed by statusListener, and the state is sent
	 * as its enum name.
	 */
	private void broadcastStatusChange(String filename, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.STATUS", state.name());
		intent.putExtra("com.miritix.kennyrogers.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE, for failures that come
	 * without details.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastErrorMessage(String filename, String error) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.miritix.kennyrogers.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Used for cancelled saves and cancelled loads alike; only the FILENAME extra tells them
	 * apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.kennyrogers.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}




	/**
	 * Saves without checking change times. If currentFilename is empty, startSaver does nothing,
	 * so nothing is written.
	 */
	private void saveCurrent() {
		putCacheMap(currentFilename, currentCache);
		saveFile(currentFilename);
	}


	/**
	 * Strictly greater than, so a change and a save stamped in the same millisecond, for example
	 * both at 5000, count as saved.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}


	/**
	 * Built once and then reused, so setContentText and setProgress calls change this one shared
	 * builder. It posts to the "audio_cache" channel created in onCreate, and setOnlyAlertOnce
	 * keeps repeated progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder that wraps this service on every bind.
		return new AudioServiceBinder<AudioCacheService>(this);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; on older versions the builder's channel
		// id is ignored.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Keeps a map created earlier in this instance, replacing it only when it is null or the
		// shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
		}
		currentCache.statusListener = statusListener;

		// Each receiver is registered only if its field is null, so a second onCreate without an
		// onDestroy in between does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.miritix.kennyrogers.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.miritix.kennyrogers.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.miritix.kennyrogers.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale name so that the first startSaver call is not blocked.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miritix.kennyrogers.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the action of the start intent. START and SET_ITEM only keep the service
	 * started. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given, and
	 * do nothing if neither name is set. START_NOT_STICKY means the system does not restart the
	 * service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.miritix.kennyrogers.AudioCache.action.START")) {
			// Do nothing
		}
		else if (action.equals("com.miritix.kennyrogers.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.kennyrogers.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED absent or false the save always runs; with it true, the save
			// runs only if lastChangeTime is later than lastSaveTime.
			if (! onlyIfChanged || hasChangedSinceSave()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.miritix.kennyrogers.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
			}

			startLoader(fileName);
		}
		else if (action.equals("com.miritix.kennyrogers.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.miritix.kennyrogers.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are missing.
			download(intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI"),
					intent.getBooleanExtra("com.miritix.kennyrogers.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.miritix.kennyrogers.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}


	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so this instance never receives the
		// result of that save.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts the saver only if changes are unsaved; the map is registered under its name
		// before the saver starts.
		saveIfChanged();

		// Detaches the listeners so that the map, which can still be reachable through mapsByName,
		// no longer calls into this destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}



	/**
	 * Needs a non-null name, and an empty name is ignored. Selecting the current name does
	 * nothing. A first selection switches to the file and carries the entries added so far into
	 * it. Otherwise the current map is saved and replaced without absorbing its entries. When
	 * currentCache is null, the method switches without saving.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchToFile(filename, true);
					return;
				}
				saveCurrent();
			}
			switchToFile(filename, false);
		}
	}


	/**
	 * Always writes currentCache, whatever name is given, so a save under another name stores the
	 * current entries under that name.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}



	/**
	 * This setter and the next three do nothing when there is no current map, as after onDestroy.
	 */
	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setSize(key, size);
		}
	}


	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}


	public final void setItemProgress(String key, int progress, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress, status);
		}
	}


	public final void setItemComplete(String key, boolean isComplete) {
		if (currentCache != null) {
			currentCache.setComplete(key, isComplete);
		}
	}


	/**
	 * False for a null URL and when no download is pending.
	 */
	final boolean isPending(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * A set, so a URL reported both by download and by the DOWNLOADING broadcast is stored once.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(url);
	}


	/**
	 * Sets the text on the shared builder, so later progress updates start from this text until
	 * they replace it.
	 */
	private NotificationCompat.Builder prepareDownloadNotification(String filename) {
		return getNotificationBuilder()
				.setContentText(filename)
		;
	}


	/**
	 * Takes the part after the last '/', and looks for '\\' only when no '/' is found. For example
	 * "/music/a/song.mp3" gives "song.mp3", "C:\\x\\b.ogg" gives "b.ogg", "name" gives "name" and
	 * null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int separator = path.lastIndexOf('/');
		if (separator < 0) {
			separator = path.lastIndexOf('\\');
		}
		if (separator >= 0) {
			path = path.substring(separator + 1);
		}
		return path;
	}


	/**
	 * Plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}


	/**
	 * Returns true when the URL is already pending, when its cached file still exists, or when a
	 * download has started. It returns false with no current map, with an empty URL, or when
	 * downloads are not allowed. The overwrite flag only skips the cache check; the downloader is
	 * always told OVERWRITE false.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			if (! overwrite && currentCache.isCached(fromUri)) {
				String toPath = currentCache.getPath(fromUri);
				File file = new File(toPath);
				// A URL marked cached whose file is missing on disk is not reported as cached; it
				// falls through and is downloaded again.
				if (file.exists()) {
					// Already in cache
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			if (CacheSettings.isDownloadAllowed()) {
				// Need to download
				currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Make sure directory exists
				File directory = new File(currentCache.getDirectory());
				directory.mkdirs();

				String tmpName = currentCache.getTempPath(fromUri);
				// The item points at the temporary path from the start, and the downloader is
				// given that same path as its TO_PATH.
				currentCache.setPath(fromUri, tmpName);

				// Download file
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
				intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", currentCache.getPath(fromUri));
				intent.putExtra("com.miritix.kennyrogers.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY", autoplay);
				// Records which cache file the download belongs to, so the receiver can tell
				// whether that file is still current when the result arrives.
				intent.putExtra("com.miritix.kennyrogers.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.miritix.kennyrogers.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.miritix.kennyrogers.extra.OVERWRITE", false);

				ArrayList<String> unacceptable = new ArrayList<String>();
				// The downloader is told to reject HTML answers even though the Accept header asks
				// for audio.
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.miritix.kennyrogers.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// Only a download that is really started raises activeDownloads and starts the
				// foreground notification.
				startForegroundNotification(prepareDownloadNotification("").build());
				startService(intent);
				// Marking the URL pending last means that any second request for it from now on
				// returns at once.
				addPendingUrl(fromUri);
				return true;
			}

			return false;
		}

		return false;
	}


	/**
	 * The getters below return "", false or CacheItem.empty() when there is no current map.
	 */
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}


	public final boolean isAvailable(String key) {
		if (currentCache != null) {
			return currentCache.contains(key);
		}
		return false;
	}


	public final boolean hasCachedFile(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}


	/**
	 * Starts a merge load of another cache file and skips the current file and files already
	 * flagged as not found. loadingFilename is not set, so several merges can run at once. The
	 * LOADED result is handled by adoptMapAndDelete.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0 && ! isNotFound(this, filename) && ! filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miritix.kennyrogers.extra.FILENAME", filename);
            intent.putExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}


	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}


	public final String getLocalName(String key) {
		if (currentCache != null) {
			return currentCache.getLocalName(key);
		}
		return "";
	}


	public final String getFilePath(String key) {
		if (currentCache != null) {
			return currentCache.getPath(key);
		}
		return "";
	}


	/**
	 * Needs downloads to be allowed and the key to be cached. It returns true in that case even
	 * when the stored path is empty and nothing is done. When the file exists, deletion runs in
	 * the background and its outcome arrives later as a DELETED or an ERROR broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isDownloadAllowed()) {
				if (currentCache.isCached(fromUri)) {
					final String path = currentCache.getPath(fromUri);
					if (path != null && path.length() > 0) {
						if ((new File(path)).exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteFinished(boolean success) {
									if (success) {
										currentCache.setComplete(fromUri, false);
										currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									}
									else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
						} else {
							// File was already deleted
							currentCache.setComplete(fromUri, false);
							currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Acts only on QUEUED or DOWNLOADING items and only asks FileDownloader to cancel. Counters
	 * and status change later, when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = currentCache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.miritix.kennyrogers.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
				intent.putExtra("com.miritix.kennyrogers.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.miritix.kennyrogers.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}




	/**
	 * A download belongs to this cache when its cache file name equals the current one. Otherwise
	 * a result updates the current map only if that map contains the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.AUDIO_CACHE_FILENAME");
			boolean thisCache = (fileName != null && fileName.equals(currentFilename));

			if ("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Download started

				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (thisCache || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.TO_PATH");

						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Re-adds the URL, so that a download the current map knows but this
						// instance did not start still counts as pending.
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}


			if ("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// File succesfully downloaded from server

				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (thisCache || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.TO_PATH");

						currentCache.setComplete(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Computed before the URL leaves pendingUrls, because isPending would
						// return false after the removal.
						boolean counted = thisCache || isPending(fromUri);

						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// When the last counted download ends, the counter is clamped at zero,
						// unsaved changes are saved, and the foreground notification is removed.
						if (counted) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, so AudioCacheUpdater writes the
					// entry into that file. The downloader's extras, such as AUTOPLAY, are copied
					// along. If the URL was not handled above, the updater's result broadcast
					// lowers the counters.
					if (! thisCache) {
						// Update the entry in the cache file the download belongs to
						String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.TO_PATH");
						if (fileName != null && ! fileName.isEmpty()
								&& fromUri != null && ! fromUri.isEmpty()
								&& toPath != null && ! toPath.isEmpty()
								) {
							Intent updaterIntent = new Intent("com.miritix.kennyrogers.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.miritix.kennyrogers.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.miritix.kennyrogers.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.miritix.kennyrogers.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.miritix.kennyrogers.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Download in progress

				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (thisCache || currentCache.contains(fromUri)) {
						// Missing extras read as 0.
						long progressBytes = intent.getLongExtra("com.miritix.kennyrogers.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.miritix.kennyrogers.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.TO_PATH");


						// Update system notification
						String file;
						if (toPath != null) {
							file = fileNameOf(toPath);
						}
						else {
							file = "";
						}

						// Update the global notification
						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Posting with the foreground notification id replaces the notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.miritix.kennyrogers.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download has been cancelled

				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (thisCache || currentCache.contains(fromUri)) {

						currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}

					// A download started for a cache file that is no longer current still counts
					// while its URL is pending.
					boolean counted = thisCache || isPending(fromUri);
					if (counted) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.miritix.kennyrogers.FileDownloader.broadcast.ERROR".equals(action)) {
				// Error while downloading

				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (thisCache || currentCache.contains(fromUri)) {

						currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded under the URL; otherwise a generic
						// ERROR broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						}
						else {
							broadcastError();
						}
					}

					boolean counted = thisCache || isPending(fromUri);
					if (counted) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}





	/**
	 * Only results whose FILENAME matches savingFilename are handled, so results of superseded
	 * saves are ignored. Whatever the outcome, savingFilename is cleared and any load waiting in
	 * pendingLoadFilename is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.kennyrogers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					// Stamped here, so changes made while the save was running but before this
					// point still count as saved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}



	/**
	 * Handles results of updates to cache files that are not current. The counters are lowered
	 * only when the URL is still pending, so a download already counted in FileDownloaderReceiver
	 * is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.miritix.kennyrogers.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.kennyrogers.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// DOWNLOADED is broadcast in both branches; only the counting differs.
						broadcastDownloaded(fromUri, toPath);


						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}





	/**
	 * Sorts loader results into three kinds: merge loads, loads of the current file, and loads of
	 * another file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.kennyrogers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (adoptMapAndDelete(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFilename)) {
						// For example, the user selects "b", and while "b" loads two downloads add
						// entries to the fresh map; this call makes the loaded map take those
						// entries in, if it is a different map.
						switchToFile(fileName, true);

						if (fileName.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}

						// Marks the loaded state as changed, so that the next saveIfChanged writes
						// it back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						// Cleared only after the switch, so a LOAD_CACHE request for the same file
						// made during the switch is still refused by startLoader.
						loadingFilename = "";
					}
					else if (fileName.equals(loadingFilename)) {
						// A file loaded while another is current is only registered, and may be
						// loaded again later.
						loadingFilename = "";
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged so that mergeAndDelete does not try to load it
				// again.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.miritix.kennyrogers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.kennyrogers.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.kennyrogers.extra.MERGE_AND_DELETE", false);
				// Errors of merge loads are ignored, and since merges never set loadingFilename,
				// nothing needs to be reset.
				if (mergeAndDelete) {
				}
				else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

}
