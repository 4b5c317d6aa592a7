/*
 * Runs as an IntentService that handles load, expand and save actions one at a time on a worker
 * thread, writing each phase's PlaylistStatus to shared preferences and reporting outcomes through
 * local broadcasts. Load reads a playlist file, checks its age, hands a fresh result to
 * AudioService and stores it in the static currentPlaylist. Expand builds a new playlist from
 * string-array resources using currentPlaylist's metadata, so a load or setCurrentPlaylist must
 * come first. Save writes currentPlaylist to a file. Cancel intents are caught in onStartCommand
 * on the main thread, while static helpers read the stored status back so other components can
 * poll progress.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is used to load a playlist (blocking) then
 * expand and store it (IntentService) and dispatch a broadcast Intent on
 * operation completion. It is also used to store and retrieve the current
 * playlist.
 */
public class Audio154692_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; with its trailing dot removed it also names the
     * SharedPreferences file that holds the status, so changing it moves where status is read and
     * written.
     */
    private static String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154692.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.";

    /**
     * Defaults to 24 hours
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * DateUtils.HOUR_IN_MILLIS;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all callers and outlives a service instance; replaced after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand runs on the main thread and marks these cancelled while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true only by a CANCEL intent; nothing shown sets it back.
     */
    private volatile boolean cancelled = false;

    public Audio154692_PlaylistManager() {
        super("Audio154692_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the freshness check in loadPlaylist, so a file of any age is
     * accepted; the 24-hour default applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio154692_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh; otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING. Example:
     * with a 24-hour max age and a file saved 25 hours ago, elapsed exceeds the limit, status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        // Collects only the error outcomes, written once after the try block; the success and
        // stale paths call setStatus directly. A cancelled load leaves the LOADING status set by
        // the caller.
        PlaylistStatus status = null;
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean fresh = true;
                    long elapsed = (now - loader.timestamp);
                    // A max age of zero or below treats every file as fresh; a timestamp in the
                    // future gives a negative elapsed time and counts as stale.
                    if (maxAgeMilliSecs > 0) {
                        if (elapsed < 0 || elapsed > maxAgeMilliSecs) {
                            fresh = false;
                        }
                    }

                    if (fresh) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the last operation, as stored in the shared preferences.
     *
     * @param context the context used to read the preferences
     * @return the playlist status
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException
        // if the stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Get the action prefix used by this manager.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses the same preferences name as loadStatus; commit writes synchronously, so a poller sees
     * the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefsName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus has to be called first, as each
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched so an in-progress save is not marked
        // cancelled; otherwise a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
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
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The default 24-hour age applies only when the intent carries no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Continues only if neither the service nor the loader nor the expander has
                    // been cancelled; an expander left over from an earlier EXPAND still counts.
                    if (!cancelled && ((loader == null || loader != null && !loader.isCancelled()) && (expander == null || expander != null && !expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation is reported as an error broadcast carrying
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                if (currentPlaylist != null) {

                    // All four array ids are needed; a missing extra leaves id 0, which
                    // getStringArray cannot resolve and so throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // Needs both the flag and a non-empty filename; a null filename passes this
                    // check, but savePlaylist then records ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
                    playlistId = currentPlaylist.id;

                    // Checked before the resources are read, so a cancel that arrives earlier
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, and the
                            // other metadata is copied so the expanded playlist keeps it; tracks
                            // come from the four parallel arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins even if build returned a playlist, so that
                    // playlist is neither stored nor broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist;
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast; its SAVING and SAVED or
                        // ERROR_SAVING statuses then overwrite EXPANDED in preferences.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is, savePlaylist records
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // The loader's state field is set directly, whereas the expander is stopped
                    // through its cancel method.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
