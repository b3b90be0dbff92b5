package com.miritix.kennyrogers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds it to MediaStore as that
 * kind of sound in the matching public folder, copies the track into it and sets it as the
 * default. Started with the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras; broadcasts
 * RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.miritix.kennyrogers.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The uri's last segment names both the cache file and the MediaStore entry, and its
		// extension picks the MIME type: ".../track1.wav" gives "track1.wav".
		String name = Uri.parse(item.uri).getLastPathSegment();
		// a remote track is fetched here first
		File download = new File(getCacheDir(), name);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The track is opened before the MediaStore entry is made, so a track that cannot be read
		// or fetched adds no empty sound.
		try (InputStream in = openTrack(item, folder, download)) {
			Uri uri = addToMediaStore(name, item.title, ringtoneType);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			// Reached only after the whole copy is written and the stream closed, so the default
			// is never set to a partly written sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			result.setAction(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			// RuntimeException: MediaStore or the settings refused the sound
			e.printStackTrace();
			result.setAction(PREFIX + "ERROR");
			result.putExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE", e.getMessage());
		} finally {
			// Runs on success and failure alike; for an asset no file was fetched, and delete just
			// returns false.
			download.delete();
		}
		// Sent after the finally block, so each intent ends in exactly one broadcast, RINGTONE_SET
		// or ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** An asset track is read from "folder/uri" (just uri without a folder); a remote one is fetched into download. */
	private InputStream openTrack(AudioItem item, String folder, File download) throws IOException {
		if (item.isAsset()) {
			// An empty folder is treated like a null one: the uri alone is the asset path.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		FileFetcher.download(item.uri, download, null, null, new FileFetcher.ProgressCallback() {
			public int getChunkSize() {
				return Integer.MAX_VALUE;
			}

			public boolean onProgress(long bytesDownloaded) {
				return false;
			}

			public void setTotalBytes(long totalBytes) {
			}
		});
		return new FileInputStream(download);
	}

	/** Returns the MediaStore uri of a new sound file called name in the public folder for ringtoneType. */
	private Uri addToMediaStore(String name, String title, int ringtoneType) throws IOException {
		// Any type other than alarm or notification, including TYPE_ALL or an unknown value, goes
		// to the ringtones folder.
		String publicFolder = ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// For the three single types exactly one of these flags is true; IS_MUSIC is false so the
		// sound is not listed as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore makes the file in the folder
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder);
		} else {
			// Before Q the absolute path goes in DATA, so the folder is made here first; mkdirs
			// returns false when it already exists.
			File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// a null uri would clear the default sound
		if (uri == null) {
			throw new IOException("MediaStore did not add " + name);
		}
		return uri;
	}
}
