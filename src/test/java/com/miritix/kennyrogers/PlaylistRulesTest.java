/*
 * Checks a playlist's navigation rules (shuffle order, wrapping, repeat modes, manual and
 * automatic advance), together with its equality helpers, expandability of the resource sets and
 * AudioItem parceling. Each test builds its playlists directly from the Audio540428 resource
 * arrays and starts no service.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * The mode and repeat mode are set on the builder before loading, so the built playlist starts
	 * in them.
	 */
	private static Playlist build(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio540428/playlist_0";
		builder.playlistMode = mode;
		builder.repeatMode = repeat;
		return builder.loadFromResources(RuntimeEnvironment.getApplication(), R.array.Audio540428_track_files,
				R.array.Audio540428_track_titles, R.array.Audio540428_track_descriptions,
				R.array.Audio540428_track_types).build();
	}

	@Test
	public void shuffleWalksEveryTrackOncePerRound() {
		Playlist playlist = build(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		for (int round = 0; round < 2; round++) {
			Set<Integer> seen = new HashSet<>();
			// Each of the size() steps must land on an index not yet seen; the second round checks
			// that wrapping around still covers every track once.
			for (int i = 0; i < playlist.size(); i++) {
				assertTrue(seen.add(playlist.getCurrentIndex()));
				assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
			}
			assertEquals(playlist.size(), seen.size());
		}
		// and the order is really mixed: 20 shuffles that all keep the plain order are next to impossible
		Playlist sequential = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		boolean mixed = false;
		for (int i = 0; i < 20 && !mixed; i++) {
			// Resets to the first track before each reshuffle, and then compares the order with
			// the plain one.
			playlist.setCurrentIndex(0);
			playlist.shuffle();
			mixed = !playlist.sharesOrderWith(sequential);
		}
		assertTrue(mixed);
	}

	@Test
	public void allTracksWrapsAndOffStopsAtTheEnd() {
		Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		// Going back from the first of four tracks wraps to the last, index 3, and going forward
		// from there wraps to 0.
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// With repeat OFF, next on the last track returns false and leaves the index where it was.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(3);
		assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneShuffleAndIdentity() {
		Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats the track on an automatic advance but moves on from 0 to 1 on a manual
		// one.
		assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		Playlist other = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertTrue(playlist.sharesOrderWith(other));
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling keeps the current track, index 1.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.sharesOrderWith(playlist));
		// The shuffled, differently moded playlist still has the same content; an empty expander's
		// playlist with the same id does not.
		assertTrue(playlist.contentEquals(other));
		assertFalse(playlist.contentEquals(new Playlist.PlaylistExpander(playlist.id, null).build()));

		assertTrue(AudioItem.isSame(null, null));
		assertFalse(AudioItem.isSame(null, playlist.getItem(0)));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
		assertFalse(AudioItem.empty().matches(playlist.getItem(0)));
		// The Audio540428 types give a set that is not expandable, and the Audio540673 types give
		// one that is.
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio540428_track_types, R.array.Audio540428_track_files));
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio540673_track_types, R.array.Audio540673_track_files));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem(AudioItem.Type.STREAM, "http://127.0.0.1/s", "T", "D", "A", "C", "P");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(item, back);
		assertTrue(back.type.isLiveStream());
	}
}
