/*
 * Runs playlist work on the IntentService worker thread in response to LOAD, EXPAND and SAVE
 * intents, and reports each outcome as a local broadcast. LOAD reads a playlist file and, if it is
 * recent enough, publishes it as the static current playlist. EXPAND builds a new playlist from
 * that current one plus tracks from string-array resources, and can then save it; SAVE writes the
 * current playlist. Each stage goes through setStatus, which keeps the status in a field and in
 * shared preferences so the static readStatus helpers can see it from other components. CANCEL is
 * caught in onStartCommand on the main thread because the worker handles queued intents one at a
 * time and would only reach it after the running work finished.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists.
 */
public class Audio154707_PlaylistManager extends IntentService {

    /**
     * Outgoing broadcast actions all begin with this prefix, so receivers must filter on these
     * exact constants.
     */
    private static final String BROADCAST_PREFIX =
            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX +"PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX +"PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX +"PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX +"ERROR";

    /**
     * Action and extra keys use different prefixes; the extra prefix lacks the Audio154707
     * segment, so callers must build intents with createLoadIntent or these constants rather than
     * by hand.
     */
    private static final String ACTION_PREFIX =
            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Set when a CANCEL intent arrives.
    private volatile boolean cancelled;

    /**
     * Latest file object, used for loading and later reused for saving; volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent replaces it on
     * the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Latest builder from expandPlaylist, kept in a field so a CANCEL or onDestroy on the main
     * thread can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name as
     * the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty; set by successful load and expand broadcasts and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio154707_PlaylistManager() {
        super("Audio154707_PlaylistManager");
    }

    /**
     * Creates an intent for the LOAD action with the given file name and no maximum age.
     */
    static Intent createLoadIntent(Context context,
                                   String relativePath) {
        // A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
        // gets the 86400000 ms (24 hour) default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, relativePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // CANCEL intents are still passed on and queued, so they also reach onHandleIntent later,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most 86400000 ms old; createLoadIntent
                // always sets 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty name fails at once with ERROR_LOADING; broadcastError leaves a
                // null name out of the broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Any of the three cancel markers overrides the status loadPlaylist set, for
                // example FRESH becomes CANCELLED_LOADING, although AudioService may already have
                // been told about the loaded playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null &&expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // broadcastPlaylistLoaded itself picks LOADED or NOT_LOADED; a null here means the
                // status is NOT_FOUND, STALE or ERROR_LOADING, and that status goes out with the
                // NOT_LOADED broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                }
                else {
                    broadcastPlaylistLoaded(fileName, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one local reference to the static playlist so the rest of the expansion
                // works on the same list even if setCurrentPlaylist is called meanwhile.
                Playlist myList = currentPlaylist;

                if (myList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = myList.id;
                // Missing ids default to 0, which is not a valid resource id, so getStringArray in
                // expandPlaylist would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // "".equals(null) is false, so a missing file name still reads the save flag;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    // Saving is only requested when the file name is not empty
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                final Playlist playlist = expandPlaylist(myList,
                        filesResId, titlesResId, descriptionsResId, trackTypesResId);
                // expandPlaylist has already reported a cancel flag set before it ran.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    return;
                }

                // Covers a cancel that arrived while the builder was running, after the flag check
                // at the start of expandPlaylist.
                if (expander != null &&expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myList.id);
                    return;
                }

                // Order matters: the broadcast sets the current playlist before the optional save,
                // and the save then moves the stored status on from EXPANDED to SAVING and then
                // SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(fileName, playlist);
                    if (savePlaylist) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes the static current playlist; if none has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);

                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loads the playlist file, unless it is older than the given maximum age.
     *
     * @param pathName the name of the file to load.
     *
     * @param maxAgeMillis the maximum age in milliseconds of the file to use; zero or less accepts any age.
     *
     * @return the loaded playlist, or null if the file is missing, stale, cancelled or could not be read
     */
    private Playlist loadPlaylist(String pathName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.load(this, pathName);
                // A failure is recorded as ERROR_LOADING; a cancel is recorded by the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillis 86400000 and a file stamped 172800000 ms before now,
                // age exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE, while maxAgeMillis 0 skips the check entirely.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0
                && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for a cancel.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist from the source list and the tracks listed in the given string array resources.
     *
     * @param sourceList the playlist to expand
     * @param filesResId files resource id
     * @param titlesResId titles resource id
     * @param descriptionsResId descriptions resource id
     * @param trackTypesResId track types resource id
     *
     * @return the expanded playlist, or null if cancelled or not available
     */
    private Playlist expandPlaylist(Playlist sourceList,
                                    int filesResId, int titlesResId, int descriptionsResId,  int trackTypesResId) {
        Playlist playlist = null;
        // A cancel flag set before expansion reports CANCELLED_EXPANDING here; onHandleIntent sees
        // that status and returns without a second broadcast. onHandleIntent passes only a
        // non-null list, so reading sourceList.id is fine.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceList.id);
        } else if (sourceList != null) {
            Resources res = getResources();
            if (res != null) {
                // Kept in the field so a CANCEL or onDestroy can stop the build from the main
                // thread.
                expander = new Playlist.PlaylistBuilder(sourceList.id, sourceList.name);
                if (expander != null) {
                    String[] fileList =  res.getStringArray(filesResId);
                    String[] titleList =  res.getStringArray(titlesResId);
                    String[] descriptionList =  res.getStringArray(descriptionsResId);
                    String[] trackTypeList =  res.getStringArray(trackTypesResId);
                    // The new playlist keeps the source's location and tag; only its tracks come
                    // from the resources.
                    expander.baseUrl = sourceList.baseUrl;
                    expander.fileName = sourceList.fileName;
                    expander.basePath = sourceList.basePath;
                    expander.tag = sourceList.tag;
                    playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                }
            }
        }
        return playlist;
    }

    /**
     * Writes the play list file.
     *
     * @param playlist playlist to write to the file
     * @param fileName name of the file to write
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name is rejected with ERROR_SAVING and an error
        // broadcast, without creating a file object.
        if (playlist == null
        || fileName == null
        || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field; while the status is SAVING, onDestroy leaves this object
        // alone so a write in progress is not marked cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    private void broadcastPlaylistLoaded(String relativePath, Playlist playlist) {
        if (playlist == null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, relativePath);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getCurrentPlaylist
        // already sees the new list.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, relativePath);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded( String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the loaded broadcast, this publishes the expanded list before receivers are
        // notified; only the playlist id is sent.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the current status with the file name and playlist id, when given.
     */
    private void broadcastError(String fileName, String listId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The file name and playlist id are each added only when known, so receivers must allow
        // for either being absent.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (listId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, listId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String PREFS_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; in this class the value is written only by
     * setStatus through name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a service instance
     * and report the last stage written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio154707_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Destruction also follows a CANCEL's stopSelf; running or pending work is marked cancelled so
     * the worker stops, except a loader in use while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
