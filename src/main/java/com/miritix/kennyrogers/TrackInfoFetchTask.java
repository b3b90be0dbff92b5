package com.miritix.kennyrogers;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page, run with the stream's URL.
 */
final class TrackInfoFetchTask extends TrackInfoTask<String, MediaInfo> {

	interface LoadCallback {
		/** On the main thread; {@link MediaInfo#empty()} when the status could not be had. */
		void onMediaInfoLoaded(MediaInfo mediaInfo);

		/** Before the empty result: -1 when the page can't be read, -3 when it is not a status line. */
		void onStatus(String url, int status);
	}

	// SHOUTcast v1 servers answer clients that are not browsers with the stream instead of the page
	private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

	private final LoadCallback callback;

	TrackInfoFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected MediaInfo doInBackground(String... urls) {
		String url = urls[0];
		String page;
		try {
			page = read(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			// Called from doInBackground, so onStatus runs on the background thread, unlike
			// onMediaInfoLoaded.
			callback.onStatus(url, -1);
			return MediaInfo.empty();
		}
		// The body is "current listeners,stream status,peak listeners,max listeners,unique
		// listeners,bitrate,song title"; the title may hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			// Fewer than seven fields, or a field that is not a number, ends in -3.
			if (fields.length == 7) {
				return new MediaInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
			}
		} catch (NumberFormatException e) {
			// not a status line
		}
		callback.onStatus(url, -3);
		return MediaInfo.empty();
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Each timeout is 15 s, so a server that does not answer ends in -1 instead of holding
			// the task.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server sends.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(MediaInfo mediaInfo) {
		callback.onMediaInfoLoaded(mediaInfo);
	}
}
