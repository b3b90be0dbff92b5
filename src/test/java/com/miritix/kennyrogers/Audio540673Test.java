/*
 * Drives the Audio540673 screen, whose playlist comes through a playlist manager. When a list is
 * saved, the manager loads it. When none is saved, it expands the shipped arrays and the feed. It
 * saves again on stop. The tests follow this by recording the manager's local broadcasts in the
 * order they arrive. Saved lists are written ahead with Playlist.PlaylistExpander and
 * PlaylistLoader under the file name the screen reads. TestServer serves the podcast feed and the
 * stream status page. Track info is asked for through onContextItemSelected, and the dialog's
 * fields are read back as one string.
 */
package com.miritix.kennyrogers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio540673 screen as the launcher starts it: its list goes through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio540673Test {
	/**
	 * Each action is this prefix plus a name; the receiver strips the prefix, so heard holds
	 * entries such as "PLAYLIST_NOT_LOADED NOT_FOUND", with the STATUS extra after a space when
	 * one is sent.
	 */
	private static final String MANAGER = "com.miritix.kennyrogers.Audio540673.PlaylistManager.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/** The manager's broadcasts, each as "ACTION STATUS". */
	private final List<String> heard = new ArrayList<>();
	private ActivityController<Audio540673> controller;
	private Audio540673 screen;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + broadcast);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.miritix.kennyrogers.PlaylistManager.extra.STATUS");
				heard.add(intent.getAction().substring(MANAGER.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// the screen binds the audio service, which the system creates on the first bind
		host.get(AudioService.class);
		host.get(AudioCacheService.class);
	}

	@After
	public void forget() {
		// The loaded playlist is set through a static method, so clearing it keeps the next test
		// from starting on this test's list.
		Audio540673_PlaylistManager.setLoadedPlaylist(null);
		host.destroyAll();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio540673.class).setup();
		screen = controller.get();
	}

	/** Waits until the manager has sent exactly these broadcasts. */
	private void awaitHeard(String... broadcasts) {
		host.await(String.join(", ", broadcasts), 10000, () -> heard.size() >= broadcasts.length);
		// The wait ends once enough broadcasts have arrived, and the whole list is then compared,
		// so an extra or reordered broadcast fails the test.
		assertEquals(List.of(broadcasts), heard);
	}

	/** Saves a list as the screen would have saved it on an earlier run, and starts the screen. */
	private void startWithSaved(String[] files, String[] titles, String[] types) throws Exception {
		// as the screen saves it: its expanded list, with the screen the service reopens
		Playlist saved = new Playlist.PlaylistExpander("Audio540673/playlist_1", null)
				.addTracks(files, titles, new String[files.length], types).build();
		saved.activityClassName = Audio540673.class.getName();
		// The file gets the name the screen loads, so the manager finds it and reports it loaded
		// and then saved.
		new Playlist.PlaylistLoader(saved).write(app, "Audio540673_playlist.json");
		start();
		awaitHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
	}

	private List<String> rows() {
		ViewGroup rows = (ViewGroup) screen.recyclerView.getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(text(rows.getChildAt(i), R.id.row_title));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A hidden field reads as "-", so a missing tag shows as "-" in the joined info, as in
		// "Lost Tone - - -".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	/** Chooses "Track info" in a row's context menu; returns the info dialog's title, artist, album and year. */
	private String trackInfo(int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		// The row index goes in as the item id and 6 as the group, which the screen takes as
		// "Track info" for that row.
		screen.onContextItemSelected(item);
		// The wait requires the title field, so a dialog without it, such as a progress dialog, is
		// passed over.
		host.await("the info dialog", 10000, () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String info = text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text)
				+ " " + text(dialog, R.id.year_text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		return info;
	}

	@Test
	public void firstStartExpandsTheArraysWithTheSpinnerAndSavesOnStop() throws Exception {
		try (TestServer feed = TestServer.podcast()) {
			start();
			MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
			// The spinner appears while expansion runs, after only NOT_FOUND has been heard.
			host.await("the spinner", 10000, () -> refresh.getActionView() != null);
			assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
			awaitHeard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
			// Once the list is expanded and saved, the spinner is gone.
			assertNull(refresh.getActionView());
		}
		// The first row comes from the shipped arrays and the other two from the served feed.
		assertEquals(List.of("Welcome Tone", "Episode One", "Episode Two"), rows());

		controller.pause().stop();
		// Stopping the screen saves the list once more.
		awaitHeard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED");
	}

	@Test
	public void nextStartLoadsTheSavedListWithoutExpanding() throws Exception {
		startWithSaved(new String[] {"track1.wav", "http://127.0.0.1/saved.mp3"}, new String[] {"Welcome Tone", "Saved Episode"},
				new String[] {"asset", "url"});
		assertEquals(List.of("Welcome Tone", "Saved Episode"), rows());
	}

	@Test
	public void refreshExpandsAgainAndAFeedThatFailsKeepsTheListShownAndSaved() throws Exception {
		startWithSaved(new String[] {"track1.wav"}, new String[] {"Welcome Tone"}, new String[] {"asset"});
		try (TestServer feed = TestServer.podcast()) {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// The refresh expands again with the feed served and saves the result.
			awaitHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		}
		List<String> episodes = List.of("Welcome Tone", "Episode One", "Episode Two");
		assertEquals(episodes, rows());
		File file = app.getFileStreamPath("Audio540673_playlist.json");
		byte[] saved = Files.readAllBytes(file.toPath());

		// the feed's server is down
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// With the feed down, expansion ends in ERROR with ERROR_EXPANDING and no save follows.
		awaitHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR ERROR_EXPANDING");
		shadowOf(Looper.getMainLooper()).idle();
		// After the failure the spinner is cleared, the rows and the saved file's bytes are
		// unchanged, and the service still holds the three-track playlist.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(episodes, rows());
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
		assertEquals(3, host.get(AudioService.class).getPlaylist().size());
	}

	/** Starts the screen on the saved welcome tone, with its tags, and taps its row. */
	private AudioService playTheTone() throws Exception {
		// This is the same key transform as in Audio540428Test, so the player info and the tags
		// below match the asset the player opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio540673/playlist_1/track1.wav")) {
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// A 1000 ms track with no preparation time starts playing at once.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
		}
		startWithSaved(new String[] {"track1.wav"}, new String[] {"Welcome Tone"}, new String[] {"asset"});

		((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(0).performClick();
		AudioService service = host.get(AudioService.class);
		// The wait needs both the service playing and the screen's pause button shown, because the
		// screen learns the state from the service on its own.
		host.await("playing", 10000, () -> service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		return service;
	}

	@Test
	public void tappingARowPlaysItAndTrackInfoShowsTheAssetsTags() throws Exception {
		playTheTone();
		assertEquals("Welcome Tone", text(screen.getWindow().getDecorView(), R.id.track_title));

		assertEquals("Welcome Tone Kenny Tones 1978", trackInfo(0));
	}

	/** Whether the view shows or hides itself within the next half second. */
	private boolean blinks(View view) {
		host.await("the main thread", 10000, () -> true);
		int before = view.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return view.getVisibility() != before;
	}

	@Test
	public void aStoppedScreenStopsBlinkingAndUnbindsEvenBeforeTheServicesAnswer() throws Exception {
		AudioService service = playTheTone();
		screen.findViewById(R.id.pause).performClick();
		host.await("paused", 10000, service::isPaused);
		View time = screen.findViewById(R.id.time_current);
		controller.stop();
		assertFalse(blinks(time));
		controller.start();
		assertTrue(blinks(time));

		ActivityController<Audio540673> early = Robolectric.buildActivity(Audio540673.class).create().start();
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		early.stop();
		// the audio service and the download cache
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void trackInfoFallsBackForAMissingAssetAsksAFailedStreamOnceAndToastsWithNothingPending() throws Exception {
		// server.url gives the stream address on this server. The page "<html>no status</html>"
		// becomes the text "no status", which splits into one field rather than seven, so the
		// fetch task reports status -3 and an empty result.
		try (TestServer server = new TestServer(0).serve("/7.html", "text/html", "<html>no status</html>".getBytes(UTF_8))) {
			startWithSaved(new String[] {"missing.wav", server.url("/stream")}, new String[] {"Lost Tone", "Radio"},
					new String[] {"asset", "stream"});
			// missing.wav gives no tags, so only the title shows.
			assertEquals("Lost Tone - - -", trackInfo(0));
			assertEquals("Radio - - -", trackInfo(1));
			// the stream that gave no status page is not asked again
			RoboMenuItem again = new RoboMenuItem(1);
			again.setGroupId(6);
			screen.onContextItemSelected(again);
			// With no pending task, no second fetch was started for that stream.
			assertNull(screen.pendingTask);
			host.await("the info dialog", 10000, () -> screen.showingTrackInfo);
		}
		// the progress dialog shown again with nothing pending, as a restored one is
		screen.showDialog(3);
		host.await("the toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		// With nothing pending, the progress dialog gives way to the "unable to get track info"
		// toast.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
