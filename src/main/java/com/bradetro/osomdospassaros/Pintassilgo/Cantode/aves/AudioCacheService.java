/*
 * Keeps an in-memory map from source audio URIs to cached files, lets callers download, delete and
 * query entries, and persists the map by handing file names to separate loader, saver and updater
 * services. The work is asynchronous: each helper service reports back through local broadcasts,
 * and four inner receivers update the shared map, the pending-download bookkeeping and the save
 * timestamps, then re-broadcast the outcome under this service's own actions. Maps sit in a static
 * registry keyed by file name, which startSaver fills before a save and which setCurrent and
 * mergeAndDelete consult. Downloads put the service in the foreground with a progress
 * notification; when the last counted download finishes, is cancelled or fails, the map is saved
 * if it changed and the service leaves the foreground. onCreate must run before anything that
 * broadcasts, since it sets the broadcast manager and registers the receivers.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Actions this service sends through the local broadcast manager to report outcomes; listeners
     * must match these exact strings, and each intent also carries CATEGORY_DEFAULT.
     */
    private static final String BRD_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.LOADED";
    private static final String BRD_SAVED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.SAVED";
    private static final String BRD_CANCELLED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.CANCELLED";
    private static final String BRD_ERROR = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.ERROR";
    private static final String BRD_STATUS_CHANGE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BRD_DOWNLOADING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.DOWNLOADING";
    private static final String BRD_DOWNLOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.DOWNLOADED";
    private static final String BRD_ALREADY_IN_CACHE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BRD_DELETED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.broadcast.DELETED";

    /**
     * The same id is passed to startForeground and to notify during progress, so progress updates
     * replace the foreground notification in place rather than adding a second one.
     */
    private static final int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;

    // Notification channel id for download progress
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so it is shared by every instance and outlives a destroyed service; it is created
     * lazily by registerCacheMap, and getCacheMap returns null until the first registration.
     * ConcurrentHashMap rejects null values, which is why a null map is turned into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The map every query, download and delete works on; setCurrent and mergeAndDelete replace it,
     * and onDestroy sets it to null, after which the query methods fall back to their empty
     * results.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the file the current map belongs to; empty until the first switchFile. Downloads are
     * tagged with it, and a result whose tag still matches is treated as belonging to the current
     * map.
     */
    private String currentFileName = "";
    /**
     * Names of the files the loader and saver are busy with. They suppress duplicate requests for
     * the same file and filter result broadcasts so that only the tracked file's outcome is acted
     * on; "" means idle.
     */
    private String loadingFileName, savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    // Set of URIs currently being downloaded; a file is removed once its
    // downloaded/error/cancelled broadcast arrives.
    private Set<String> pendingUris;

    // Downloads currently in progress; the service is moved to the foreground on
    // the first download and demoted back once this count drops to zero.
    private int pendingCount = 0;

    // Timestamp of the last change to the cache map vs the last save
    private long lastChangeTime = 0, lastSaveTime = 0;
    // Timestamp taken when the running save was started
    private long savingStartTime = 0;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so they must not be called
     * before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // File name queued to be loaded once the current save finishes
    private String queuedFileName = "";
    /**
     * Optional second listener; itemListener forwards each status change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to every map this service adopts, so file deletions the map performs surface as a
     * DELETED broadcast, or as an ERROR carrying the localized failure text when the delete
     * failed.
     */
    private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change stamps lastChangeTime, which makes hasPendingChange true, so the next
     * persistCurrent or an ONLY_IF_CHANGED save request writes the map out.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction(BRD_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATUS", status.name());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILE", name);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(name, status);
            }
        }
    };

    /**
     * This first map has only the cache listener; onCreate attaches the status listener, so status
     * changes are reported only after onCreate.
     */
    public AudioCacheService() {
        // Bind a new, empty cache map until the first file is set current
        cacheMap = new AudioCacheMap(mapListener);
    }

    // Registers the map that tracks the state of the file
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so a map can never be registered under an empty key.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    // put replaces any map already registered under the same name, so the latest
                    // call wins.
                    cacheRegistry.put(fileName, map);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    // Get a map that tracks the state of the file
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under the name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                map = cacheRegistry.get(fileName);
            }
        }
        return map;
    }

    // Returns true if there is a change of state of the cache
    // that has not been saved yet.
    private boolean hasPendingChange() {
        // Example: a change stamped at 1000 with the last save started at 900 gives 1000 > 900, so
        // a save is due; if the save had started at 1200 the result is false. Because lastSaveTime
        // takes the save's start time, a change made while a save runs stays pending.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; download and the PROGRESS handler change content text and
        // progress on this same builder, so values set by one call carry into the next build until
        // overwritten.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves the current cache map to the file, if necessary
    private void persistCurrent() {
        // Starts a save only when there is an unsaved change; startSaver can still skip it when
        // the current name is empty or a save of the same file is already running.
        if (hasPendingChange()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    // Remembers in the preferences that the source file does not exist
    private static void markNotFound(Context ctx, String audioCacheFileName) {
        // Writes the key "notfound_" plus the name into the private "AudioCacheService"
        // preferences; mergeCache reads the same key and then no longer starts a loader for that
        // name. apply writes asynchronously.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Strips the directory part from a file path, leaving just the filename.
    private static String fileNameOf(String path) {
        // Example: "/data/x/c.mp3" gives "c.mp3" and "c.mp3" stays as it is; the backslash is
        // searched only when no forward slash is present.
        if (path == null) return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0) idx = path.lastIndexOf('\\');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    /**
     * Runs when the loader reports LOADED with MERGE_AND_DELETE: the map the loader registered
     * under the merged name takes in the current map's entries, becomes the current map under
     * currentFileName, and the source file is deleted, flagged as not found and dropped from the
     * registry. Returns false, and the caller then broadcasts nothing, when the name is empty,
     * equals the current file, or has no registered map.
     */
    private boolean mergeAndDelete(String audioCacheFileName) {
        boolean result = false;
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && !audioCacheFileName.equals(currentFileName)) {
            AudioCacheMap map = AudioCacheService.getCacheMap(audioCacheFileName);
            if (map != null) {
                if (map != null) {
                    // Merge the current map into the loaded one and make it the new current map
                    map.cacheListener = mapListener;
                    map.statusListener = itemListener;
                    if (map != cacheMap && cacheMap != null) {
                        // Entries flow from the current map into the loaded one; how clashing
                        // entries are resolved is up to AudioCacheMap.merge.
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    // Registered under the current name, not the merged one, so later saves and
                    // lookups of the current file find the merged map.
                    registerCacheMap(currentFileName, cacheMap);
                }
                // Check if the file exists and if it does - attempt to delete it
                java.io.File file = getFileStreamPath(audioCacheFileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs in the background and its result is not used; the source is
                    // marked as not found below whether or not the delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                        }
                    }).execute(path);
                }
                AudioCacheService.markNotFound(this, audioCacheFileName);
                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    if (cacheRegistry != null) {
                        cacheRegistry.remove(audioCacheFileName);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    // Loads a new file and sets as the current cache map
    private void setCurrent(String fileName, boolean merge) {
        // A registered map is reused without touching disk; otherwise an empty map is registered
        // and the loader is started, and when it reports LOADED for this same file the loader
        // receiver calls back here with merge=true and finds the registered map.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Create an empty cache and asynchronously load from the file
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // The map is already registered, so no need to load it again.
            // Assign the new map as the current map
            map.cacheListener = mapListener;
            map.statusListener = itemListener;
            // If requested, merge the current map into the registered one and make it the new current map
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set only after the map is chosen; switchFile relies on the old name still being current
        // while it saves the previous map.
        currentFileName = fileName;
    }

    // Asynchronously loads cache from a file
    final void loadFile(String name) {
        // A request for the name already being loaded is dropped; loadingFileName is cleared again
        // by the loader receiver when a tracked result arrives.
        if (name != null && name.length() > 0 && !name.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", name);
            loadingFileName = name;
            startService(loadIntent);
            // Clear the queue if set
            if (name.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    // Asynchronously merges cache from another file and delete it when done.
    public final void mergeCache(String fileName) {
        // fileName must be non-null. The loader gets MERGE_AND_DELETE, which routes its LOADED
        // result into mergeAndDelete instead of setCurrent; loadingFileName is not set here, so
        // merge loads are not tracked like normal loads.
        if (fileName.length() > 0) {
            // If file does not exist - do not fire off the loader service
            boolean empty = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs =  getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    empty = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // Skipped when the file was flagged missing earlier or is the current file, since
            // merging a map into itself would be pointless and mergeAndDelete refuses it anyway.
            if (!empty && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", fileName);
                loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    // Asynchronously saves cache to a file
    private void saveFile(String name) {
        // Always saves the current map, under whatever name is passed in.
        startSaver(name, cacheMap);
    }

    // Starts the cache saver if it is not busy working on the same file
    private void startSaver(String fileName, AudioCacheMap map) {
        // Skipped for an empty name, a null map, or while the same file is still being saved; a
        // save for a different file may start alongside it.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Only the file name travels in the intent, so the map is registered first for the
            // saver to find it by name.
            registerCacheMap(fileName, map);
            saveIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded so the SAVED handler can set lastSaveTime to the moment the snapshot began,
            // not the moment it ended.
            savingStartTime = System.currentTimeMillis();
            // startForegroundService lets the saver be started while the app is in the background
            // on Android 8 and later; the started service is then expected to call startForeground
            // itself.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    // Adds a URI to the pending set, creating it lazily on the first call.
    private void addPending(String uri) {
        if (pendingUris == null) {
            // Created lazily and set back to null by the receivers once it empties, so null and
            // empty both mean nothing is pending.
            pendingUris = new android.support.v4.util.ArraySet<>();
        }
        pendingUris.add(uri);
    }

    // Returns true if a download for this URI is currently in progress.
    final boolean isPending(String uri) {
        // Null-safe for both the set and the URI, so callers need no checks.
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_DELETED);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", uri);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(brdIntent);
    }

    /**
     * Returns true when the request was handled: a background delete was started, the file was
     * already gone and the entry was reset at once, or no path is stored. Returns false for a null
     * map, an empty URI, unavailable storage or a URI that is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean started = false;
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // On success the entry is reset to not downloaded and READY, so a
                            // later download fetches the file again; on failure the entry is left
                            // as it was.
                            if (deleted) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    started = true;
                }
                else {
                    // A cached entry whose file is already missing is reset without a delete and
                    // without a DELETED broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    started = true;
                }
            }
            else {
                started = true;
            }
        }
        return started;
    }

    @Override
    public IBinder onBind(Intent i) {
        // A new binder per bind, wrapping this service for clients of AudioCacheApi.
        return new ServiceBinder<>(this);
    }

    final void broadcastCancelled(String fileName) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_CANCELLED);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(brdIntent);
    }

    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra.
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_ERROR);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILE", "");
        broadcastManager.sendBroadcast(brdIntent);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_ERROR);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE", message);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILE", file);
        broadcastManager.sendBroadcast(brdIntent);
    }

    final void broadcastLoaded(String file) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_LOADED);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", file);
        broadcastManager.sendBroadcast(brdIntent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_DOWNLOADING);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", uri);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(brdIntent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BRD_DOWNLOADED);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", uri);
        brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(brdIntent);
    }

    // Sets and loads a specified cache map
    public final void switchFile(String name) {
        // name must be non-null. Example: with "a" current, switching to "b" registers and saves
        // the map under "a", then makes "b" current without merging. With no current file yet, the
        // map built so far is merged into the one for the new name.
        if (name.length() > 0) {
            // Short-cut if the cache is already loaded
            if (cacheMap != null) {
                if (name.equals(currentFileName)) {
                    return;
                }
                // Covers the first switch after start, when downloads may already have filled the
                // unnamed map; merging keeps those entries.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrent(name, true);
                    return;
                }
                // Overwrite cache map for the current file
                registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrent(name, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager for use throughout the service
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channels when running on android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Create an empty map if none is set
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Prepare broadcast receiver
        if (downloaderReceiver == null) {
            // Register a broadcast receiver for the file downloader
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Register a broadcast receiver for the saver
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any busy marker so the first save or load after creation is not skipped
                // as a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register a broadcast receiver for the loader
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Register a broadcast receiver for the updater
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers go first so no late broadcast reaches a service whose map is about to be
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Flush unsaved changes (if any)
        persistCurrent();

        // Collect some garbage
        if (cacheMap != null) {
            // The map may stay registered beyond this service's life, so its listeners are cleared
            // to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Asks for onRebind to be called when clients bind again
     */
    @Override
    public boolean onUnbind(Intent i) {
        // Returning true makes the system call onRebind when clients bind again, rather than
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing. intent and its action
        // are dereferenced without checks, so every start request must carry an action.
        String action = intent.getAction();
        String name;
        if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.START")) {
            // Do some initialization, if any
        } else if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.SAVE_CACHE")) {
            name = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
            // With no name in the intent, the current file is used; if both are empty, startSaver
            // ignores the request.
            if ((name == null || name.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                name = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ONLY_IF_CHANGED", false);
            // Skip saving if the cache has not changed and unneeded
            if (!onlyIfChanged || hasPendingChange()) {
                saveFile(name);
            }
        } else if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.LOAD_CACHE")) {
            name = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
            if ((name == null || name.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                name = currentFileName;
            }
            // loadFile ignores empty names, so a load with no name and no current file does
            // nothing.
            loadFile(name);
        } else if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.OVERWRITE", false);
            download(
                    intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI"),
                    overwrite,
                    intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE")) {
            deleteCachedFile(
                    intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system will not recreate this service after killing it unless
        // new start requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final String getFilePath(String sourceUri) {
        // Each query returns a neutral value ("", false or CacheItem.empty()) when no map is set,
        // such as after onDestroy.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(sourceUri);
        }
        return path;
    }

    @Override
    public final boolean isCached(String sourceUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(sourceUri);
        }
        return result;
    }

    @Override
    public final boolean hasItem(String sourceUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(sourceUri);
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String sourceUri) {
        CacheItem result = CacheItem.empty();
        if (cacheMap != null) {
            result = cacheMap.getItem(sourceUri);
        }
        return result;
    }

    // Starts download of a file from the sourceUri URI.
    public final boolean download(final String sourceUri, boolean overwrite, boolean autoplay, PendingIntent andAutoplayIntent) {
        // Already downloading?
        if (isPending(sourceUri)) {
            return true;
        }
        // Show notification for as long as downloads are in progress
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        boolean started = false;
        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
            // If sound file already in cache
            if (!overwrite && cacheMap.isCached(sourceUri)) {
                // Check if file still exists
                String existingPath = cacheMap.getFilePath(sourceUri);
                if (new File(existingPath).exists()) {
                    // Does not hurt to recheck once again
                    cacheMap.setStatus(sourceUri, CacheItem.CacheState.READY);
                    // Send broadcast notification
                    Intent brdIntent = new Intent();
                    brdIntent.setAction(BRD_ALREADY_IN_CACHE);
                    brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", sourceUri);
                    brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH", existingPath);
                    broadcastManager.sendBroadcast(brdIntent);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                // Mark file as queued right away
                cacheMap.setStatus(sourceUri, CacheItem.CacheState.QUEUED);
                // Start downloading
                java.io.File targetDir = new java.io.File(cacheMap.getDirectory());
                targetDir.mkdirs(); // Make sure that dir exists
                // The map makes a file name for the URI, stores it, and then turns it into the
                // full path passed to the downloader.
                String destPath = cacheMap.makeFileName(sourceUri);
                // Set the file name for the URI
                cacheMap.setFileName(sourceUri, destPath);
                String targetPath = cacheMap.getFilePath(sourceUri);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", sourceUri);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH", targetPath);
                // Limit downloads to audio files
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ACCEPT_HEADER", "audio/*");
                boolean autoplayFlag = false;
                if (autoplay) {
                    autoplayFlag = true;
                }
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", autoplayFlag);
                // Tags the download with the file that is current now; the receiver compares this
                // tag with the file current when the result arrives to choose between updating in
                // memory and handing off to the updater.
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TIMESTAMP", System.currentTimeMillis());
                if (andAutoplayIntent != null) {
                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", andAutoplayIntent);
                }
                if (overwrite) {
                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.OVERWRITE", true);
                }
                else {
                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.OVERWRITE", false);
                }
                // Make sure this URL is not a web page
                java.util.ArrayList<String> unacceptable = new java.util.ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The count is raised and the service is promoted only once a download starts.
                pendingCount++;
                startForeground(AUDIO_DOWNLOAD_NOTIFICATION, notification);
                startService(downloadIntent);
                // Track this download so the service can be demoted once all are done
                addPending(sourceUri);
                started = true;
            }
        }
        return started;
    }

    public final boolean startDownload(final String sourceUri) {
        return download(sourceUri, false, false, null);
    }

    // Cancels download of a file
    public final void cancelDownload(final String sourceUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled; the downloader answers with a
        // CANCELLED broadcast, and the receiver then updates the status and the pending count.
        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(sourceUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", sourceUri);
                cancelIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    // Marks the file as downloaded
    public final void setDownloaded(String sourceUri, boolean value) {
        // Each setter delegates to the current map and does nothing once the map is null.
        if (cacheMap != null) {
            cacheMap.setDownloaded(sourceUri, value);
        }
    }

    public final void setItemStatus(String sourceUri, CacheItem.CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(sourceUri, value);
        }
    }

    public final void setProgress2(String sourceUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(sourceUri, value);
        }
    }

    /**
     * Handles the downloader's five actions in separate ifs. An action is applied in memory when
     * its tag matches the current file or its URI is already in the current map.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another file, for example when the user
            // switched files while a download ran.
            boolean current = (cacheFileName != null && cacheFileName.equals(currentFileName));

            // Mark the file as in progress
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Added again here in case the download was not started by this instance,
                        // so its later result still releases the foreground count.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // Mark the file as downloaded
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Mark the URI as downloaded
                String fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        // Mark the file as downloaded
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    (PendingIntent) intent.getParcelableExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // The download counts toward the foreground count if it belongs
                        // to the current cache map or is still pending
                        boolean wasCurrent = current || isPending(fromUri);
                        // Removing the URI here means the updater's later SAVED result for the
                        // same URI finds it no longer pending and does not lower the count a
                        // second time.
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // Send broadcast notification
                        broadcastDownloaded(fromUri, path);
                        if (wasCurrent) {
                            pendingCount--;
                            // Clamped at zero so results for downloads that were never counted
                            // cannot drive the count negative.
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                // Saved before leaving the foreground, while the process is still
                                // less likely to be killed.
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // A result for another file is handed to the updater, which records it in that
                // file's saved map in the background and replies to the updater receiver.
                if (!current) {
                    // Mark the file as downloaded
                    fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                    if (cacheFileName != null && !cacheFileName.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            String path = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH");
                            if (path != null && !path.isEmpty()) {
                                // Do it in background
                                Intent updaterIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                // Pass all parameters
                                if (intent != null) {
                                    // All of the downloader's extras, including the autoplay flag
                                    // and intent, are copied so the updater receiver can run
                                    // autoplay from its reply.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                // Override parameters if necessary
                                updaterIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                updaterIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            // Store the file download progress
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // Example: 500000 of 2000000 bytes gives a bar a quarter full; both values
                        // are cast to int for setProgress.
                        long bytesDownloaded = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TOTAL_BYTES", 0);
                        String destPath = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TO_PATH");
                        String fileName = destPath != null ? fileNameOf(destPath) : "";
                        Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                .build();
                        // Same id as the foreground notification, so the bar and file name update
                        // in place.
                        notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION, n);
                    }
                }
            }
            // Cancelled
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // Only the status changes here; no cancel broadcast of this service's own
                        // is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) pendingUris = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Error
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // Mark the file as failed
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // Send broadcast notification with details
                        String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra of this ERROR
                        // broadcast, while broadcastErrorFor puts messages in ERROR_MESSAGE.
                        if (message != null && message.length() > 0) {
                            Intent brdIntent = new Intent();
                            brdIntent.setAction(BRD_ERROR);
                            brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILE", message);
                            broadcastManager.sendBroadcast(brdIntent);
                        } else {
                            broadcastError();
                        }
                        // Releases the count only for downloads tagged current or still pending,
                        // matching the DOWNLOADED handler.
                        if (current || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) pendingUris = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file recorded in savingFileName, so results from other saves
     * are ignored. Every outcome frees the saver slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            // After the file has been saved
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time the save started, so changes made while the save ran
                    // still count as pending.
                    lastSaveTime = savingStartTime;
                    Intent brdIntent = new Intent();
                    brdIntent.setAction(BRD_SAVED);
                    brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brdIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(brdIntent);
                    savingFileName = "";
                    // Delayed (queued) load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // After the operation was cancelled
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Delayed (queued) load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // After the operation resulted in an error
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Delayed (queued) load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Non-merge LOADED results are applied only when the file is still current, so a load for a
     * file already switched away from changes nothing.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName;

            // Cache map has been loaded into a new cache map
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            // The merge counts as a change, so the merged map is written out by
                            // the next persistCurrent.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        if (fileName.equals(currentFileName)) {
                            setCurrent(fileName, true);
                            // Clear the queue if set after loading the current cache
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // This makes sure that subsequent saving, after downloading files, would happen
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // After the operation was cancelled
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // After the operation resulted in an error
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                // Errors from merge loads are dropped; only the tracked normal load reports an
                // error.
                if (!intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Special case - cache map being merged does not exist
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FILENAME");
                if (intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is flagged so mergeCache will not start a loader for
                    // it again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives replies from the updater, which recorded downloads tagged with a non-current file.
     * Each reply lowers the count only when its URI is still pending, so a download already
     * counted by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // After the file has been marked as downloaded
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Path of the cached file
                    String path = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PATH");
                    // Check if we need to start the autoplay intent
                    if (intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                (PendingIntent) intent.getParcelableExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending download counts toward the foreground count
                    boolean wasCurrent = isPending(uri);
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) pendingUris = null;
                    }
                    // Send broadcast notification
                    broadcastDownloaded(uri, path);
                    if (wasCurrent) {
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Cancelled
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Check if this was a pending download that needs to be cleared
                    boolean wasCurrent = isPending(uri);
                    if (wasCurrent) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) pendingUris = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Error
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean wasCurrent = isPending(uri);
                    if (wasCurrent) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) pendingUris = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
