package com.miritix.kennyrogers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the order next and previous walk them in.
 * Screens build it with a Builder; the playlist managers expand a podcast list with a
 * PlaylistExpander and keep it in a file with a PlaylistLoader.
 */
public class Playlist {
	private static final String TAG = "Playlist";
	/**
	 * Dublin Core; an item's creator, publisher and contributor elements are matched in this
	 * namespace.
	 */
	private static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a user's skip; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** How a screen gets its list. */
	public enum LoadMode { AUTOMATIC }

	/** Identity of the list; also its asset folder. */
	public final String id;
	public final String title;
	/** Asset tracks open folder + "/" + uri. */
	public final String folder;
	public String description;
	public String coverImage;
	public String author;
	public String language;
	public String artist;
	public String album;
	public String genre;
	public String activityClassName;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private final Random random = new Random();
	/** The shuffled walk, a permutation of the item indexes. */
	private int[] order;
	private int currentIndex;

	Playlist(String path, String title, List<AudioItem> items) {
		this.id = path;
		this.folder = path;
		this.title = title;
		this.items = items;
		// Set before shuffle so no index is pinned to the front and the first order is fully
		// random.
		currentIndex = -1;
		// Builds order even in SEQUENTIAL mode, since walk returns it as soon as the mode becomes
		// SHUFFLE.
		shuffle();
	}

	/** Only logs; the screens call it before they compare their list with the service's. */
	public static void logState() {
		Log.d(TAG, "comparing playlists");
	}

	/** True when the types array has a podcast entry, which only an expander can turn into tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.fromToken(type) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when index is not valid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		// Unlike getItem, an invalid index throws IndexOutOfBoundsException.
		return items.get(index).uri;
	}

	/** The index of an equal item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal; the first match wins.
			if (TextUtils.equals(uri, items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The order is not rebuilt; next and previous go on from this index's place in the walk.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same list with the same items in the same order. */
	public boolean contentEquals(Playlist other) {
		// Items are compared with their equals, pairwise and in order.
		return isSamePlaylist(other) && items.equals(other.items);
	}

	/** True when both lists walk their tracks in the same order. */
	public boolean sharesOrderWith(Playlist other) {
		// In SEQUENTIAL mode the walk is just 0 to size-1, so two sequential lists of equal size
		// always match.
		return Arrays.equals(walk(), other.walk());
	}

