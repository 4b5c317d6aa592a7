package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.Environment;

/**
 * When the audio cache may keep and fetch files.
 */
public class CacheSettings {
    /** The cached files live on external storage, which must be mounted and writable. */
    public static boolean isStorageAvailable() {
        // Read on every call, so removed storage or storage mounted read-only turns off the cache
        // and auto-download at once.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files count as cached only while the storage that holds them is there. */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /** Queued downloads start by themselves only while they have somewhere to go. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
