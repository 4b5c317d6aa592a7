/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a path by intent action:
 * loadPlaylist, the resource-driven expansion branch, or savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read it from any context. The loaded
 * or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE both read, so a
 * LOAD or setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154706_PlaylistManager extends IntentService {
    /**
     * Request actions share the prefix returned by getActionPrefix, so a receiver can match them
     * by that prefix.
     */
    private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.CANCEL";
    /**
     * Outcome actions sent through broadcastManager; ERROR and NOT_LOADED also carry the status
     * name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different prefix from the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status name; getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Used when a LOAD intent has no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; checked after loading and before building an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every send below has a
     * manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio154706_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio154706_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filePath) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio154706_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filePath);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
        // is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise
     * returns null with status NOT_FOUND, ERROR_LOADING or STALE, or leaves status at LOADING when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and
                    // the result is STALE and null; a future timestamp gives a negative age and is
                    // also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // Null playlist or an empty path is reported as ERROR_SAVING without touching the file
        // system.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader so onStartCommand and onDestroy can see it; onDestroy leaves a
            // loader alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        }
    }

    /**
     * Updates the field read by broadcastError, then persists the name; commit writes
     * synchronously, so a getStatus call right after sees the new value. The preference file name
     * is the action prefix without its trailing dot.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first and then call this.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expansion may end by saving the result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN until any status has been written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when it is not saving, so a file write already under way can
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default, while createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    playlist = loadPlaylist(filePath, maxAge);
                    // Check the cancel flag
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (playlist != null) {
                            // Playlist has been loaded, make sure the caller knows
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filePath);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells the receiver why, for example
                            // STALE or NOT_FOUND.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Only the current playlist can be expanded
                Playlist current = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // Missing resource extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check, so with the save flag set the
                    // save is attempted and savePlaylist reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and name, and the lines
                            // below copy its other metadata, so the expanded playlist differs only
                            // in its tracks.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.coverImage = current.coverImage;
                                expander.author = current.author;
                                expander.version = current.version;
                                // Tracks are built from the four resource arrays taken together.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check if the expander was cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation was already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, while currentPlaylist still holds
                        // the one before expansion.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Expansion is complete, make sure the caller knows
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (shouldSave) {
                            // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand without a current playlist, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request that
        // is still running; super still queues the CANCEL intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
