package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.Environment;

/**
 * Where the audio cache may keep its files.
 */
public class CacheSettings {
    /** The cached files live on external storage, which must be mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
