/*
 * An IntentService that loads, expands and saves one playlist, taking the action strings one
 * intent at a time on its worker thread. A shared static currentPlaylist links the actions: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so the static is* helpers can read it
 * from any ContextWrapper without a service reference. Results go out as local broadcasts. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which flags the worker and
 * cancels the in-flight loader or builder.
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

public class Audio154709_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; set by a successful LOAD, a successful
     * EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; it is never reset within an instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept as fields so onStartCommand and onDestroy can reach the loader or builder that is
     * currently running and mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio154709_PlaylistManager() {
        super("Audio154709_PlaylistManager");
    }

    /**
     * Puts 0L as the max age, which loadPlaylist reads as "accept any age", so the 24-hour default
     * in onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.LOAD", null, context, Audio154709_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when the loader was cancelled without
     * failing. For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
     * exceeds the limit and the result is STALE. A timestamp in the future gives a negative age,
     * which is also STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // Taken before load() so the time spent loading is not counted as part of the
                // file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long age = now - this.playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException unused) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those used in setStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    public static String getNamePrefix() {
        return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips SAVING and goes straight to ERROR_SAVING plus
     * an error broadcast. An IOException from save falls through to the same path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
                // The return keeps a successful save from reaching the error status below.
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first so a later broadcastError reports this status. commit() writes
     * synchronously, so getStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Callers set the status before calling this, since the STATUS extra is read from the field;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects whatever the service last wrote, even if that run
     * has since ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set by the time they use it.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that belongs to a save in progress is left alone; otherwise only a pending or
        // running loader is marked CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)) {
            if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked first, so a playlist that finished loading after a
                // cancel is dropped and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist must be replaced before its id is read for the extra
                        // below.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND, ERROR_LOADING and an uncancelled LOADING; receivers
                    // tell them apart by the STATUS extra.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist with the current playlist's id, name and metadata plus
                // tracks read from four string-array resources named in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
                // Only an empty name forces false; a missing (null) name still reads the flag, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.playlistBuilder != null) {
                            // The four arrays are passed to addTracks in the same order: files,
                            // titles, descriptions, track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.playlistBuilder;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.album = playlist.album;
                            playlistBuilder.artist = playlist.artist;
                            playlistBuilder.artwork = playlist.artwork;
                            expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build() so a cancel that arrived while tracks were being added
                // discards the result.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist, with the added tracks.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replacing currentPlaylist makes a later SAVE write the expanded version
                        // rather than the original.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no currentPlaylist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME"));
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while a LOAD or EXPAND may still be working, so the flag and the
        // cancel calls reach that work at once. The super call still queues the CANCEL intent,
        // which onHandleIntent ignores.
        if (intent != null && "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
