/*
 * Marks one downloaded track in a named cache map and saves that map, then broadcasts SAVED or
 * ERROR. The map used is the one AudioCacheService holds under the name, if there is one.
 * Otherwise it is read from the file, or starts empty when no file exists. The result copies every
 * extra of the request, so the receiver gets the track's KEY and PATH back with it.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the current one: the track is
 * marked downloaded there and the file is saved. The result carries the download's extras on.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_work_notification, AudioCacheSaver.workNotification(this));
        String name = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                // A map read from disk here is not registered with AudioCacheService, so the
                // change reaches only the saved file.
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(name);
                if (file.exists()) {
                    map.readJson(new JSONObject(AudioCacheLoader.readText(file)));
                }
            }
            // Only the last path segment is stored, because AudioCacheMap.getFilePath joins the
            // stored name with the map's own directory.
            map.setFileName(uri, new File(path).getName());
            map.setDownloaded(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, name, map);
            result.setAction(P + "AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            result.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
