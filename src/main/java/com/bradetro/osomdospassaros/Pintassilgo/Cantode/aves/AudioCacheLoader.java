/*
 * Loads a saved cache map file off the main thread and reports the outcome as a local broadcast.
 * The file's JSON is parsed into a fresh AudioCacheMap. That map is then either merged into the
 * map AudioCacheService already holds under the same file name, or registered under that name. The
 * result intent always carries the file name and the request's MERGE_AND_DELETE flag back, with
 * one of the FILE_NOT_FOUND, LOADED or ERROR actions.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file into the map that AudioCacheService registers under its name (a
 * registered map keeps what it learned meanwhile and takes in the file's tracks).
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(P + "extra.FILENAME");
        // The MERGE_AND_DELETE flag is only passed through here; the receiver of the result
        // decides what it means.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", name)
                .putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        File file = getFileStreamPath(name);
        if (!file.exists()) {
            result.setAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // Parsing goes into a separate map, so a file that fails half way leaves the
                // registered map untouched.
                AudioCacheMap loaded = new AudioCacheMap(null);
                loaded.readJson(new JSONObject(readText(file)));
                AudioCacheMap registered = AudioCacheService.getCacheMap(name);
                if (registered != null) {
                    registered.merge(loaded);
                } else {
                    AudioCacheService.registerCacheMap(name, loaded);
                }
                result.setAction(P + "AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from CacheItem.CacheState.valueOf when the file
                // holds a state name it does not know.
                result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8, the encoding AudioCacheSaver.save
     * writes. The stream is closed even when a read fails; AudioCacheUpdater uses this too.
     */
    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
