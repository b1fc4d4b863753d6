package com.garvevik.crying;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist: its file or address (uri), title, description, type, artist, album and
 * year.
 */
public class AudioItem implements Parcelable {

    /** The kinds of sound that the types array names. */
    public enum Type {
        ASSET,
        FILE,
        URL,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type of a types-array entry such as "asset" or "live". */
        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the address names a host, so it is worth sharing after the title. */
    public boolean hasName() {
        return uri != null && Uri.parse(uri).getHost() != null;
    }

    /** Whether the sound is fetched over HTTP and so can be downloaded into the cache. */
    public boolean isDownloadable() {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.equals(b);
    }

    /** The key as the cache and the player compare it: trimmed, without a trailing slash. */
    static String normalizeKey(String key) {
        String result = key.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return FieldComparator.same(uri, other.uri) && FieldComparator.same(title, other.title)
                && FieldComparator.same(description, other.description) && type == other.type
                && FieldComparator.same(artist, other.artist) && FieldComparator.same(album, other.album)
                && FieldComparator.same(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
