package com.miritix.kennyrogers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in Bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; named by the track-type tokens of the resource arrays. */
	public enum Type {
		ASSET, URL, STREAM, PODCAST;

		/** The type of a track-type token: "asset", "url", "stream" or "podcast". */
		static Type fromToken(String token) {
			// "Asset" and "ASSET" give the same type; Locale.US keeps upper-casing the same under
			// any device locale. An unknown token throws IllegalArgumentException.
			return valueOf(token.toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public final Type type;
	/** An asset path relative to the playlist's folder, or a URL. */
	public final String uri;
	public final String title;
	public final String description;
	public final String contributors;
	public final String creator;
	public final String publisher;

	AudioItem(Type type, String uri, String title, String description, String contributors,
			String creator, String publisher) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.contributors = contributors;
		this.creator = creator;
		this.publisher = publisher;
	}

	/** An item of no type that matches no track. */
	public static AudioItem empty() {
		// Another empty item still matches it, since null types and uris compare equal.
		return new AudioItem(null, null, null, null, null, null, null);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Only plain remote files are kept in the download cache. */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	public boolean isRemote() {
		// Any type but ASSET counts as remote, a null type included.
		return type != Type.ASSET;
	}

	/** True when other is the same track: same type and uri. */
	public boolean matches(AudioItem other) {
		// Title and texts don't count, so a retitled track still matches.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	/** matches for items that may be null; two nulls are the same. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	/** Equal items have the same type, uri, texts and metadata. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return matches(other) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description)
				&& TextUtils.equals(contributors, other.contributors)
				&& TextUtils.equals(creator, other.creator) && TextUtils.equals(publisher, other.publisher);
	}

	@Override
	public int hashCode() {
		// Hashes only fields that equals compares, so equal items hash alike.
		return Objects.hash(type, uri, title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The type goes as its name, null when absent.
		out.writeString(type != null ? type.name() : null);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(contributors);
		out.writeString(creator);
		out.writeString(publisher);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String type = in.readString();
			// Java reads the arguments left to right, so their order must follow writeToParcel's.
			return new AudioItem(type != null ? Type.valueOf(type) : null, in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