	/** A new random order that starts with the current track, so it stays current. */
	public void shuffle() {
		// Every index except the current one is shuffled. With 4 items and current 2, [0, 1, 3]
		// might become [3, 0, 1], then [2, 3, 0, 1].
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, random);
		// An index outside the list never goes in front; then all indexes are shuffled.
		if (isValidIndex(currentIndex)) {
			rest.add(0, currentIndex);
		}
		int[] shuffled = new int[rest.size()];
		for (int i = 0; i < shuffled.length; i++) {
			shuffled[i] = rest.get(i);
		}
		// Assigned last so the field always holds a whole permutation.
		order = shuffled;
	}

	/**
	 * Moves to the next track of the walk. At its end, ALL_TRACKS starts it again; otherwise this
	 * returns false and the current track stays.
	 */
	public boolean next(AdvanceMode mode) {
		// Repeating one track applies only at the end of a track with a valid current track; a
		// manual skip still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/** Moves to the previous track of the walk; at its start only ALL_TRACKS goes on to the last. */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int[] walk = walk();
		int position = -1;
		// A permutation holds the current index at most once. With no current track position stays
		// -1, so next lands on the walk's first track and previous goes out of range.
		for (int i = 0; i < walk.length; i++) {
			if (walk[i] == currentIndex) {
				position = i;
			}
		}
		position += delta;
		if (position < 0 || position >= walk.length) {
			// An empty walk can't wrap, so even ALL_TRACKS returns false.
			if (repeatMode != RepeatMode.ALL_TRACKS || walk.length == 0) {
				return false;
			}
			// Wraps to the first or last entry, depending on direction.
			position = delta > 0 ? 0 : walk.length - 1;
		}
		currentIndex = walk[position];
		return true;
	}

	/** The item indexes in the order next walks them. */
	private int[] walk() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// The field itself, not a copy; callers here only read it.
			return order;
		}
		// Built fresh on each call, so SEQUENTIAL keeps no stored order.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/** A screen's list, read from its four index-aligned resource arrays. */
	public static class Builder {
		/** The asset folder, which also names the list. */
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private final List<AudioItem> items = new ArrayList<>();

		/** The context is the caller's screen; loadFromResources takes the one to read with. */
		public Builder(Context context) {
		}

		public Builder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// files sets the count; titles, descriptions and types must be at least as long, or
			// this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(AudioItem.Type.fromToken(types[i]), files[i], titles[i], descriptions[i],
						null, null, null));
			}
			return this;
		}

		/** A stopped list on its first track in walk order. */
		public Playlist build() {
			// The title is null; the list is known only by its path.
			Playlist playlist = new Playlist(path, null, items);
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			// From index -1 a manual next moves to the first track of the walk; with no items the
			// list stays at -1.
			playlist.next(AdvanceMode.MANUAL);
			return playlist;
		}
	}

	/** The states of a manager's expander and loader. */
	public abstract static class Job {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The managers set CANCELLED from another thread. */
		public volatile State state = State.PENDING;

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** A job cancelled before it starts stays cancelled. */
		void start() {
			// Only PENDING moves on, so a job cancelled earlier never becomes RUNNING.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
		}

		/** Ends a running job in the given state; a cancelled one stays cancelled. */
		void end(State end) {
			// Only RUNNING moves on, so a cancel during the run survives the end.
			if (state == State.RUNNING) {
				state = end;
			}
		}
	}

	/**
	 * A manager's list from the resource arrays, with each podcast entry replaced by the items of
	 * its RSS 2.0 feed.
	 */
	public static class PlaylistExpander extends Job {
		private final String id;
		private final String title;
		public String description;
		public String coverImage;
		public String author;
		public String language;
		public String artist;
		public String album;
		public String genre;
		public String activityClassName;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Stops the expansion before its next entry. */
		public void cancel() {
			// addTracks sees it before its next entry; the entry in progress, even a feed fetch,
			// still finishes.
			state = State.CANCELLED;
		}

		/**
		 * Adds each entry as it is, except a podcast entry, whose feed items become url tracks. A
		 * feed that can't be fetched or read fails the expansion.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			start();
			// A cancelled run leaves the loop, and end then leaves CANCELLED in place.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
				if (type == AudioItem.Type.PODCAST) {
					try {
						items.addAll(readFeed(files[i]));
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "can't read feed " + files[i], e);
						// Set directly, even over CANCELLED, so build returns null.
						state = State.FAILED;
						return this;
					}
				} else {
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i], null, null, null));
				}
			}
			end(State.DONE);
			return this;
		}

		/** Null when the expansion failed. */
		public Playlist build() {
			// A cancelled expander still builds, with the entries added before the cancel.
			if (hasFailed()) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, items);
			playlist.description = description;
			playlist.coverImage = coverImage;
			playlist.author = author;
			playlist.language = language;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.activityClassName = activityClassName;
			// From index -1 this moves to the first track, as in Builder.build.
			playlist.next(AdvanceMode.MANUAL);
			return playlist;
		}

		/** The items of an RSS 2.0 feed that have an enclosure, as url tracks. */
		private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> tracks = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getNamespace separates RSS's unprefixed elements from Dublin
				// Core ones.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				String creator = null, publisher = null, contributors = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					boolean dc = DC_NAMESPACE.equals(parser.getNamespace());
					// Unprefixed RSS elements have the empty namespace once namespace processing
					// is on.
					boolean rss = "".equals(parser.getNamespace());
					if (event == XmlPullParser.START_TAG && rss && "item".equals(name)) {
						inItem = true;
						// Reset at each item so values from the previous item don't carry over.
						itemTitle = itemDescription = enclosure = creator = publisher = contributors = null;
					} else if (event == XmlPullParser.END_TAG && rss && "item".equals(name)) {
						inItem = false;
						// Items without an enclosure url are skipped.
						if (enclosure != null) {
							tracks.add(new AudioItem(AudioItem.Type.URL, enclosure, itemTitle, itemDescription,
									contributors, creator, publisher));
						}
					} else if (event == XmlPullParser.START_TAG && inItem) {
						if (rss && "enclosure".equals(name)) {
							// Null when the enclosure has no url attribute, which drops the item.
							enclosure = parser.getAttributeValue(null, "url");
						} else if (dc && "contributor".equals(name)) {
							String contributor = parser.nextText();
							// Several contributors join with a comma: "A" then "B" gives "A, B".
							contributors = contributors == null ? contributor : contributors + ", " + contributor;
						} else if (dc && "creator".equals(name)) {
							// A repeated element keeps its last value, here and below.
							creator = parser.nextText();
						} else if (dc && "publisher".equals(name)) {
							publisher = parser.nextText();
						} else if (rss && "title".equals(name)) {
							itemTitle = parser.nextText();
						} else if (rss && "description".equals(name)) {
							itemDescription = parser.nextText();
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}
	}

	/** Keeps a list, its items and the time it was written in an app-private JSON file. */
	public static class PlaylistLoader extends Job {
		/** When the file was written. */
		public long timestampMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that writes playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no file. */
		public void read(Context context, String filename) throws IOException {
			start();
			// A missing file throws FileNotFoundException, an IOException, which is rethrown
			// unchanged.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				// UTF-8 matches write.
				JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
				timestampMillis = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// Set directly, even over CANCELLED.
				state = State.FAILED;
				// Callers see only IOException; other causes are wrapped with the file name.
				throw e instanceof IOException ? (IOException) e : new IOException(filename + " can't be read", e);
			}
			end(State.DONE);
		}

		public void write(Context context, String filename) throws IOException {
			start();
			try {
				// Taken before writing, so it is set even when the write fails.
				timestampMillis = System.currentTimeMillis();
				byte[] json = new JSONObject().put("timestamp", timestampMillis).put("playlist", toJson(playlist))
						.toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces an earlier file rather than appending.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json);
				}
			} catch (IOException | JSONException e) {
				state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(filename + " can't be written", e);
			}
			end(State.DONE);
		}

		/** The playlist read, or the one given to write. */
		public Playlist createPlaylist(Context context) {
			// Null when nothing was given and no read succeeded.
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				// JSONObject.put with a null value removes the key, so null fields are left out
				// and read back as null through optString's fallback.
				items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
						.put("title", item.title).put("description", item.description)
						.put("contributors", item.contributors).put("creator", item.creator)
						.put("publisher", item.publisher));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("coverImage", playlist.coverImage)
					.put("author", playlist.author).put("language", playlist.language)
					.put("artist", playlist.artist).put("album", playlist.album).put("genre", playlist.genre)
					.put("activityClassName", playlist.activityClassName)
					.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// valueOf needs the exact enum name that toJson wrote.
				items.add(new AudioItem(AudioItem.Type.valueOf(item.getString("type")), item.getString("uri"),
						item.optString("title", null), item.optString("description", null),
						item.optString("contributors", null), item.optString("creator", null),
						item.optString("publisher", null)));
			}
			Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
			playlist.description = json.optString("description", null);
			playlist.coverImage = json.optString("coverImage", null);
			playlist.author = json.optString("author", null);
			playlist.language = json.optString("language", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.genre = json.optString("genre", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// Set before shuffle so the saved current track leads the new order.
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.shuffle();
			return playlist;
		}
	}
}
