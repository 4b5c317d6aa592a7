package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Reads the tags of a remote track: from its cached file when the audio cache holds one,
 * else from the remote file itself.
 */
public class CacheInfoTask extends TrackInfoTask<String> {
    static final String CACHE_FILENAME = "audio_cache.dat";

    public CacheInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // A missing cache map or a uri the cache does not hold gives an empty path, which
            // sends the read to the remote uri.
            String path = cache != null && cache.isCached(uris[0]) ? cache.getFilePath(uris[0]) : "";
            // A cached path whose file has been removed also falls back to the remote uri.
            if (path.length() > 0 && new File(path).exists()) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return noTags();
        }
    }
}
