package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * What the screens read of the audio cache: whether a remote track is known and cached, and
 * where its file is.
 */
public interface AudioCacheApi {
    /** Told each time an item's state changes. */
    interface StatusListener {
        /**
         * The name passed is the track's source uri; AudioCacheMap.setStatus calls it that way,
         * after storing the new state.
         */
        void onStatusChanged(String name, CacheItem.CacheState status);
    }

    String getFilePath(String sourceUri);

    boolean isCached(String sourceUri);

    boolean hasItem(String sourceUri);

    CacheItem getItem(String sourceUri);
}
