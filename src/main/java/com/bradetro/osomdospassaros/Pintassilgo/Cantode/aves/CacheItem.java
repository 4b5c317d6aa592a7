package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * What the cache knows of one remote track: the name of its cached file, whether that file is
 * downloaded, where the track's download or playback stands, and its saved playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * empty() always returns this one object, so a write to its public fields is seen by every
     * holder of it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** Stands for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
