/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps the last loaded or expanded playlist in the static currentPlaylist, which later expand and
 * save requests read. Each request moves a PlaylistStatus through setStatus, which copies it into
 * private SharedPreferences so the static readStatus helpers can report progress to other
 * components. Each request ends by sending a local broadcast: loaded, not loaded, expanded, saved
 * or error. A CANCEL intent is caught in onStartCommand on the main thread and marks the running
 * loader or builder cancelled. The worker checks that mark after the step returns.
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

public class Audio154704_PlaylistManager extends IntentService {
    /**
     * Holds the last status given to setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread. broadcastError and the not-loaded broadcast
     * send this value, so the failure status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or saver of the request in progress, kept in a field so onStartCommand and
     * onDestroy can cancel it from the main thread. Each load or save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder of the last expand request. onStartCommand and onDestroy cancel it, and a
     * later LOAD also counts its cancelled state as its own cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class. It stays true for the
     * rest of this instance's life, so later LOAD and EXPAND requests handled by the same instance
     * report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this app get the results.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Requests use the "action." suffix and results use "broadcast.". getActionPrefix exposes the
     * shared base.
     */
    private static final String ACTION_BASE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.";
    private static final String ACTION_BASE_BCAST = ACTION_BASE  + "broadcast.";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_BCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_BCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_BCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_BCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_BASE_BCAST + "ERROR";

    // extras for the request and broadcast intents
    private static final String EXTRA_BASE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * A LOAD without this extra treats a file older than one day as stale. A value of 0 or less
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    // cache timeout & setting stuff
    private static final long ONE_DAY_MILLISECS = 1000 * 3600 * 24L;
    private static final String STATUS_SETTING = "STATUS";
    private static final String PREFS_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager";

    // Last loaded or expanded playlist
    private static Playlist currentPlaylist;

    public Audio154704_PlaylistManager() {
        super("Audio154704_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which skips the staleness test in loadPlaylist, so any readable file
     * is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until setStatus has written the key once. After that it parses the stored
     * enum name, so the result is the last status written by any instance, even after the service
     * has stopped.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus status;
        SharedPreferences mySharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (mySharedPrefs != null && mySharedPrefs.contains(STATUS_SETTING)) {
            status = PlaylistStatus.valueOf(mySharedPrefs.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
        }
        else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the field, so it also works from components that hold no
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the saver created in savePlaylist, so it is left to
        // finish. Otherwise a pending or running load is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // cancel a running load, but not while saving
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    // Loads the playlist, returns null when it is stale, missing or could not be read
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        // A new loader replaces the field before reading starts, so a CANCEL that arrives during
        // the read reaches this loader.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus resultStatus;
            try {
                // now is taken before the read, so age is measured from the moment the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A load that was cancelled without failing sets no status here and returns null.
                // onHandleIntent then reports the cancellation.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) { // retrieval was not cancelled or interrupted
                    long age = now - playlistFile.timestamp;
                    // Example: with a one-day limit of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age is over the limit, so the result is STALE and null is
                    // returned. A timestamp later than now gives a negative age, which is also
                    // STALE.
                    if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) { // in future or too old, means stale
                        resultStatus = PlaylistStatus.STALE;
                        setStatus(resultStatus);
                    } else {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        resultStatus = PlaylistStatus.FRESH;
                        setStatus(resultStatus);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistFile.hasFailed()) {
                    resultStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(resultStatus);
                }
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
                setStatus(resultStatus);
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(resultStatus);
            }
        }
        return loadedPlaylist;
    }

    private void setStatus(final PlaylistStatus status) {
        // store status in the preferences so that other components can read it
        this.status = status;
        SharedPreferences mySharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (mySharedPrefs != null) {
            SharedPreferences.Editor myEditor = mySharedPrefs.edit();
            if (myEditor != null) {
                myEditor.putString(STATUS_SETTING, status.name());
                // commit writes synchronously, so readStatus callers see the new value before the
                // worker goes on to broadcast.
                myEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status field as EXTRA_STATUS. Filename and playlist id are
     * attached only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING before playlistFile is
     * touched. Otherwise it reports SAVED or ERROR_SAVING with a broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus resultStatus;
        if (playlist == null || filename == null || "".equals(filename)) {
            resultStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(resultStatus);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the saver replaces playlistFile, so an onDestroy during the write
        // does not cancel it.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            resultStatus = PlaylistStatus.SAVED;
            setStatus(resultStatus);
            // Signal completion;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            resultStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(resultStatus);
            broadcastError(filename, null);
        }
    }

    // runs on the service's worker thread, one intent at a time
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action fall through with no effect. That includes CANCEL, which
        // super.onStartCommand still queues here.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) { // load playlist
                final PlaylistStatus operationStatus = PlaylistStatus.LOADING;
                setStatus(operationStatus);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, even when the load succeeded. A CANCEL
                // that lands after the file was read still wins, and the playlist is dropped
                // without updating currentPlaylist.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) { // playlist successfully loaded!
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so a failed or stale
                        // load keeps the earlier playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // Unable to load, signal observers.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status can only be STALE, NOT_FOUND or ERROR_LOADING, all set by
                    // loadPlaylist. Cancelled loads returned earlier.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) { // expand the current playlist from resource id's
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expands the playlist taken from currentPlaylist. Without an earlier successful
                // load or expand in this process, the request ends with ERROR_EXPANDING and an
                // error that carries no ids.
                final Playlist defaultPlaylist = currentPlaylist;
                String defaultPlaylistId = null;
                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                defaultPlaylistId = defaultPlaylist.id;

                // All four extras must name string-array resources, because the default of 0 is
                // not a valid resource id for getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpand = false;
                // The save flag is read only when filename is not "". savePlaylist still rejects a
                // null filename.
                if (!"".equals(filename)) {
                    saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                    return;
                }
                else if (defaultPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder keeps the old id and name. Creator, info, annotation and
                        // image are copied over before the tracks from the four arrays are added.
                        expander = new Playlist.PlaylistBuilder(defaultPlaylist.id, defaultPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // copy old properties
                            expander.creator = defaultPlaylist.creator;
                            expander.info = defaultPlaylist.info;
                            expander.annotation = defaultPlaylist.annotation;
                            expander.image = defaultPlaylist.image;

                            final Playlist.PlaylistBuilder playlistBuilderResult = expander.addTracks(files, titles, descriptions, trackTypes);
                            final Playlist playlistResult = playlistBuilderResult.build();
                            expandedPlaylist = playlistResult;
                        }
                    }
                }
                // Checked after build, so a CANCEL during addTracks discards the result and
                // currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) { // success, signal observers and (possibly) save
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a SAVE or EXPAND
                        // queued next works on the expanded list.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpand) {
                        // The save runs in the same worker call. Status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and the EXPANDED broadcast
                        // goes out before the save result.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else { // failure, signal observers
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {// save existing list
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now. If it is null, or the filename is
                // missing, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still inside a load or build rather than waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on here so IntentService can queue it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
