/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that other classes read through
 * getCurrentPlaylist. Each step records its state with setStatus, which updates the instance field
 * and also persists the name to private SharedPreferences. Because of that, the static getStatus
 * and is... helpers can answer from any Context without a reference to the service. Outcomes go
 * out as local broadcasts that carry filename, playlist ID or status extras. A CANCEL intent is
 * acted on at once in onStartCommand, which flags the running loader or builder; the queued work
 * notices the cancellation afterwards.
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

public class Audio154713_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors. It is set after a successful load or
     * expansion and by setCurrentPlaylist, and it is the source that EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once set, it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the loader or builder currently in use, so that onStartCommand and onDestroy, on the
     * main thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audio154713_PlaylistManager() {
        super("Audio154713_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The max-age extra is 0, and loadPlaylist checks
     * staleness only when the limit is above zero, so playlists loaded this way are never reported
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.LOAD", null, context, Audio154713_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the named playlist file and returns it only when it loaded without cancel or failure
     * and is fresh. Every other outcome returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or, when cancelled, left for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the
                // request rather than after a slow read.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE. A limit of zero or
                    // less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only the fresh path notifies AudioService, and it does so before the
                        // caller stores the playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any Context even when no service
     * instance exists. With nothing stored, it returns UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
     * sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is recorded before writing; onDestroy checks it so that a save in progress is
            // not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first for the broadcasts. commit writes synchronously, so once this
     * returns the static status helpers see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the specific
     * error status first. The filename and playlist ID extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test only the persisted status, so they answer from any Context without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any intent is handled. Every broadcast here
        // goes through it, so receivers must be registered with LocalBroadcastManager in the same
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled on teardown unless the service is
        // saving, so an interrupted save is not flagged. A pending or running builder is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, and dispatches on the action string. A
        // null intent or an unmatched action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit defaults to 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedList = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and overrides the result, so a
                    // playlist read before CANCEL arrived is discarded with CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedList != null) {
                            if (loadedList != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = loadedList;
                                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", loadedList.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without cancellation becomes PLAYLIST_NOT_LOADED. It
                            // carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                            // receivers can tell why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist with tracks from four parallel string-array
                // resources, named by the intent's resource-ID extras. The old ID, name, author,
                // version, description and homepage are kept.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    String oldPlaylistID = oldPlaylist.id;
                    int filesResID = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; if saving was requested,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel seen before building sends the error with the old playlist ID and
                    // returns without creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistBuilder.author = oldPlaylist.author;
                                playlistBuilder.version = oldPlaylist.version;
                                playlistBuilder.description = oldPlaylist.description;
                                playlistBuilder.homepage = oldPlaylist.homepage;
                                // addTracks takes the four arrays in the order files, titles,
                                // descriptions, track types, and build yields the new playlist.
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion falls through here and is reported again as an error
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the new playlist; currentPlaylist is switched to
                        // it just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded playlist is installed and announced,
                        // so a save failure leaves the expansion in place.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // A missing new playlist, for instance when resources were unavailable, is
                        // reported as ERROR_EXPANDING with the old ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever the static playlist holds. savePlaylist sets SAVING again
                // and handles the null cases.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME"));
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
        // reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154713.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The loader's state is set directly and the builder is told to cancel, so
                    // either can stop early. stopSelf then asks the service to stop, and its
                    // onDestroy repeats the check.
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
