package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * A file's tags: its title, artist, album, year and genre (each may be null), as an item that a
 * screen can show in place of the playlist's own.
 */
public class TrackInfo extends AudioItem {
    /**
     * Null when the file has no genre tag.
     */
    public String genre;

    public TrackInfo() {
        super(null, null, null, Type.ASSET);
    }
}
