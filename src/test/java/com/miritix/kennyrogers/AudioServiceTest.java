/*
 * Exercises the audio player service under Robolectric with a shadow media player, driving it as
 * the screens do: a bind with START and PLAYER_TYPE 0, then play, pause, next, previous and stop
 * intents delivered through the service host. Media info registered before each test fixes each
 * source's length and preparation time. The tests advance the main looper by set amounts and read
 * the state, title, position, track and error broadcasts gathered in broadcasts. They also cover
 * repeat and shuffle order, failing sources, a list replaced from another thread, and a play
 * intent that first loads its list.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The player as the screens drive it: bound with START, then service intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every extra key; take appends the extra name to it.
	 */
	private static final String EXTRA = "com.miritix.kennyrogers.extra.";
	/**
	 * Prefix of the five player broadcast actions the receiver listens for.
	 */
	private static final String BROADCAST = "com.miritix.kennyrogers.broadcast.";
	/**
	 * Source of the list's fourth track, "Live Radio"; the shadow player is given media info for
	 * it rather than fetching it.
	 */
	private static final String STREAM = "http://localhost:8000/stream";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	@After
	public void stopServices() {
		// Destroys every service the host created, so no playback carries into the next test.
		host.destroyAll();
	}
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndListen() throws IOException {
		// each of the four tracks lasts 1 s and takes 100 ms to prepare
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : new String[] {"track1.wav", "track2.wav", "track3.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd("Audio540428/playlist_0/" + track)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(1000, 100));
			}
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, 100));

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		host.get(AudioService.class);
		Intent start = new Intent("com.miritix.kennyrogers.audio.action.START", null, app, AudioService.class);
		start.putExtra(EXTRA + "PLAYER_TYPE", 0);
		app.bindService(start, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding completes asynchronously; waits up to 5 s for the connection callback to set
		// service.
		host.await("the binding", 5000, () -> service != null);

		playlist = buildList();
	}

	/** Audio540428's list, built as the screen builds it. */
	private Playlist buildList() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio540428/playlist_0";
		// Names the screen that the notification's tap intent opens, as the first test checks.
		builder.activityClassName = "com.miritix.kennyrogers.Audio540428";
		return builder.loadFromResources(app, R.array.Audio540428_track_files, R.array.Audio540428_track_titles,
				R.array.Audio540428_track_descriptions, R.array.Audio540428_track_types).build();
	}

	/** As playTrackAt does. */
	private void playTrackAt(int index) {
		service.setPlaylist(playlist);
		service.startPosition = 0;
		// Start position 0 with resume-on-start off makes each play begin the track afresh.
		service.setResumeOnStart(false);
		send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private void send(Intent intent) {
		app.startService(intent);
		// Delivers the queued start command, then runs the looper's due tasks without letting time
		// pass.
		host.deliverStarted();
		idleFor(0);
	}

	private void idleFor(long ms) {
		// Advances the main looper's clock, running everything scheduled within ms; the shadow
		// player times preparation and completion on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The extra of each broadcast so far with the given action, in order. */
	private List<String> take(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				// String.valueOf turns integer extras such as SEEK_POSITION into text, and a
				// missing extra into "null".
				values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
			}
		}
		return values;
	}

	@Test
	public void playsAnAssetTrackAndAUrlTrackInTheForeground() {
		playTrackAt(0);
		// 100 ms covers preparation, after which Playing is broadcast.
		idleFor(100);
		assertEquals(List.of("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
		assertEquals(List.of("First Tone"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		int position = service.getCurrentPosition();
		idleFor(300);
		// While playing, the position advances exactly with looper time.
		assertEquals(position + 300, service.getCurrentPosition());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("First Tone", notification.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification opens the list's screen with fromNotification set.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.miritix.kennyrogers.Audio540428", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		broadcasts.clear();
		playTrackAt(3);
		idleFor(100);
		assertEquals(List.of("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
		assertEquals(List.of("Live Radio"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertTrue(service.isStreaming());
	}

	@Test
	public void pausePlayResumesSeekMovesAndStopEnds() {
		playTrackAt(1);
		idleFor(400);
		send(new Intent(service.getPauseAction(), null, app, service.getClass()));
		int paused = service.getCurrentPosition();
		idleFor(200);
		// A paused track's position stays put while time passes.
		assertEquals(paused, service.getCurrentPosition());

		// the play button: resumes the paused track where it was
		broadcasts.clear();
		service.setPlaylist(playlist);
		service.startPosition = 0;
		// Resume-on-start is not cleared here, so playing the current index resumes at the paused
		// position and only Playing is broadcast.
		send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		assertEquals(List.of("Playing"), take("STATE_CHANGED", "STATE"));
		assertEquals(paused, service.getCurrentPosition());

		// A seek broadcasts POSITION_CHANGED with the target in SEEK_POSITION.
		service.seekTo(700);
		idleFor(0);
		assertEquals(List.of("700"), take("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(700, service.getCurrentPosition());

		// the track menu's pause, then play: the track starts afresh
		service.setResumeOnStart(false);
		send(new Intent(service.getPauseAction(), null, app, service.getClass()));
		broadcasts.clear();
		send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", 1));
		idleFor(100);
		assertEquals(List.of("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
		assertEquals(0, service.getCurrentPosition());

		send(new Intent(service.getStopAction(), null, app, service.getClass()));
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// A stopped player reports position -1 and leaves the foreground.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextPreviousAndTheEndOfATrackByRepeatMode() {
		playTrackAt(0);
		idleFor(100);
		send(new Intent(service.getNextAction(), null, app, service.getClass()));
		idleFor(100);
		assertEquals("Second Tone", service.getNowPlayingText());
		send(new Intent(service.getPreviousAction(), null, app, service.getClass()));
		idleFor(100);
		assertEquals("First Tone", service.getNowPlayingText());

		// OFF: goes on to the next track, and stops after the last
		idleFor(1000);
		assertEquals("Second Tone", service.getNowPlayingText());
		playTrackAt(3);
		// 1100 ms is 100 to prepare plus 1000 to play; index 3 is the last track, so the player
		// stops.
		idleFor(1100);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playTrackAt(2);
		// 1300 ms runs past the end of the 1 s track, and ONE_TRACK starts index 2 again.
		idleFor(1300);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ALL_TRACKS: after the last track comes the first, by hand too
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playTrackAt(3);
		// 1200 ms lets index 3 end, and ALL_TRACKS wraps to index 0.
		idleFor(1200);
		assertEquals("First Tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send(new Intent(service.getPreviousAction(), null, app, service.getClass()));
		// From index 0, previous wraps to index 3.
		assertEquals("Live Radio", service.getNowPlayingText());
	}

	@Test
	public void shufflePlaysEveryTrackOncePerRound() {
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Shuffles the list before playing; the service must report the list's SHUFFLE mode.
		playlist.shuffle();
		playTrackAt(playlist.getCurrentIndex());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
		// Each track takes 1100 ms; the first title comes at 0 and the eighth at 7700, so 8799 ms
		// gives exactly eight titles (the ninth would come at 8800), two rounds of four.
		idleFor(8 * 1100 - 1);
		List<String> titles = take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
		assertEquals(8, titles.size());
		Set<String> all = Set.of("First Tone", "Second Tone", "Third Tone", "Live Radio");
		assertEquals(all, new HashSet<>(titles.subList(0, 4)));
		assertEquals(all, new HashSet<>(titles.subList(4, 8)));
	}

	@Test
	public void aSourceThatFailsBroadcastsAnErrorAndStops() {
		// one that can't be opened, one that fails while preparing
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
		playTrackAt(3);
		// Preparing is broadcast before the failure, then Stopped along with an error naming the
		// track.
		assertEquals(List.of("Preparing", "Stopped"), take("STATE_CHANGED", "STATE"));
		assertEquals(List.of("Unable to play Live Radio."), take("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		broadcasts.clear();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Captures each shadow player as it is created, so the test can fire an error on the one
		// now preparing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		playTrackAt(0);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idleFor(0);
		assertEquals(List.of("Preparing", "Stopped"), take("STATE_CHANGED", "STATE"));
		assertEquals(List.of("Unable to play First Tone."), take("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aManagersNewCopyOfTheListKeepsTheTrack() throws InterruptedException {
		playTrackAt(2);
		idleFor(100);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		Playlist copy = buildList();
		// Calls the static onPlaylistLoaded from a worker thread, as a list manager would; after
		// the join, idleFor(0) lets the main thread run whatever that call posted.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(copy));
		worker.start();
		worker.join(5000);
		idleFor(0);
		assertEquals(copy, service.getPlaylist());
		assertEquals(2, copy.getCurrentIndex());
		assertEquals(AudioService.State.Playing, copy.state);
		// The copy replaces the service's list and takes over the current index, playing state and
		// repeat mode.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
	}

	@Test
	public void aDownloadsAutoPlayHasItsListLoadedFirst() throws IOException {
		// Writes the list to the file named in the load intent below.
		new Playlist.PlaylistLoader(playlist).write(app, "Audio540428_playlist.json");
		Intent play = new Intent("com.miritix.kennyrogers.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		Intent load = Audio540428_PlaylistManager.createLoadIntent(app, "Audio540428_playlist.json");
		// The play intent carries a PendingIntent for the manager's load; waiting on isTrackLoaded
		// lets that load and the track setup run before preparation is timed.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		send(play);
		host.await("the loaded list", 5000, () -> service.isTrackLoaded());
		idleFor(100);
		assertTrue(service.isPlaying());
		assertEquals("Second Tone", service.getNowPlayingText());
		// The service now plays from the list read back from the file, which keeps the same id.
		assertEquals(playlist.id, service.getPlaylist().id);
	}
}
