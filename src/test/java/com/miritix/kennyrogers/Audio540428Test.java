/*
 * Drives the Audio540428 screen through Robolectric against the playback and cache services held
 * by a ServiceHost. The tests tap rows and buttons and pick context-menu and options-menu entries.
 * They then check the controls, toasts, dialogs, shared intents and system sound settings that
 * follow. Asset tracks play because ShadowMediaPlayer is given media info keyed by the same data
 * source the player builds. settle() hands started intents to the services and advances the main
 * looper so that timed updates run.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio540428 screen as Robolectric starts it, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio540428Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	@After
	public void stopServices() {
		// Ends the services the host holds after each test, so their playback and cache state does
		// not reach the next test.
		host.destroyAll();
	}
	private ActivityController<Audio540428> controller;
	private Audio540428 screen;

	@Before
	public void startScreen() throws IOException {
		// each asset track lasts 90 s and takes 100 ms to prepare
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int track = 1; track <= 3; track++) {
			ShadowMediaPlayer.addMediaInfo(asset(track), new ShadowMediaPlayer.MediaInfo(90000, 100));
		}
		// Both services are obtained from the host before the screen is set up and binds to them.
		host.get(AudioService.class);
		host.get(AudioCacheService.class);
		controller = Robolectric.buildActivity(Audio540428.class).setup();
		screen = controller.get();
	}

	private DataSource asset(int track) throws IOException {
		// Track numbers 1 to 3 name track1.wav to track3.wav in the screen's first playlist
		// folder, while rows count from 0, so row 2 is track3.
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio540428/playlist_0/track" + track + ".wav")) {
			// The start offset is what the transform keys on, so assets at different offsets get
			// distinct keys.
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private AudioService service() {
		return host.get(AudioService.class);
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Rows are read as children of the list's first child view, so only rows that have been
		// laid out can be found.
		return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Delivers what the screen sent the services and lets the main thread run for ms. */
	private void settle(long ms) {
		// Intents are delivered before and after the timed idle because work that runs during the
		// wait can start the services again; the last idle runs what those deliveries posted.
		host.deliverStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.deliverStarted();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// 200 ms is enough for the 100 ms preparation of an asset track.
		settle(200);
	}

	/** Long-presses a row and picks {@code choice} from its context menu. */
	private void choose(int position, String choice) {
		row(position).performLongClick();
		// The long press shows the context menu as a dialog; idling lets it appear before its list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are matched by their shown text, so a choice that is not in the menu clicks
			// nothing and the test fails at its later assertion.
			if (items.getAdapter().getItem(i).toString().equals(choice)) {
				items.performItemClick(null, i, i);
			}
		}
		// Delivers what the choice started without moving the clock.
		settle(0);
	}

	private Menu optionsMenu() {
		// The PopupMenu is only a source of an empty Menu; the screen's create and prepare
		// callbacks fill it and set which items are checked.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private Intent shared() {
		// Each call takes the next started activity, so successive calls check successive shares
		// in order.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent;
	}

	@Test
	public void theListShowsTheShippedTracksAndTheControlsNoTrack() {
		String[] titles = app.getResources().getStringArray(R.array.Audio540428_track_titles);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}
		// Before anything plays, the controls show the fallback title and the play button.
		assertEquals("No track", shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() {
		row(0).performClick();
		settle(200);
		assertEquals("First Tone", shown(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The 90000 ms duration shows as "1:30": 90 s is 1 minute and 30 seconds.
		assertEquals("1:30", shown(R.id.time_total));
		settle(2000);
		// After a 2000 ms settle the position reads 2 s, shown as "0:02".
		assertEquals("0:02", shown(R.id.time_current));

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// the time blinks while paused
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		assertEquals("Second Tone", service().getNowPlayingText());
		assertEquals("Second Tone", shown(R.id.track_title));
		click(R.id.prev);
		assertEquals("First Tone", service().getNowPlayingText());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener directly with fromUser true seeks as a drag would; 45000 ms lands
		// at 45 s and shows as "0:45".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
		settle(0);
		assertEquals(45, service().getCurrentPosition() / 1000);
		assertEquals("0:45", shown(R.id.time_current));
	}

	@Test
	public void onStartTheCacheIsBoundAndMarksThePlayingTrack() {
		row(0).performClick();
		settle(200);
		// The stop and start cycle makes the screen bind the cache again, after which the cache
		// must mark track1.wav as playing within 10 s.
		controller.pause().stop().start().resume();
		AudioCacheService cache = host.get(AudioCacheService.class);
		host.await("the cache sync", 10000, () -> cache.getCacheItem("track1.wav").status == CacheItem.CacheState.PLAYING);
	}

	/** Whether the view shows or hides itself within the next half second. */
	private boolean blinks(View view) {
		// Pending work runs first, so a change it makes is not counted as a blink.
		settle(0);
		int before = view.getVisibility();
		// Half a second must hold at least one show or hide of the paused time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return view.getVisibility() != before;
	}

	@Test
	public void aStoppedScreenStopsBlinkingAndUnbindsEvenBeforeTheServicesAnswer() {
		row(0).performClick();
		settle(200);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		controller.stop();
		// While stopped the screen no longer toggles the time; starting it again brings the
		// blinking back.
		assertFalse(blinks(time));
		controller.start();
		assertTrue(blinks(time));

		// create().start() with no settle binds but never receives a connection, so stopping it
		// checks that both binds are still undone.
		ActivityController<Audio540428> early = Robolectric.buildActivity(Audio540428.class).create().start();
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		early.stop();
		// the audio service and the download cache
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatSwitchAndHoldAfterTheScreenIsRecreated() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// One click on the repeat indicator set repeat-one; the menu item then switches it to
		// repeat-all.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

		// recreate() builds a new activity instance, so the checked states below must outlast the
		// old instance.
		controller.recreate();
		screen = controller.get();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareNamesThePlayingOrTheChosenTrack() {
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing played yet, sharing names the first track.
		assertEquals("Listening to First Tone", shared().getStringExtra(Intent.EXTRA_TEXT));
		row(1).performClick();
		settle(200);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Second Tone", shared().getStringExtra(Intent.EXTRA_TEXT));
		// Row 3 is the stream, and its share text adds the stream URL after the title.
		choose(3, "Share");
		assertEquals("Listening to Live Radio http://localhost:8000/stream", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The track info dialog, once it shows the track titled title. */
	private View infoDialog(String title) {
		// The wait requires a support-library AlertDialog that is showing and whose title starts
		// with title, so an earlier or still-loading dialog is not taken.
		host.await(title + " info", 10000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text).startsWith(title));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoOnTheStreamShowsItsStatusLines() throws IOException {
		try (TestServer server = new TestServer(8000)) {
			// The body splits as TrackInfoFetchTask reads it: 3 current listeners, status 1, peak
			// 10, maximum 100, 7 unique, bitrate 128 and the title, which are the numbers the
			// lines below expect.
			server.serve("/7.html", "text/html", "<html><body>3,1,10,100,7,128,The Gambler</body></html>".getBytes("UTF-8"));
			choose(3, "Track info");
			View info = infoDialog("Live Radio");
			assertEquals("Live Radio\n\nThe Gambler", text(info, R.id.title_text));
			assertEquals("Stream status: online\nListeners: 3 (7 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
					text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void trackInfoOnAnAssetShowsItsTags() throws IOException {
		// The tags use the same data-source key as the player info, so the retriever finds them
		// for track3, which is row 2.
		ShadowMediaMetadataRetriever.addMetadata(asset(3), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny Rogers");
		ShadowMediaMetadataRetriever.addMetadata(asset(3), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Gambler");
		ShadowMediaMetadataRetriever.addMetadata(asset(3), MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
		choose(2, "Track info");
		View info = infoDialog("Third Tone");
		assertEquals("Kenny Rogers|The Gambler|1978", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void whenNothingCanBeReadTheTitleOrTheToastShows() {
		// no status page is served: the dialog names the stream without status lines
		choose(3, "Track info");
		View info = infoDialog("Live Radio");
		assertEquals("Live Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// the progress dialog shown again with nothing to fetch, as after a restart
		screen.showDialog(3);
		settle(0);
		// With nothing left to fetch, the dialog gives way to this toast.
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackBecomesTheNotificationSoundButAStreamCannot() {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Permission and mounted storage are both in place first, so the choice goes straight to
		// setting the sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(1, "Set as notification sound");
		// SetRingtoneService stores the uri MediaStore returned from its insert into the external
		// audio table, which is why awaitSound matches the setting by that table's prefix.
		awaitSound(Settings.System.NOTIFICATION_SOUND);
		choose(3, "Set as notification sound");
		// The stream is refused with a toast.
		assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
	}

	private void awaitSound(String setting) {
		// String.valueOf turns a missing setting into "null", so startsWith does not throw while
		// the wait polls.
		host.await(setting, 10000, () -> String.valueOf(Settings.System.getString(app.getContentResolver(), setting))
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void theSoundWaitsForThePermissionAndForStorage() {
		choose(0, "Set as alarm sound");
		// The first choice only asks for the permission and sets no sound.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(List.of(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// With the permission granted but storage not mounted, the result ends in this toast; the
		// second choice, made after mounting, sets the sound.
		assertEquals("Cannot set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(0, "Set as alarm sound");
		awaitSound(Settings.System.ALARM_ALERT);
	}

	@Test
	public void aTrackThatCannotPlayShowsWhyAndThePlayButton() {
		// the player knows no stream source, as when the stream is off the air
		row(3).performClick();
		settle(200);
		assertTrue(service().isStopped());
		// The title area shows the error string formatted with the track's title.
		assertEquals(app.getString(R.string.error_unable_to_play, "Live Radio"), shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aLaunchWithAnAutoPlayTrackPlaysIt() {
		// AutoPlayTrack 2 names the third row, "Third Tone".
		screen = Robolectric.buildActivity(Audio540428.class, new Intent(app, Audio540428.class).putExtra("AutoPlayTrack", 2)).setup().get();
		settle(200);
		assertTrue(service().isPlaying());
		assertEquals("Third Tone", shown(R.id.track_title));
	}
}
