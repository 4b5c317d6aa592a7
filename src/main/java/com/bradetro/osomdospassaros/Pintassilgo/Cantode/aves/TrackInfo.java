package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * The tags of an audio file: its title, artist, album and year; each may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
