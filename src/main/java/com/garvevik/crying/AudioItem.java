package com.garvevik.crying;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist: its file or address (b_3), title (c), description (d), type (e),
 * artist (f), album (g) and year (h).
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

    public String b_3;
    public String c;
    public String d;
    public Type e;
    public String f;
    public String g;
    public String h;

    public AudioItem(String address, String title, String description, Type type) {
        b_3 = address;
        c = title;
        d = description;
        e = type;
    }

    /** The item that stands for no item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the address names a host, so it is worth sharing after the title. */
    public boolean hasName() {
        return b_3 != null && Uri.parse(b_3).getHost() != null;
    }

    /** Whether the sound is fetched over HTTP and so can be downloaded into the cache. */
    public boolean isDownloadable() {
        String scheme = b_3 == null ? null : Uri.parse(b_3).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return e == Type.ASSET;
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
        return FieldComparator.same(b_3, other.b_3) && FieldComparator.same(c, other.c)
                && FieldComparator.same(d, other.d) && e == other.e && FieldComparator.same(f, other.f)
                && FieldComparator.same(g, other.g) && FieldComparator.same(h, other.h);
    }

    @Override
    public int hashCode() {
        return b_3 == null ? 0 : b_3.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(b_3);
        dest.writeString(c);
        dest.writeString(d);
        dest.writeString(e.name());
        dest.writeString(f);
        dest.writeString(g);
        dest.writeString(h);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.f = in.readString();
            item.g = in.readString();
            item.h = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
