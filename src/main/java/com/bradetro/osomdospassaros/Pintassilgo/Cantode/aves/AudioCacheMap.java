package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's record of remote tracks, by source uri: each one's cached file, download state and
 * playback position. AudioCacheLoader and AudioCacheSaver keep it in a JSON file.
 */
public class AudioCacheMap {
    /** Told when merging finds two cached files for one track and deletes the spare one. */
    public interface CacheListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A shared map with no listener. Its directory is fixed when the class is first loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheListener cacheListener;
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Worker threads of the loader and updater touch maps that the screens read. ConcurrentHashMap
     * rejects null keys, which is why the lookups test uri first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves/cache/audio").getPath();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /** The folder that holds the cached files. */
    public String getDirectory() {
        return directory;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never returns null: an unknown or null uri gets CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores an item on first write. The uri must not be null.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** A track whose file has been downloaded. */
    public boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).downloaded;
    }

    /** The full path of a track's cached file, or "" when it has none. */
    public String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // The path joins the map's current directory with the stored name. If readJson changes the
        // directory, every path follows it.
        return item == null || item.fileName == null ? "" : new File(directory, item.fileName).getPath();
    }

    /** A file name for a track's download, unique to its uri. */
    public String makeFileName(String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        // uri.hashCode() may be negative; toHexString writes it as eight hex digits with no sign.
        // The last segment "song (1).mp3" becomes "song__1_.mp3".
        return Integer.toHexString(uri.hashCode()) + "_" + (last == null ? "audio" : last.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) {
            itemFor(uri).downloaded = downloaded;
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        if (uri != null) {
            itemFor(uri).state = state;
            if (statusListener != null) {
                // The listener runs on the caller's thread, after the item has changed.
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setProgress(String uri, int progress) {
        if (uri != null) {
            itemFor(uri).progress = progress;
        }
    }

    /**
     * Takes in the tracks of another map that this one does not know. A track cached in both
     * under different files keeps this map's file; the other file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            CacheItem theirs = e.getValue();
            // Their item wins only when this map lacks the track, or when theirs is downloaded and
            // this one is not.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                // The other map's item object itself is stored, so both maps hold the same
                // instance afterwards.
                items.put(e.getKey(), theirs);
            } else if (theirs.downloaded && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                File spare = new File(other.directory, theirs.fileName);
                boolean deleted = spare.delete();
                if (cacheListener != null) {
                    cacheListener.onFileDeleted(e.getKey(), spare.getPath(), deleted);
                }
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject tracks = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // org.json drops a key whose value is null, so a track with no file is saved without
            // "fileName". readJson then reads it back as null.
            tracks.put(e.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        // The directory is saved too, so a loaded map finds its files where they were written.
        return new JSONObject().put("directory", directory).put("tracks", tracks);
    }

    /** Replaces this map's tracks with those of a saved file. */
    void readJson(JSONObject o) throws JSONException {
        JSONObject tracks = o.getJSONObject("tracks");
        // The map is cleared only after "tracks" has been found. An error in a later track leaves
        // it partly filled.
        items.clear();
        directory = o.optString("directory", directory);
        for (Iterator<String> keys = tracks.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject t = tracks.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = t.optString("fileName", null);
            item.downloaded = t.getBoolean("downloaded");
            // An unknown state name throws IllegalArgumentException here.
            item.state = CacheItem.CacheState.valueOf(t.getString("state"));
            // A missing progress reads as 0.
            item.progress = t.optInt("progress");
            items.put(uri, item);
        }
    }
}
