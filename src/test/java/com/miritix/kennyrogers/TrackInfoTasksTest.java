/*
 * Runs the two background loaders against local inputs and checks, in order, what their callbacks
 * hand back. TrackInfoFetchTask gets a TestServer stream URL and is expected to answer from that
 * server's /7.html page, which holds six comma-separated numbers and then the song title.
 * AssetInfoTask reads artist, album and year from bundled tracks whose metadata is planted in
 * Robolectric's retriever shadow. Every callback appends to one shared list, and each test polls
 * ServiceHost for the expected last answer before asserting.
 */
package com.miritix.kennyrogers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void stopServices() {
		host.destroyAll();
	}

	// what the callbacks were given, in order
	private final List<Object> answers = new ArrayList<>();

	/**
	 * Blocks up to 10000 ms until a MediaInfo is the newest answer, so status strings reported
	 * before it stay ahead of it. It returns the shared list itself, so answers pile up across
	 * calls unless the list is cleared.
	 */
	private List<Object> fetch(String streamUrl) {
		new TrackInfoFetchTask(new TrackInfoFetchTask.LoadCallback() {
			public void onMediaInfoLoaded(MediaInfo mediaInfo) {
				answers.add(mediaInfo);
			}

			public void onStatus(String url, int status) {
				answers.add(url + " " + status);
			}
		}).execute(new String[]{streamUrl});
		host.await("stream info", 10000, () -> answers.size() > 0 && answers.get(answers.size() - 1) instanceof MediaInfo);
		return answers;
	}

	@Test
	public void theStatusPageGivesTheStreamsInfo() throws Exception {
		try (TestServer server = new TestServer(0)) {
			server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Sing, Sing - Part 1, Live</body></html>".getBytes(UTF_8));
			// Reading index 0 as a MediaInfo means a well-formed page must report no status string
			// first.
			MediaInfo info = (MediaInfo) fetch(server.url("/stream")).get(0);
			assertEquals(List.of(12, 1, 40, 100, 9, 128), List.of(info.currentListeners, info.status, info.peakListeners,
					info.maxListeners, info.uniqueListeners, info.bitrate));
			assertEquals("Sing, Sing - Part 1, Live", info.getSongTitle());
			// The server keeps the last request's User-Agent, and the fetch must send one that
			// starts with Mozilla/.
			assertTrue(server.lastUserAgent.startsWith("Mozilla/"));
		}
	}

	@Test
	public void aPageThatIsNoStatusLineOrNoPageGivesTheStatusThenEmptyInfo() throws Exception {
		String gone;
		try (TestServer server = new TestServer(0)) {
			server.serve("/7.html", "text/html", "<html><body>Not found here</body></html>".getBytes(UTF_8));
			gone = server.url("/stream");
			assertEquals(List.of(gone + " -3", MediaInfo.empty()), fetch(gone));
		}
		// This clear is needed because fetch returns the shared list and the next assertion
		// compares it whole.
		answers.clear();
		// Once try-with-resources has closed the server, the same URL has no page at all, and the
		// expected status changes from -3 to -1.
		assertEquals(List.of(gone + " -1", MediaInfo.empty()), fetch(gone));
		// The empty result must be the very MediaInfo.empty() instance, not just an equal one.
		assertSame(MediaInfo.empty(), answers.get(1));
	}

	@Test
	public void anAssetTrackGivesItsArtistAlbumAndYearOrNullWithoutMetadata() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio540428/playlist_0/track1.wav");
		// The shadow matches metadata by data source, so this source is built from the descriptor,
		// start offset and length that AssetInfoTask is expected to open.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
		AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio540428/playlist_0/track2.wav");
		for (AssetFileDescriptor afd : new AssetFileDescriptor[]{tagged, untagged}) {
			new AssetInfoTask(new MetadataCallback() {
				public void onTrackInfoLoaded(TrackInfo trackInfo) {
					answers.add(trackInfo == null ? "null" : trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);
				}
			}).execute(new AssetFileDescriptor[]{afd});
			// Waiting for 1 answer and then 2 runs the tasks one after the other, so the list
			// order matches the array order.
			host.await("track info", 10000, () -> answers.size() == (afd == tagged ? 1 : 2));
		}
		assertEquals(List.of("Kenny/Tones/1978", "null"), answers);
	}
}
