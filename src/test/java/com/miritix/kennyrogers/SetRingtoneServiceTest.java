/*
 * Tests SetRingtoneService by starting it with an AudioItem, its folder and a ringtone type, then
 * checking the local broadcast it sends and what it leaves behind in MediaStore and the system
 * default-sound settings. listen records each RINGTONE_SET or ERROR broadcast as its action suffix
 * plus any error message, and set starts the service through ServiceHost and returns the first new
 * entry. A TestServer on the loopback address serves the remote tracks, and services are destroyed
 * after each test.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.miritix.kennyrogers.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	@After
	public void stopServices() {
		host.destroyAll();
	}
	// the actions and error messages broadcast, as the screens' receiver hears them
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE");
				// Drops the prefix, so entries read "RINGTONE_SET" or "ERROR: " followed by the
				// message.
				heard.add(intent.getAction().substring(PREFIX.length()) + (message != null ? ": " + message : ""));
			}
		}, filter);
	}

	/** Starts the service as the screens' setRingtone does and waits for its broadcast. */
	private String set(AudioItem item, String folder, int ringtoneType) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
		app.startService(intent);
		// Taking the count after startService is still safe, because startService only records the
		// intent; the service runs inside await.
		int before = heard.size();
		host.await("ringtone broadcast", 10000, () -> heard.size() > before);
		return heard.get(before);
	}

	@Test
	public void anAssetTrackBecomesTheNotificationSound() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio540428/playlist_0";
		Playlist playlist = builder.loadFromResources(app, R.array.Audio540428_track_files, R.array.Audio540428_track_titles,
				R.array.Audio540428_track_descriptions, R.array.Audio540428_track_types).build();

		// Item 1 is the asset track2.wav, and as a notification sound its flags are expected to be
		// 0,1,0.
		assertEquals("RINGTONE_SET", set(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_NOTIFICATION));
		try (InputStream asset = app.getAssets().open("Audio540428/playlist_0/track2.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(defaultSound(Settings.System.NOTIFICATION_SOUND,
					Environment.DIRECTORY_NOTIFICATIONS, "0,1,0").toPath()));
		}
	}

	/** The file the default sound in setting names in MediaStore; checks its folder and its ringtone,notification,alarm flags. */
	private File defaultSound(String setting, String publicFolder, String flags) {
		// The setting holds a content URI for a MediaStore row, and the query reads that row's
		// file path and its three flags.
		Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
		try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// Flags are joined in ringtone, notification, alarm order, for example "0,0,1" for an
			// alarm.
			assertEquals(flags, row.getInt(1) + "," + row.getInt(2) + "," + row.getInt(3));
			File file = new File(row.getString(0));
			// The copied file must sit directly in the named public folder under external storage.
			assertEquals(new File(Environment.getExternalStorageDirectory(), publicFolder), file.getParentFile());
			return file;
		}
	}

	@Test
	public void aMissingAssetOrRemoteFileIsAnErrorAndKeepsTheDefault() throws Exception {
		// A prior default is set first, so the test can show that failures leave it untouched.
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
		AudioItem missing = new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", "", null, null, null);
		assertTrue(set(missing, "Audio540428/playlist_0", RingtoneManager.TYPE_NOTIFICATION).startsWith("ERROR: "));
		try (TestServer server = new TestServer(0)) {
			AudioItem gone = new AudioItem(AudioItem.Type.URL, server.url("/gone.wav"), "Gone", "", null, null, null);
			// The server has no handler for /gone.wav, so it answers 404, and the error message is
			// expected to start with it.
			assertTrue(set(gone, "", RingtoneManager.TYPE_NOTIFICATION).startsWith("ERROR: HTTP 404"));
		}
		assertEquals("content://media/internal/audio/media/7", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// No failed attempt may leave a row in the external media table.
			assertEquals(0, sounds.getCount());
		}
	}

	@Test
	public void aRemoteTrackIsFetchedIntoTheAlarmsFolder() throws Exception {
		byte[] song = "RIFF remote song".getBytes("US-ASCII");
		try (TestServer server = new TestServer(0)) {
			server.serve("/songs/remote.wav", "audio/wav", song);
			AudioItem item = new AudioItem(AudioItem.Type.URL, server.url("/songs/remote.wav"), "Remote", "", null, null, null);
			// An empty folder is passed for a URL item; the alarm type routes the file to the
			// alarms folder with flags 0,0,1.
			assertEquals("RINGTONE_SET", set(item, "", RingtoneManager.TYPE_ALARM));
		}
		assertArrayEquals(song, Files.readAllBytes(defaultSound(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "0,0,1").toPath()));
	}
}
