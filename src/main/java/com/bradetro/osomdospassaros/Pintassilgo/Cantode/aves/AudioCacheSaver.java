/*
 * Saves a registered cache map to app-private storage as a foreground job, then broadcasts SAVED
 * or ERROR with the file name. The map is looked up in AudioCacheService by the FILENAME extra.
 * AudioCacheMap.toJson turns it into JSON, and save writes it out; AudioCacheUpdater calls the
 * same method. The notification is raised before the work and removed before the result is
 * broadcast, so receivers never see it still showing.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registers under a file name to that file. It is
 * started as a foreground service, so it shows the cache's notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_work_notification, workNotification(this));
        String name = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", name);
        try {
            // A name with no registered map is reported as the same ERROR as a failed write.
            if (map == null) {
                throw new IOException("No cache map for " + name);
            }
            save(this, name, map);
            result.setAction(P + "AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            result.setAction(P + "AudioCacheSaver.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * JSON errors are wrapped in IOException so that callers handle a single failure type.
     */
    static void save(Context context, String name, AudioCacheMap map) throws IOException {
        String text;
        try {
            text = map.toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces whatever the file held before instead of appending, so the file
        // always holds exactly one JSON object.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The notification that the cache's foreground workers show on the cache's channel. */
    static Notification workNotification(Context context) {
        // The notification is built on the "audio_cache" channel id; AudioCacheUpdater shows this
        // same notification under the same id while it works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
