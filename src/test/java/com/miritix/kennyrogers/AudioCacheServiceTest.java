/*
 * Drives the audio cache service under Robolectric against a local HTTP server. It checks
 * downloads, deletions, cancellations, and the saving, loading and merging of named cache map
 * files. Each test binds the service to a cache file, sends action intents that carry a FROM_URI
 * extra, and waits on the local broadcasts that setUp collects into seen; the assertions read
 * their order and extras. setUp and restart empty the static registry of maps for both file names,
 * so a map held by one test or simulated process never carries into the next.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key the tests read or write; FROM_URI, TO_PATH or FILENAME is appended
	 * to it.
	 */
	private static final String EXTRA = "com.miritix.kennyrogers.extra.";
	/**
	 * Two cache map file names: tests select one or the other, and the merge test folds OWN into
	 * SHARED.
	 */
	private static final String OWN = "Audio540428_cache.dat", SHARED = "audio_cache.dat";
	/**
	 * Body served for both song URLs; setUp fills it with 7s so a downloaded file can be compared
	 * byte for byte.
	 */
	private static final byte[] SONG = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every broadcast heard, in arrival order; tests clear it so that they look only at later
	 * ones.
	 */
	private final List<Intent> seen = new ArrayList<>();
	private TestServer server;
	private String song, song2;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(SONG, (byte) 7);
		// Mounted storage counts as writable; the read-only test switches this to block downloads
		// and deletes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.putCacheMap(OWN, null);
		AudioCacheService.putCacheMap(SHARED, null);
		// The HTML page is served with a text content type, which gives the error test a response
		// that is not audio.
		server = new TestServer(0).serve("/song.mp3", "audio/mpeg", SONG).serve("/song2.mp3", "audio/mpeg", SONG)
				.serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
		song = server.url("/song.mp3");
		song2 = server.url("/song2.mp3");
		// Hears the downloader's CANCELLED broadcast plus the seven cache actions; intents
		// carrying CATEGORY_DEFAULT match only because the filter lists that category too.
		IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.FileDownloader.broadcast.CANCELLED");
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
			filter.addAction("com.miritix.kennyrogers.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
		host.destroyAll();
	}

	/** The last broadcast whose action ends with name, or null. */
	private Intent last(String name) {
		// Scans backwards so the newest match wins; the dot before name keeps a search for LOADED
		// from matching "broadcast.DOWNLOADED", whose last seven characters are "NLOADED".
		for (int i = seen.size() - 1; i >= 0; i--) {
			if (seen.get(i).getAction().endsWith("." + name)) {
				return seen.get(i);
			}
		}
		return null;
	}

	private void await(String name) {
		// Waits up to 10 s for at least one broadcast of that name.
		host.await(name, 10000, () -> last(name) != null);
	}

	/** Binds as the screens' cacheConnection does and selects the cache file. */
	private AudioCacheService bind(final String file) {
		host.get(AudioCacheService.class);
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(new Intent("com.miritix.kennyrogers.AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder reaches the service through serviceReference; selecting the file on
				// connect starts the load that the wait below ends on.
				bound[0] = (AudioCacheService) ((AudioServiceBinder<?>) binder).serviceReference.get();
				bound[0].selectCache(file);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// the loader answers LOADED, or a not-found file ends in ERROR
		host.await("cache file", 10000, () -> last("LOADED") != null || last("ERROR") != null);
		// Drops the load broadcasts so the caller sees only what its own requests cause.
		seen.clear();
		return bound[0];
	}

	/** A new process: the service goes and the registry of maps is empty. */
	private void restart() {
		// Stopping and recreating the service, then emptying the registry, leaves the saved file
		// on disk as the only source for the next bind.
		host.get(AudioCacheService.class).stopSelf();
		host.get(AudioCacheService.class);
		AudioCacheService.putCacheMap(OWN, null);
		AudioCacheService.putCacheMap(SHARED, null);
	}

	private void send(String action, String url) {
		// Each cache request names its target URL in FROM_URI; the action word is appended to the
		// action prefix.
		app.startService(new Intent("com.miritix.kennyrogers.AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
	}

	private File download(String url) {
		send("DOWNLOAD", url);
		await("DOWNLOADED");
		// The downloaded file's location comes from the TO_PATH extra of the newest DOWNLOADED
		// broadcast.
		return new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloadLandsInTheCacheFolderAndIsSaved() throws Exception {
		AudioCacheService cache = bind(OWN);
		File file = download(song);
		await("SAVED");
		assertNotNull(last("DOWNLOADING"));
		// DOWNLOADING must arrive before DOWNLOADED.
		assertTrue(seen.indexOf(last("DOWNLOADING")) < seen.indexOf(last("DOWNLOADED")));
		assertEquals(song, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(app.getCacheDir().getAbsolutePath(), file.getParent());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(cache.getCacheItem(song).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(song).status);
		assertEquals(OWN, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void savedMapLoadsBackAndMergeAndDeleteFoldsAnotherFileIn() {
		bind(OWN);
		File file = download(song);
		await("SAVED");
		// After the restart, the map comes back from the saved OWN file and keeps the same path
		// for the song.
		restart();
		AudioCacheService cache = bind(OWN);
		assertTrue(cache.getCacheItem(song).downloaded);
		assertEquals(file.getPath(), cache.getFilePath(song));

		restart();
		cache = bind(SHARED);
		download(song2);
		// bind cleared seen, so the wait needs a fresh LOADED and OWN's file gone; both songs must
		// then be in SHARED's map.
		cache.mergeAndDelete(OWN);
		host.await("merged", 10000, () -> last("LOADED") != null && !app.getFileStreamPath(OWN).exists());
		assertTrue(cache.getCacheItem(song).downloaded);
		assertTrue(cache.getCacheItem(song2).downloaded);
	}

	@Test
	public void secondDownloadIsAlreadyInCacheAndALaterOneStillSavesAndEndsTheForeground() throws Exception {
		AudioCacheService cache = bind(OWN);
		download(song);
		await("SAVED");
		// Asking again for a URL already downloaded answers ALREADY_IN_CACHE instead of fetching
		// again.
		send("DOWNLOAD", song);
		await("ALREADY_IN_CACHE");
		assertEquals(song, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		// Cleared so the SAVED awaited below comes from the song2 download.
		seen.clear();
		download(song2);
		await("SAVED");
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Reads OWN straight from disk, so this passes only if the map was written after song2.
		assertTrue(AudioCacheMap.load(app, OWN).isCached(song2));
	}

	@Test
	public void deleteRemovesTheFile() {
		AudioCacheService cache = bind(OWN);
		File file = download(song);
		send("DELETE", song);
		await("DELETED");
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		// A delete returns the item to READY with downloaded false.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(song).status);
		assertFalse(cache.getCacheItem(song).downloaded);
	}

	@Test
	public void missingFileOrHtmlPageEndsInError() {
		AudioCacheService cache = bind(OWN);
		// An absent path and a text/html page must each end in ERROR; seen is cleared per URL so
		// that each wait sees only its own.
		for (String url : new String[] {server.url("/missing.mp3"), server.url("/page.html")}) {
			seen.clear();
			send("DOWNLOAD", url);
			await("ERROR");
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).status);
			assertFalse(cache.getCacheItem(url).downloaded);
		}
	}

	@Test
	public void cancelStopsASlowDownload() throws Exception {
		// past the downloader's 2 MiB progress step, where the fetch stops
		byte[] big = new byte[3 * 1024 * 1024];
		// A 3 MiB body on a slow route, so the cancel arrives while the transfer is still running.
		String slow = server.serve("/slow.mp3", 200, "audio/mpeg", big, 1).url("/slow.mp3");
		AudioCacheService cache = bind(OWN);
		send("DOWNLOAD", slow);
		await("DOWNLOADING");
		// DOWNLOADING already carries the destination path, so the partial file can be measured
		// after the cancel.
		File file = new File(last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		cache.cancelDownload(slow);
		// the downloader answers the request at once and again when the transfer has stopped
		host.await("stopped", 20000, () -> seen.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).status);
		// The partial file is shorter than the body, and no DOWNLOADED was sent.
		assertTrue(file.length() < big.length);
		assertEquals(null, last("DOWNLOADED"));
	}

	@Test
	public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
		String slow = server.serve("/slow.mp3", 200, "audio/mpeg", SONG, 5).url("/slow.mp3");
		AudioCacheService cache = bind(OWN);
		send("DOWNLOAD", slow);
		await("DOWNLOADING");
		// Switches to SHARED while the download runs; the finished item must be recorded in OWN,
		// not in the now current map.
		cache.selectCache(SHARED);
		await("DOWNLOADED");
		assertFalse(cache.isAvailable(slow));
		assertTrue(AudioCacheMap.load(app, OWN).isCached(slow));
	}

	@Test
	public void aFailedDownloadForAFileNoLongerCurrentStillEndsTheForeground() {
		String slow = server.serve("/slow.mp3", 200, "audio/mpeg", SONG, 50).url("/slow.mp3");
		// a file of its own, so that no download left running by another test counts here
		AudioCacheService cache = bind("other_cache.dat");
		send("DOWNLOAD", slow);
		// queued behind the slow one, it fails once the file is switched
		send("DOWNLOAD", server.url("/missing.mp3"));
		// The switch waits until the first download has started, so both requests belong to
		// other_cache.dat.
		await("DOWNLOADING");
		cache.selectCache(SHARED);
		host.await("the foreground ended", 20000, () -> shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadBeforeAnyFileIsSelectedIsKeptInTheFileSelected() {
		// No bind and no selectCache, so this download runs with no cache file selected.
		AudioCacheService cache = host.get(AudioCacheService.class);
		download(song);
		cache.selectCache(OWN);
		// the loader finds no file
		await("ERROR");
		// Selecting a file that does not exist keeps the earlier download available.
		assertTrue(cache.isAvailable(song));
	}

	@Test
	public void aFileLoadedWhileAnotherIsCurrentLoadsAgainLater() throws Exception {
		bind(SHARED);
		// Counts the loader's own LOADED action, which the receiver from setUp does not hear.
		final int[] loaded = new int[1];
		IntentFilter filter = new IntentFilter("com.miritix.kennyrogers.AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				loaded[0]++;
			}
		}, filter);
		// Written to OWN while SHARED is current; first argument is the entry limit, as the
		// eviction test shows, and there is no eviction listener.
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String url : new String[] {song, song2}) {
			map.setStatus(url, CacheItem.CacheState.READY);
			// First pass saves song alone and loads OWN; second adds song2, saves, and loads
			// again. The final check passes only if the second load replaced the map registered by
			// the first.
			map.save(app, OWN);
			int before = loaded[0];
			app.startService(new Intent("com.miritix.kennyrogers.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", OWN));
			host.await("loaded", 10000, () -> loaded[0] > before);
		}
		assertTrue(AudioCacheService.getCacheMap(OWN).contains(song2));
	}

	@Test
	public void nothingIsDownloadedOrDeletedWhileStorageIsNotWritable() {
		AudioCacheService cache = bind(OWN);
		File file = download(song);
		await("SAVED");
		// Read-only storage must block both requests below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		send("DOWNLOAD", song2);
		send("DELETE", song);
		// the two requests, and no downloader
		assertEquals(2, host.deliverStarted());
		// song2 never arrived, and the file and entry for song are untouched.
		assertFalse(cache.isAvailable(song2));
		assertTrue(file.exists());
		assertTrue(cache.getCacheItem(song).downloaded);
	}

	@Test
	public void leastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
		final List<String> evicted = new ArrayList<>();
		// Limit of 2; the listener records each evicted URI with its deleted flag.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, deleted) -> evicted.add(fromUri + " " + deleted));
		// Gives "a" a real file, so its eviction has something to delete.
		File file = new File(map.getTempPath("a"));
		assertTrue(file.createNewFile());
		map.setPath("a", file.getPath());
		map.setStatus("b", CacheItem.CacheState.READY);
		// Touching "a" leaves order b, a; adding "c" evicts b (a, c), and adding "d" evicts a (c,
		// d), matching the list asserted below.
		map.isCached("a");
		map.setStatus("c", CacheItem.CacheState.READY);
		map.setStatus("d", CacheItem.CacheState.READY);
		assertEquals(Arrays.asList("b true", "a true"), evicted);
		assertFalse(file.exists());
		assertTrue(map.contains("c") && map.contains("d"));
	}
}
