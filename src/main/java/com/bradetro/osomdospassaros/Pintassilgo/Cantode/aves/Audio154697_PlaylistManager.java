/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. Progress is kept as a
 * PlaylistStatus both in a volatile field and in SharedPreferences named BASE_NAME, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can query it from other components. The
 * static currentPlaylist links the requests: a successful load sets it, expand reads it and
 * replaces it with the expanded copy, and save writes it out, so expand and save need a prior load
 * or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the loader and expander while the worker may still be using them.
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

public class Audio154697_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    /**
     * BASE_NAME is both the root of every action string and the SharedPreferences file name used
     * by updateStatus and readStatus.
     */
    private static final String BASE_NAME = PACKAGE_PREFIX + "Audio154697.PlaylistManager";
    private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
    private static final String ACTION_PREFIX = BASE_NAME + ".action.";
    /**
     * Outgoing broadcast actions; they are sent through LocalBroadcastManager, so only receivers
     * registered in this app process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Incoming request actions handled by onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors; it
     * is the playlist that expand and save operate on.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; updateStatus changes both together, and onDestroy
     * and the error broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; this class only
     * ever sets it to true, so once set it makes every later load and expand on this instance
     * report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Current load or save job and current expansion job, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Obtained in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio154697_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio154697_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154697_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled; the matching status is recorded, except that a cancelled read leaves the status
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before loading, so age is measured from when the read started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long age = now - this.loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms older than now,
                    // age exceeds the limit and the result is STALE; a timestamp later than now
                    // gives a negative age and is also treated as stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told about the playlist here, but currentPlaylist is only
                    // assigned by onHandleIntent after its cancellation check.
                    playlist = this.loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException notFound) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                ioException.printStackTrace();
            }
            // Only reached through the catches; a cancelled read returns null earlier without
            // changing the status.
            updateStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Lets callers outside the worker query progress; returns UNKNOWN when nothing has been stored
     * yet, and a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        // Shared prefix of both the broadcast and the request action strings, including the
        // trailing dot.
        return BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later expand or save request will use.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; on success PLAYLIST_SAVED is broadcast, and an IOException falls through to the
     * same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is set before the write so that onDestroy leaves this loader alone and does
            // not cancel a save in progress.
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Send a broadcast that the playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is stored before this returns and a readStatus
     * call from elsewhere sees it at once; the blocking write happens on the worker thread, where
     * every caller in this class runs.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failing status with updateStatus first, since the broadcast reports whatever
     * this.status holds at that moment; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Error broadcast contains the current status
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, and isSaving counts it as saving too; an expand can end
     * with a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread; the loader is cancelled only when no save is in progress, while a
     * pending or running expander is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isPending()) || (this.loader.isRunning())) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn, so only one request is processed
     * at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Playlist playlist;
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent overrides it with 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if ((fileName != null) && (!"".equals(fileName))) {
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over a successful load: any of the three flags turns the
                // result into CANCELLED_LOADING and an error broadcast. The expander field keeps
                // the job from an earlier expand, so a cancelled expansion also marks later loads
                // as cancelled.
                if (this.cancelRequested || ((this.loader != null) && (this.loader.isCancelled())) ||
                        ((this.expander != null) && (this.expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // PlaylistLoaded
                        if (playlist != null) {
                            // Broadcast the loaded playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, just before
                                // broadcasting its id.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // PlaylistNotLoaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    return;
                }

                // Reached only when the filename is null or empty.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

        else if (ACTION_EXPAND.equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist; without one it ends in the ERROR_EXPANDING
            // branch below with no filename or id.
            playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                boolean shouldSave = false;
                // Each id names a string array resource; absent extras default to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        shouldSave = true;
                Playlist expandedPlaylist = null;
                if (this.cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Id, name and metadata are copied from the current playlist, and the
                        // tracks come from the four resource arrays in a single addTracks call.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracks = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = playlist.description;
                            builder.album = playlist.album;
                            builder.artist = playlist.artist;
                            builder.artwork = playlist.artwork;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, tracks).build();
                        }
                    }
                }

                // Checked after build, so a cancel arriving during building discards the result
                // even when build returned a playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Status, AudioService notice, currentPlaylist and the EXPANDED broadcast all
                // happen before any save, so receivers learn of the expansion even if the save
                // then fails.
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // No current playlist to expand.
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself; it writes whatever currentPlaylist holds, and
            // a null one leads to ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else {
            // Cancel intents still arrive here because onStartCommand passes them on to super, but
            // their work was already done there.
            ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader and expander while the worker is still busy; stopSelf then ends the service, leading
     * to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelRequested = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
