/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so the static is* helpers can query progress from
 * other components without a service instance. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then use, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks between steps.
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

public class Audio158740_PlaylistManager extends IntentService {
    /**
     * Mirrors the last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the specific status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader or saver in use; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; a later EXPAND or SAVE in a new instance still finds it.
     */
    private static Playlist currentPlaylist;

    public Audio158740_PlaylistManager() {
        super("Audio158740_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.LOAD", null, context, Audio158740_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null after recording NOT_FOUND, STALE or ERROR_LOADING; on
     * cancellation it returns null and leaves the status at LOADING. timeStamp is a maximum age in
     * milliseconds, and 0 or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long timeStamp) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null)
            try {
                // The clock is read before loading, so the file's age is measured against the
                // start of the load.
                long milliseconds = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A failed load stores ERROR_LOADING; on cancellation no status is set here, so
                // the caller must check cancellation itself.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive max age rejects files that are older or dated in the future
                long millisecondsDiff = milliseconds - playlistStore.timestamp;
                // Example: now 10,000, file stamp 4,000 and max age 5,000 give a difference of
                // 6,000, over the limit, so STALE; a stamp of 12,000 gives -2,000 and is also
                // STALE.
                if (timeStamp > 0 && (millisecondsDiff < 0 || millisecondsDiff > timeStamp)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told here, before onHandleIntent checks cancellation, so it
                // can receive a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none was ever written; a stored
     * string that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Common prefix of the command actions (continued with action.) and the broadcast actions
     * (continued with broadcast.), so a receiver can match on it.
     */
    public static String getActionPrefix() {
        return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage; on success it sets SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, filename);
        } catch (IOException err) {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field and the preferences copy that readStatus uses; commit finishes
     * the write before returning.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the specific error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they work from any component holding a
        // ContextWrapper without reaching the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send method uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the store is left alone, so a save in progress is not marked cancelled; a
        // pending or running load is.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            boolean loading;
            if (!playlistStore.isPending() && !playlistStore.isRunning())
                loading = false;
            else
                loading = true;
            if (loading)
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
            boolean expanding;
            if (!expander.isPending() && !expander.isRunning())
                expanding = false;
            else
                expanding = true;
            // A pending or running expansion is cancelled here too, covering the stopSelf path
            // taken by CANCEL.
            if (expanding)
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set first so isLoadingOrExpanding reports true for the whole load,
            // including the filename check.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
            // Without the extra the max age defaults to 60*60*24*1000 = 86,400,000 ms, one day;
            // createLoadIntent always sends 0 instead.
            long timeStamp = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L * 60L * 24L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, timeStamp);
            // Cancellation wins over any load outcome: even a loaded playlist is dropped and
            // reported as CANCELLED_LOADING. The expander flag counts too, so an expansion
            // cancelled earlier in this service instance also marks this load cancelled.
            if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The status (NOT_FOUND, STALE or ERROR_LOADING) tells receivers
                // why nothing was loaded.
                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced only here, after the cancellation check, so a
                // cancelled or failed load keeps the previous playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on currentPlaylist, so it ends in ERROR_EXPANDING when no LOAD or
            // setCurrentPlaylist has stored one.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = (playlist != null) ? playlist.id : null;
            // The four IDs default to 0, which is not a valid resource, so getStringArray throws
            // Resources.NotFoundException unless all four extras are supplied.
            int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
            int contentDescriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving, while a missing one passes this test and later
            // leads savePlaylist to record ERROR_SAVING.
            boolean shouldSave = !"".equals(saveFilename) && intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                expandedPlaylist = null;
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the current playlist's id and name and copies its
                    // creator, location, info and image, so only the tracks come from the
                    // resources.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] contentDescriptions = resources.getStringArray(contentDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = playlist.creator;
                        expander.location = playlist.location;
                        expander.info = playlist.info;
                        expander.image = playlist.image;
                        expandedPlaylist = expander.addTracks(files, titles, contentDescriptions, trackTypes).build();
                    }
                }
            }
            // A null expander means the builder was never created because getResources gave null;
            // expandedPlaylist is then still null and the result is ERROR_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    // EXPANDED is recorded and the service notified before currentPlaylist is
                    // replaced and broadcast; a save that follows overwrites the status with SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (shouldSave)
                        savePlaylist(expandedPlaylist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME"));
        } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.CANCEL".equals(action)) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would only see it after the current job ends; the flags set here
            // are what that running job checks.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service runs onDestroy, which repeats the cancellation for any
                // pending load or expansion.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, so other actions reach the worker
        // queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
