/*
 * Runs playlist load, expand and save requests one at a time on a background worker, records each
 * step's PlaylistStatus in private shared preferences, and reports outcomes through local
 * broadcasts. A load reads a playlist file and can reject it as stale when a positive maximum age
 * is given. A successful load becomes the shared static current playlist. An expand rebuilds that
 * current playlist with tracks from four string-array resources and may then save it, and a save
 * writes the current playlist to a file. Other components check progress through static methods
 * that read the stored status, not the service instance. A cancel request skips the queue in
 * onStartCommand and flags the running loader or builder, so the worker reports a cancelled
 * status.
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

public class Audio154698_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so action names append directly to it; with that final dot removed it also
     * names the shared preferences file that setStatus writes and readStatus reads.
     */
    private static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154698.PlaylistManager.";
    /**
     * Has no trailing dot, so each extra key below adds its own leading dot.
     */
    private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    

    /**
     * Each outgoing local broadcast action is this base plus a suffix: ".ERROR",
     * ".PLAYLIST_LOADED", ".PLAYLIST_NOT_LOADED", ".PLAYLIST_EXPANDED" or ".PLAYLIST_SAVED".
     */
    private static final String BROADCAST = ACTION_PREFIX + "broadcast";
    /**
     * Used for a load only when the intent carries no max-age extra; 86400000 ms is 24 hours.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;
    
    /**
     * Static so it outlives each service instance; a successful load or expansion sets it, and
     * expand and save requests and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status; setStatus also persists it, and error and not-loaded
     * broadcasts report this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only a cancel request sets this, and nothing here resets it, so later load or expand
     * requests on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio154698_PlaylistManager() {
        super("Audio154698_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any existing file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Failure, staleness and success each set a status, while
     * a cancelled load leaves LOADING for onHandleIntent to replace. Example: with maxAgeMillis
     * 86400000 and a file timestamp 90000000 ms before now, age is 90000000, which exceeds the
     * limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the file is read, so age is measured from the time of the request and
            // not from the end of a slow load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;
            // A negative age means the file's timestamp lies in the future, and that is treated as
            // stale too; a maxAgeMillis of 0 or less skips the check entirely.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent makes it the
            // current playlist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static so other components can query progress without the service instance. It reads the
     * preference that setStatus writes and falls back to UNKNOWN when none is stored. The stored
     * name must match an enum constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsId = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
        SharedPreferences prefs = ctx.getSharedPreferences(prefsId, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Chooses the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast. Otherwise SAVING is set before writing, so onDestroy leaves this loader alone
     * mid-write, and a successful write sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST + ".PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefsId = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
        SharedPreferences prefs = this.getSharedPreferences(prefsId, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * This and isSavingOrExpanding both count EXPANDING as busy, so a running expansion shows up
     * to callers waiting on either a load or a save.
     */
    static boolean isLoading(android.content.ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every result path
        // broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked cancelled so
        // it can stop early.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set first so status checks see the request as busy while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = DEFAULT_MAX_AGE_MILLISECS;
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a cancel that arrived mid-load replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Without cancellation, a null playlist means the file was missing, stale
                        // or unreadable; the broadcast carries that status so receivers can tell
                        // which.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST + ".PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, this.status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST + ".PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy of the static field, so the whole expansion works on one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                Playlist currentPlaylist = Audio154698_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    int filesResId = 0;
                    // Each of the four array resource ids defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    int titlesResId = 0;
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    int descsResId = 0;
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descsResId);
                    int trackTypesResId = 0;
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test, so saveAfter can be true and savePlaylist
                    // then reports ERROR_SAVING; an empty filename never leads to a save.
                    if (!"".equals(saveToFilename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
                    }
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = Audio154698_PlaylistManager.this.getResources();
                            if (res != null) {
                                // The builder keeps the current playlist's id and name and copies
                                // its description, creator, artwork and options, so the expanded
                                // playlist keeps that identity and metadata but takes its tracks
                                // from the resource arrays.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    final String[] paths = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.creator = currentPlaylist.creator;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.options = currentPlaylist.options;
                                    playlist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // onStartCommand can cancel the builder while addTracks runs, so this is
                    // checked before the result is trusted.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the newly built playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST + ".PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared current playlist is replaced only after AudioService
                                // has been notified.
                                Audio154698_PlaylistManager.currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }

                            // Runs after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                            if (saveAfter) {
                                savePlaylist(playlist, saveToFilename);
                            }
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel right away instead of waiting in the intent queue
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, so onDestroy also runs and repeats the cancellation for a
                // builder or loader still in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
