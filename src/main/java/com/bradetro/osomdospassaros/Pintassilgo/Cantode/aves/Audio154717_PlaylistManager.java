/*
 * Loads, expands and saves one playlist in the background, reporting progress in two ways: it
 * writes a status name to shared preferences and it sends local broadcasts. A load reads a file
 * through Playlist.PlaylistFile, rejects it if it is stale, and keeps the result in a static
 * shared playlist. An expand reads that playlist back, rebuilds it through
 * Playlist.PlaylistBuilder from four string-array resources, replaces the shared copy and can then
 * save it. Cancel commands are caught in onStartCommand, on the main thread, so they can mark the
 * loader or expander that the worker thread is running. Expand and save work only after a load, an
 * expand or setSharedPlaylist has set the shared playlist.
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

public class Audio154717_PlaylistManager extends IntentService {

    /**
     * These are written by the worker thread and read by onStartCommand and onDestroy on the main
     * thread, so they are volatile. The loader field also holds the file object used by
     * savePlaylist.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel command in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to updateStatus. Its name is the STATUS extra in
     * the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single intent and a single service instance within the process. It
     * is the only handoff from load to expand and save.
     */
    private static Playlist sharedPlaylist;

    private static final String PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio154717_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio154717_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154717_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename gives ERROR_LOADING. A null filename is left out of
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist returned null and left the status
                    // at LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast, so receivers
                            // calling getSharedPlaylist find the new one.
                            sharedPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                playlist = sharedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // All four ids are needed. A missing extra gives 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when it is requested and the filename is not empty. A
                    // null filename still passes this test and is then turned away by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // A cancel that arrived before expansion began returns at once, so no builder
                    // is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancel can land while the builder is running, so its cancelled state is
                    // checked after build returns and before the result is used.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // The listener receives the expanded playlist, and the broadcast
                            // carries its id.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later
                                // ACTION_SAVE writes the expanded tracks.
                                sharedPlaylist = expanded;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        }else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is currently shared. savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }else {
                // Cancelling itself is handled in onStartCommand
                boolean equals = ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Wraps the playlist in a PlaylistFile and stores it in loader, so onStartCommand can mark it
     * cancelled, while onDestroy leaves it alone when the status is SAVING. On success the status
     * becomes SAVED and a saved broadcast carries the filename. An IOException gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist.PlaylistFile playlistFile;
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        loader = playlistFile;
        if (playlistFile == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException exc) {
            exc.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null after a cancel, a failure, a stale timestamp, a missing file or an IO error. It
     * sets the matching status for each case except a cancel, where the status stays at LOADING
     * for the caller to overwrite. On success it sets FRESH and passes the playlist to
     * AudioService.onPlaylistLoaded before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, with the default maximum of 86,400,000 and a timestamp 90,000,000
                // ms before now, the age is 90,000,000, which exceeds the maximum, so the result
                // is STALE. A timestamp in the future gives a negative age, which is also stale.
                // With a maximum of 0 or less the check is skipped.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the same id and name, copies the description, category, author
     * and image name, and takes its tracks from the four resource arrays. The builder is kept in
     * expander so that onStartCommand and onDestroy can cancel it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist2 = null;
        Resources res = getResources();
        if (playlist != null && res != null) {
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = expander;
                builder.description = playlist.description;
                builder.category = playlist.category;
                builder.author = playlist.author;
                builder.imageName = playlist.imageName;
                playlist2 = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist2;
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus called from another component sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences appPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefEditor = appPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(SHARED_PREFS_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers run updateStatus first. The filename and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other components supply the playlist that expand and save work on, without a load.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus fileStatus = getStatus(cw);
        return fileStatus == PlaylistStatus.LOADING || fileStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus fileStatus = getStatus(cw);
        return fileStatus == PlaylistStatus.SAVING || fileStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
        return (appPrefs == null || !appPrefs.contains(SHARED_PREFS_STATUS)) ? value : PlaylistStatus.valueOf(appPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is pending or running and the status is not
        // SAVING, so a save still in progress is not marked cancelled.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it has not finished.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
