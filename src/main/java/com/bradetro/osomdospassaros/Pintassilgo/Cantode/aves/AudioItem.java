/*
 * Holds one playlist track's uri, descriptive text and type, and is passed between components as a
 * Parcelable.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file that can be downloaded into the cache, or
 * a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * AudioService opens ASSET tracks from the app's assets. REMOTE is the only downloadable type,
     * while both REMOTE and LIVE_STREAM count as remote.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A null first argument gives false instead of throwing.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * The sentinel never matches anything, itself included. Otherwise two items match when they
     * are the same object, or when they share a non-null uri and the same type. The same uri as
     * REMOTE and as LIVE_STREAM does not match, and items with null uris match only when
     * identical.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return this == other || (uri != null && uri.equals(other.uri) && type == other.type);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in CREATOR. The type is written by its enum
     * name, so it must not be null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is set afterwards because it is the last value in the parcel. Type.valueOf
            // throws if the name is unknown.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
