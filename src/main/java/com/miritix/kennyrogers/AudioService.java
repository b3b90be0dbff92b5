package com.miritix.kennyrogers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind to it, hand it their playlist and drive it with
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back by local broadcast. The playlist
 * managers report each list they load or expand here.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing means a track is opening; only Playing and Paused have a prepared player.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.miritix.kennyrogers.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.miritix.kennyrogers.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.miritix.kennyrogers.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.miritix.kennyrogers.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.miritix.kennyrogers.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.miritix.kennyrogers.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.miritix.kennyrogers.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.miritix.kennyrogers.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.miritix.kennyrogers.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.kennyrogers.extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_STATE_CHANGED = "com.miritix.kennyrogers.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.kennyrogers.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.miritix.kennyrogers.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.miritix.kennyrogers.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.miritix.kennyrogers.broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the managers' hooks hand their lists to; null when none runs. */
	private static volatile AudioService runningService;

	/** Where the next play starts, in ms; a play takes it and sets it back to 0. */
	public int startPosition;
	/** False makes the next PLAY start its track afresh even when that track is paused. */
	private boolean resumeOnStart = true;

	private Playlist playlist;
	/** The track in the player; null while stopped. */
	private AudioItem currentItem;
	/**
	 * A new player for each track; null after release.
	 */
	private MediaPlayer mediaPlayer;
	private State state = State.Stopped;
	/**
	 * Sent with each state broadcast; a PLAY without the extra keeps the last value.
	 */
	private int playerType;
	/**
	 * While a screen is bound, stop leaves the service running.
	 */
	private boolean bound;
	/** A download's auto-play waits for this list to be loaded from its file. */
	private String pendingPlaylistId;
	/**
	 * The index to play once the pending list arrives.
	 */
	private int pendingTrackIndex;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A list loaded while no service runs is not kept.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handToRunningService(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handToRunningService(playlist);
	}

	/** The managers run on worker threads, so the list is taken on the main thread. */
	private static void handToRunningService(final Playlist loaded) {
		// Read once into a local, since onDestroy may clear the field between check and post.
		final AudioService service = runningService;
		if (service != null) {
			// handler is set in onCreate before the service is published, so it is there by now.
			service.handler.post(new Runnable() {
				public void run() {
					service.takeManagedPlaylist(loaded);
				}
			});
		}
	}

	/**
	 * A new copy of the list the service holds replaces it, staying on the track it is on in the
	 * modes it plays in; the list a download's auto-play waits for is taken and played.
	 */
	private void takeManagedPlaylist(Playlist loaded) {
		// The list a download waits for wins even over a copy of the held list.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			// playTrack stops when the index is out of range for the loaded list.
			playTrack(pendingTrackIndex);
		} else if (loaded.isSamePlaylist(playlist)) {
			AudioItem item = playlist.getCurrentItem();
			// The track is found again by uri, not index; a uri the copy lacks leaves the copy's
			// own index.
			int index = item != null ? loaded.indexOfUri(item.uri) : -1;
			if (loaded.isValidIndex(index)) {
				loaded.setCurrentIndex(index);
			}
			loaded.playlistMode = playlist.playlistMode;
			loaded.repeatMode = playlist.repeatMode;
			// Runs after the modes are copied over from the held list.
			loaded.shuffle();
			// Keeps playlist.state in step with the service, as setState does.
			loaded.state = state;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Needed from Android 8.0; low importance shows the notification without sound.
			// Creating an existing channel again is allowed.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Published last, once handler is set.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so the managers' hooks stop posting to this service.
		runningService = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		// Each bind gets a new binder around this service.
		return new AudioServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		// Comes instead of onBind because onUnbind returned true.
		bound = true;
	}

	/** With no screen bound, a stopped service ends. */
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		if (isStopped()) {
			stopSelf();
		}
		// True asks for onRebind when a screen binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// With no list, PREVIOUS and NEXT stop playback.
			playMovedTo(playlist != null && playlist.previous());
		} else if (ACTION_NEXT.equals(action)) {
			playMovedTo(playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL));
		}
		// Not sticky: a killed service is not restarted by the system.
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track when it is the one asked for (unless setResumeOnStart(false) came
	 * first); else plays the track afresh. A download's auto-play for a list the service does not
	 * hold first has the list loaded from its file.
	 */
	private void play(Intent intent) {
		// A PLAY without the extra keeps the previous player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// Without the extra the list's current track plays; with no list, index 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Read and reset before any branch, so setResumeOnStart(false) covers this PLAY only.
		boolean resume = resumeOnStart;
		resumeOnStart = true;
		// A list the service doesn't hold is loaded first; takeManagedPlaylist then plays the
		// track.
		if (playlistId != null && !playlistId.equals(playlist != null ? playlist.id : null)) {
			pendingPlaylistId = playlistId;
			// Kept as given and used against the loaded list.
			pendingTrackIndex = index;
			// The intent's title is shown while the list loads.
			broadcastNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			try {
				((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
			} catch (PendingIntent.CanceledException e) {
				// The wait is dropped, so a later list with that id won't start playing.
				pendingPlaylistId = null;
				broadcastError(e.toString());
			}
		} else if (resume && isTrackLoaded() && AudioItem.isSame(item, currentItem)) {
			// A track that is playing or still preparing is left as it is.
			if (state == State.Paused) {
				mediaPlayer.start();
				setState(State.Playing);
			}
		} else {
			// Also reached for the same track with resume off; it restarts from startPosition.
			playTrack(index);
		}
	}

	private void playMovedTo(boolean moved) {
		// A move off either end of the list stops playback.
		if (moved) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/** Opens the track at index and prepares it; onPrepared starts it. */
	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// A missing list or out-of-range index stops playback.
		if (item == null) {
			stop();
			return;
		}
		// The old player is released before a new one is made, so two never play at once.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// Set before the broadcasts, so receivers asking for the track or its text see the new
		// one.
		currentItem = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running with the screen off; it needs the WAKE_LOCK
		// permission.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		// Receivers get the track change, then Preparing, then the title.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(State.Preparing);
		broadcastNowPlayingText(getNowPlayingText());
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the list's folder: folder "audio" and uri "a.mp3"
				// open "audio/a.mp3". openFd throws for an asset stored compressed, which ends in
				// fail().
				try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri)) {
					// The descriptor may be closed as soon as setDataSource returns.
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			// Prepares in the background; onPrepared or onError follows.
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Seeking before start makes playback begin there.
		if (startPosition > 0) {
			player.seekTo(startPosition);
		}
		// Used once, so the next track starts at 0.
		startPosition = 0;
		player.start();
		setState(State.Playing);
	}

	/** Goes on as the playlist's modes say. */
	@Override
	public void onCompletion(MediaPlayer player) {
		// With no next track under the list's modes, playback stops.
		playMovedTo(playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail();
		// True marks the error handled, so onCompletion is not called as well.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Where the seek landed, in ms.
		intent.putExtra("com.miritix.kennyrogers.extra.SEEK_POSITION", player.getCurrentPosition());
		broadcast(intent);
	}

	/** The track can't be played: the service stops and says why. */
	private void fail() {
		// Taken before stop, which clears the track and would leave only the no-track text.
		String message = getString(R.string.error_unable_to_play, getNowPlayingText());
		stop();
		broadcastError(message);
	}

	private void pause() {
		// Only a playing track pauses; a preparing one goes on.
		if (state == State.Playing) {
			mediaPlayer.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Cleared so getNowPlayingText and isStreaming see no track.
		currentItem = null;
		setState(State.Stopped);
		// A bound screen keeps the stopped service alive; onUnbind ends it later.
		if (!bound) {
			stopSelf();
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			// Nulled so a second call does nothing.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/** Also keeps the playlist's state and, while playing, the foreground notification. */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		if (newState == State.Playing) {
			// Each Playing reposts under the same id, so the notification shows the current title.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != State.Preparing) {
			stopForeground(newState == State.Stopped);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.miritix.kennyrogers.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	/** Names the track; a tap reopens the playlist's screen. */
	private Notification buildNotification() {
		Intent screenIntent = new Intent();
		screenIntent.setClassName(this, playlist.activityClassName);
		screenIntent.putExtra("fromNotification", true);
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, 0))
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra("com.miritix.kennyrogers.extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' filters must list CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces the list without touching the player; the loaded track plays on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Covers only the next PLAY, which sets it back to true.
	 */
	public void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean isTrackLoaded() {
		// Preparing counts as loaded, though position and duration are still -1.
		return state != State.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, else its uri; the "no track" text when none is loaded. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/** In ms; -1 until the track is prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** In ms; -1 until the track is prepared. */
	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	private boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	/** Before the track is prepared, the position is where it will start. */
	public void seekTo(int position) {
		// A seek while stopped applies to whichever track plays next.
		if (isPrepared()) {
			mediaPlayer.seekTo(position);
		} else {
			startPosition = position;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a list, repeat is OFF and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}
