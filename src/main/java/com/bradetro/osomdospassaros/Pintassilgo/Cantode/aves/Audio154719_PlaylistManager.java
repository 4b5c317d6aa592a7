/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, picking the work
 * from the intent action (ACTION_PREFIX plus a suffix). Each step records its progress with
 * setStatus, which keeps the value in the status field and also writes it to private shared
 * preferences, so readStatus and the is* helpers can query it from other components. Results go
 * out as local broadcasts: loaded, not loaded, expanded, saved, or a generic error that carries
 * the status. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand, where it flags the running loader or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio154719_PlaylistManager extends IntentService {

    /**
     * With its final dot removed, this prefix also names the shared preferences file used for the
     * status.
     */
    private static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154719.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.";
    /**
     * Static, so it outlives the service instance between requests; EXPAND, SAVE and the static
     * getter and setter all share it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; checked after a load returns and before an expand starts.
     */
    private volatile boolean cancelled;

    public Audio154719_PlaylistManager() {
        super("Audio154719_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish writing its file, while a load that is still
        // pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancelling must happen here: the worker thread handles intents in order, so a CANCEL
            // reaching onHandleIntent would only arrive after the work it is meant to stop.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service runs onDestroy, which also cancels any loader or builder
                // still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the last stored status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // This is the same preferences name that setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores the enum name, so valueOf maps the stored string back to the same
            // constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand in progress counts as loading, too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio154719_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // file of any age.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // If the extra is absent, the default is 86400000 ms, one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // This check runs after the load returns because a CANCEL can arrive during the load;
            // any of the three flags outweighs a loaded result.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result means not found, stale, failed or cancelled inside the loader, and the
            // status set by loadPlaylist is sent so receivers can tell these apart.
            if (p == null) {
                Intent response = new Intent();
                response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcaster.sendBroadcast(response);
            }
            else {
                Intent response = new Intent();
                response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so a receiver calling
                // getCurrentPlaylist already sees it.
                currentPlaylist = p;
                response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", p.id);
                broadcaster.sendBroadcast(response);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String oldPlaylistId = playlist.id;
            // All four ids must name string-array resources; getStringArray throws
            // Resources.NotFoundException for an id it cannot find, and that includes the default
            // 0.
            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            final String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // Saving needs both the flag and a non-empty filename. A null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !("").equals(saveFilename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
            Playlist newPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            }
            else {
                newPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // The builder may be cancelled while expand runs, so its flag is checked only after
            // expand returns.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the new playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            Intent response = new Intent();
            response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success; on any failure path the old playlist
            // stays current.
            currentPlaylist = newPlaylist;
            response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
            broadcaster.sendBroadcast(response);
            // The save runs after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) savePlaylist(newPlaylist, saveFilename);
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // This saves whatever currentPlaylist holds; a null playlist yields ERROR_SAVING and
            // an error broadcast.
            savePlaylist(currentPlaylist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Loads the playlist from the given file; returns null if it is missing,
     * unreadable, cancelled or older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // The loader is put in the field before load runs, so onStartCommand can set its state to
        // CANCELLED in the middle of a load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return ret;
        else {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) return ret;
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return ret;
                }
                // For example, with a max age of 86400000 and a timestamp 90000000 ms before now,
                // diff is 90000000, which is greater than the max, so the result is STALE. A
                // timestamp in the future gives a negative diff, which is stale as well.
                long diff = now - playlistFile.timestamp;
                if (maxAgeMillisecs > 0) {
                    if (diff < 0 || diff > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                }
                ret = playlistFile.getPlaylist(Audio154719_PlaylistManager.this);
                // FRESH is set only after getPlaylist has produced the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            }
            catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the playlistFile field; while the status is SAVING, onDestroy leaves it
        // alone.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent response = new Intent();
            response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            broadcaster.sendBroadcast(response);
            // Returning here skips the error status and broadcast below, which only the exception
            // path reaches.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        // commit writes synchronously, so once setStatus returns, readStatus in another component
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_PREFIX + "broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so every caller sets the matching status before it
        // calls this method.
        response.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if (playlistId != null) response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(response);
    }

    private Playlist expand(Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist ret = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // The builder is kept in a field so onStartCommand and onDestroy can cancel it,
                // and it reuses the old playlist's id and name.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Shuffle, repeat, current index and position are carried over from the old
                    // playlist into the expanded one.
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;
                    expander.currentIndex = playlist.currentIndex;
                    expander.position = playlist.position;
                    // The four arrays are passed in the order files, titles, descriptions, track
                    // types, each from its own resource id.
                    ret = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
