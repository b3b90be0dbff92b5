package com.miritix.kennyrogers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S), reporting progress to a callback that can stop it.
 */
public final class FileFetcher {
	/** HttpURLConnection follows redirects only within one protocol; hops between http and https are followed here. */
	private static final int MAX_REDIRECTS = 5;

	public interface ProgressCallback {
		/** Bytes between two onProgress calls; asked after setTotalBytes. */
		int getChunkSize();

		/** Gets the bytes written so far; returning true stops the download. */
		boolean onProgress(long bytesDownloaded);

		/** Gets the reply's length before the first chunk, -1 when the server does not tell. */
		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * GETs uri into dest, sending accept as the Accept header when given. Throws on a non-2xx
	 * reply or a Content-Type in unacceptableMimeTypes; returns normally, leaving the part written
	 * so far, when the callback asks to stop.
	 */
	public static void download(String uri, File dest, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		URL url = new URL(uri);
		HttpURLConnection connection = open(url, accept);
		// Each 3xx reply opens a new connection. After MAX_REDIRECTS hops a reply still in 3xx
		// fails the 2xx check below and throws.
		for (int hops = 0; hops < MAX_REDIRECTS && connection.getResponseCode() / 100 == 3; hops++) {
			// Location may be relative, so it is resolved against the URL that gave it.
			url = new URL(url, connection.getHeaderField("Location"));
			connection.disconnect();
			connection = open(url, accept);
		}
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters are dropped before comparing: "audio/mpeg; charset=x" is checked as
				// "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + contentType + " for " + uri);
					}
				}
			}

			callback.setTotalBytes(connection.getContentLengthLong());
			// With a chunk size of 65536 and 8192-byte reads, reports come at 65536 bytes, then at
			// the first count reaching 131072, and so on.
			long nextReport = callback.getChunkSize();
			long written = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					if (written >= nextReport) {
						if (callback.onProgress(written)) {
							// The partial file stays on disk; the finally block still disconnects.
							return;
						}
						nextReport = written + callback.getChunkSize();
					}
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(URL url, String accept) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		return connection;
	}
}
