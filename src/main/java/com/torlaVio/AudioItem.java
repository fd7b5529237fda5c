package com.torlaVio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title and description from the track arrays, the uri (an asset
 * name under the playlist's folder, a file path or a URL), its kind, and the tags that sharing
 * shows.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track; each is named in the track-types arrays by its tag. */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        REMOTE_FILE("url"),
        LIVE_STREAM("stream"),
        FEED("feed");

        public final String tag;

        Type(String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A feed is an entry that the playlist manager expands into the feed's tracks. */
        public boolean isExpandable() {
            return this == FEED;
        }

        /** Parses a track-types entry; an unknown tag is an error in the arrays. */
        public static Type parse(String tag) {
            for (Type type : values()) {
                if (type.tag.equalsIgnoreCase(tag.trim()))  return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + tag);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The "no item" sentinel, compared against when another playlist plays. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A track that is fetched from a server: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
