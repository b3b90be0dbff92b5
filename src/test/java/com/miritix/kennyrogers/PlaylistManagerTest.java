/*
 * Tests the two playlist manager services by starting them with intents as a screen does, then
 * checking the local broadcasts they answer with and the static playlist each one holds. A
 * receiver registered before each test records every broadcast in order of arrival. request starts
 * a service, has the ServiceHost deliver and pump it until the named broadcasts arrive, and checks
 * their actions in that order. After each test the static playlists are cleared and the services
 * destroyed, so nothing carries over into the next test. Two tests drive Playlist.PlaylistExpander
 * directly against a loopback TestServer instead of going through a service.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefix of one manager; the tests build actions and broadcasts from it as prefix +
	 * "action." or "broadcast." + name.
	 */
	private static final String M428 = "com.miritix.kennyrogers.Audio540428.PlaylistManager.";
	private static final String M673 = "com.miritix.kennyrogers.Audio540673.PlaylistManager.";
	/**
	 * Both managers read and write their extras under this one shared prefix.
	 */
	private static final String EXTRA = "com.miritix.kennyrogers.PlaylistManager.extra.";

	private final Context app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Holds every broadcast in arrival order; request reads the new ones by index, starting from
	 * the size it noted before the start.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Every category of an intent must appear in the filter, so broadcasts sent with the
		// default category match only if it is listed here too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Five names for each of two managers gives ten actions on one receiver.
		for (String manager : new String[] {M428, M673}) {
			for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(manager + "broadcast." + broadcast);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void forget() {
		// The playlists live in static fields, so they would outlive the test unless reset here.
		Audio540428_PlaylistManager.setCurrentPlaylist(null);
		Audio540673_PlaylistManager.setLoadedPlaylist(null);
		host.destroyAll();
	}

	/** Starts a manager as a screen does; waits for the broadcasts named and returns the last one. */
	private Intent request(Intent intent, String... broadcasts) {
		// The size is noted before the start so that older broadcasts are not taken as the answer;
		// with two names, the wait lasts until two new intents have arrived.
		int from = received.size();
		app.startService(intent);
		// The wait fails the test after 10 seconds if too few broadcasts have come.
		host.await(String.join(", ", broadcasts), 10000, () -> received.size() >= from + broadcasts.length);
		for (int i = 0; i < broadcasts.length; i++) {
			// Only the suffix is compared, because each action begins with its manager's prefix.
			assertTrue(received.get(from + i).getAction(), received.get(from + i).getAction().endsWith(broadcasts[i]));
		}
		// For an expand that also saves, this is the PLAYLIST_SAVED intent.
		return received.get(received.size() - 1);
	}

	private Intent load428(String filename, long maxAgeMillis) {
		Intent intent = new Intent(M428 + "action.LOAD", null, app, Audio540428_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private static Playlist.Builder builder(String path) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = path;
		return builder;
	}

	@Test
	public void loadAnswersFreshStaleMissingAndUnreadableFiles() throws Exception {
		// Builds the playlist from the four Audio540428 resource arrays; the checks below expect
		// four tracks.
		Playlist saved = builder("Audio540428/playlist_0").loadFromResources(app, R.array.Audio540428_track_files,
				R.array.Audio540428_track_titles, R.array.Audio540428_track_descriptions, R.array.Audio540428_track_types).build();
		// SAVE writes the playlist held in the static field, so it must be set before the request.
		Audio540428_PlaylistManager.setCurrentPlaylist(saved);
		request(new Intent(M428 + "action.SAVE", null, app, Audio540428_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio540428_playlist.json"), "PLAYLIST_SAVED");
		// Cleared so that only a successful load can fill the field again.
		Audio540428_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day, so a file saved moments ago is fresh.
		Intent loaded = request(load428("Audio540428_playlist.json", 86400000L), "PLAYLIST_LOADED");
		assertEquals("Audio540428/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(saved.contentEquals(Audio540428_PlaylistManager.getCurrentPlaylist()));
		assertEquals(4, Audio540428_PlaylistManager.getCurrentPlaylist().size());

		File file = app.getFileStreamPath("Audio540428_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp back 90000000 ms (25 hours), which is past the one-day limit,
		// so the next load answers STALE.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes(StandardCharsets.UTF_8));
		assertEquals("STALE", request(load428("Audio540428_playlist.json", 86400000L), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));
		// a max age of 0 takes a file of any age
		request(Audio540428_PlaylistManager.createLoadIntent(app, "Audio540428_playlist.json"), "PLAYLIST_LOADED");

		// With no such file the status is NOT_FOUND, even with a max age of 0.
		assertEquals("NOT_FOUND", request(load428("none.json", 0L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Writes truncated JSON, so parsing fails and the load answers ERROR_LOADING.
		Files.write(file.toPath(), "{\"timestamp\": 1".getBytes(StandardCharsets.UTF_8));
		assertEquals("ERROR_LOADING", request(load428("Audio540428_playlist.json", 0L), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandSavesAndLoadsBack() throws Exception {
		Playlist.Builder builder = builder("Audio540673/playlist_1");
		// Set so the test can check that this value survives the expand, the save and the reload.
		builder.activityClassName = "com.miritix.kennyrogers.Audio540673";
		Audio540673_PlaylistManager.setLoadedPlaylist(builder.build());
		// Passes resource IDs, not arrays; SAVE_AFTER_EXPANDING makes the service broadcast
		// PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		Intent expand = new Intent(app, Audio540673_PlaylistManager.class).setAction(M673 + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540673_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540673_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540673_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540673_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio540673_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The shipped feed address is served only while the expansion runs, and the server is
		// closed afterwards.
		try (TestServer feed = TestServer.podcast()) {
			request(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		}
		Playlist expanded = Audio540673_PlaylistManager.getLoadedPlaylist();
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Audio540673/playlist_1", expanded.folder);
		// the service still knows which screen to reopen
		assertEquals("com.miritix.kennyrogers.Audio540673", expanded.activityClassName);

		// Clears the field so the load has to rebuild the playlist from the file the expand saved.
		Audio540673_PlaylistManager.setLoadedPlaylist(null);
		request(Audio540673_PlaylistManager.buildLoadIntent(app, "Audio540673_playlist.json"), "PLAYLIST_LOADED");
		assertTrue(expanded.contentEquals(Audio540673_PlaylistManager.getLoadedPlaylist()));
	}

	/**
	 * Three feed items, where the middle one has no enclosure; the tests expect only the two with
	 * enclosures to become tracks.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
			+ "<title>Show</title><description>About</description>"
			+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/>"
			+ "<dc:creator>Kenny</dc:creator><dc:publisher>Label</dc:publisher><dc:contributor>A</dc:contributor><dc:contributor>B</dc:contributor></item>"
			+ "<item><title>Notes only</title></item><item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>";

	@Test
	public void expandTurnsAServedFeedIntoTracksAndFailsOnOneThatAnswers404() throws Exception {
		// Port 0 takes a free port; url() builds addresses on it.
		try (TestServer server = new TestServer(0).serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8))) {
			// Nothing is served at /gone.xml, so the server answers 404; the expander is expected
			// to fail and build() to return null.
			Playlist.PlaylistExpander gone = new Playlist.PlaylistExpander("Audio540673/playlist_1", null).addTracks(
					new String[] {server.url("/gone.xml"), "track1.wav"}, new String[] {"Gone", "Tone"},
					new String[] {"", ""}, new String[] {"podcast", "asset"});
			assertTrue(gone.hasFailed());
			assertNull(gone.build());

			Playlist playlist = new Playlist.PlaylistExpander("Audio540673/playlist_1", null).addTracks(
					new String[] {server.url("/feed.xml"), "track1.wav"}, new String[] {"Feed", "Tone"},
					new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
			// 3 = the two feed items with enclosures plus the asset track.
			assertEquals(3, playlist.size());
			AudioItem one = playlist.getItem(0);
			assertTrue(one.isCacheable());
			// The two dc:contributor values are expected joined as "A, B".
			assertEquals("http://127.0.0.1/1.mp3 One First A, B Kenny Label", one.uri + " " + one.title + " " + one.description
					+ " " + one.contributors + " " + one.creator + " " + one.publisher);
			assertEquals("Two", playlist.getItem(1).title);
			assertTrue(playlist.getItem(2).isAsset());

			// Writes the playlist to a file and reads it back through a second loader, which
			// checks the round trip.
			new Playlist.PlaylistLoader(playlist).write(app, "feed.json");
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.read(app, "feed.json");
			assertTrue(playlist.contentEquals(loader.createPlaylist(app)));
		}
	}

	@Test
	public void cancelStopsTheExpansionBetweenEntries() throws Exception {
		// Pads the feed with 3000 spaces, so its body takes at least four 1024-byte chunks sent
		// 300 ms apart; that leaves time to cancel mid-download.
		byte[] slowFeed = (FEED + new String(new char[3000]).replace('\0', ' ')).getBytes(StandardCharsets.UTF_8);
		try (TestServer server = new TestServer(0).serve("/slow.xml", 200, "application/rss+xml", slowFeed, 300)) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio540673/playlist_1", null);
			// addTracks blocks until it finishes, so it runs on its own thread while this one
			// cancels it.
			Thread expanding = new Thread(() -> expander.addTracks(new String[] {server.url("/slow.xml"), "track1.wav"},
					new String[] {"Feed", "Tone"}, new String[] {"", ""}, new String[] {"podcast", "asset"}));
			expanding.start();
			// Cancels only once expansion has started; an earlier cancel would not test stopping
			// between entries.
			host.await("expanding", 5000, expander::isRunning);
			expander.cancel();
			expanding.join(10000);
			assertTrue(expander.isCancelled());
			// -1 shows the asset entry after the feed was never added once the expansion was
			// cancelled.
			assertEquals(-1, expander.build().indexOfUri("track1.wav"));
		}
	}

	@Test
	public void saveWithNoPlaylistAnswersErrorSaving() {
		// The static playlist is null here, so SAVE answers an ERROR broadcast, and the status is
		// also stored where readStatus finds it.
		Intent error = request(new Intent(M428 + "action.SAVE", null, app, Audio540428_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio540428_playlist.json"), "ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio540428_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}
}
