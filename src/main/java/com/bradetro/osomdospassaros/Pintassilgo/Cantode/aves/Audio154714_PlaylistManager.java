/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and keeps it only if it is young enough. EXPAND rebuilds the current playlist with tracks
 * from string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist becomes the static current playlist.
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

public class Audio154714_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers; it is replaced after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance. broadcastError and the not-loaded broadcast send its name,
     * so the failing status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three fields are volatile because onStartCommand and onDestroy use them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio154714_PlaylistManager() {
        super("Audio154714_PlaylistManager");
    }

    /**
     * The maximum age of zero makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.LOAD", null, context, Audio154714_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is fresh. Other paths return null after
     * setting STALE, NOT_FOUND or ERROR_LOADING, or they leave LOADING in place when the loader
     * was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (this.loader != null) {
            PlaylistStatus status;

            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long millis = System.currentTimeMillis();

                this.loader.load(this, fileName);

                // A cancelled load leaves LOADING in place until onHandleIntent checks the cancel
                // flags. A failed load reports ERROR_LOADING.
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (!this.loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // For example, with a maximum age of 86400000 and a file stamped 3600000 ms before
                // the clock read, the age is 3600000 and the playlist is FRESH. A timestamp later
                // than the clock gives a negative age, which counts as STALE when a positive
                // maximum is set.
                long ageMillis = millis - this.loader.timestamp;

                // A non-positive maximum age accepts a saved playlist of any age
                if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException notFoundException) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager", MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains("STATUS")))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getActionPrefix() {
        return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments fail at once with ERROR_SAVING and an error broadcast that carries
     * whatever file name was given.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(errorStatus);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);

        if (this.loader == null)
            return;

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the file
            // name. An IOException gives ERROR_SAVING and an error broadcast instead.
            this.loader.save(this, fileName);
            PlaylistStatus savedStatus = PlaylistStatus.SAVED;
            setStatus(savedStatus);
            Intent intent = new Intent();
            intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(errorStatus);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the name under STATUS with commit, which writes
     * synchronously, so a later readStatus from another context sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name, plus whichever of file name and playlist id is not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null)
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving also return true while the stored status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);

        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);

        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so they reach only receivers in this app's
        // process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless a save is in progress, so
        // destroying the service does not interrupt a save. A running expander is cancelled in
        // every case.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.LOAD".equals(action)) {
                PlaylistStatus loadingStatus = PlaylistStatus.LOADING;

                setStatus(loadingStatus);
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");

                // Without this extra, the maximum age defaults to 86400000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((fileName == null) || ("".equals(fileName))) {
                    PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

                    setStatus(errorStatus);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Any of the three cancel flags discards the result, even a fresh playlist, and
                // reports CANCELLED_LOADING.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
                        || ((this.expander != null) && (this.expander.isCancelled()))) {
                    PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_LOADING;

                    setStatus(cancelledStatus);
                    broadcastError(fileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }

                    return;
                }

                // A null result without cancellation sends PLAYLIST_NOT_LOADED with the status
                // left by loadPlaylist, such as STALE or NOT_FOUND.
                Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            // Needs a current playlist. With none, it falls through to ERROR_EXPANDING with a null
            // playlist id.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.EXPAND".equals(action)) {
                PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
                setStatus(expandingStatus);
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;

                    int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filesName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME");

                    // A missing FILENAME extra leaves filesName null, which passes this
                    // empty-string check; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filesName)) && (intent.getBooleanExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist newPlaylist = null;

                    // A cancel that arrived before the rebuild began stops the job here.
                    if (this.cancelled) {
                        PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;

                        setStatus(cancelledStatus);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the old id and name, and it copies
                            // description, version, author and flags before the tracks are added.
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (this.expander != null) {
                                String[] arrayOfFiles = resources.getStringArray(filesResId);
                                String[] arrayOfTitles = resources.getStringArray(titlesResId);
                                String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
                                String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = this.expander;

                                builder.description = oldPlaylist.description;
                                builder.version = oldPlaylist.version;
                                builder.author = oldPlaylist.author;
                                builder.flags = oldPlaylist.flags;

                                newPlaylist = builder
                                        .addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build discards its result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;

                        setStatus(cancelledStatus);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        // After EXPANDED is set, AudioService is told, the current playlist is
                        // replaced and PLAYLIST_EXPANDED is broadcast. A requested save then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filesName);
                    } else {
                        PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(errorStatus);
                        broadcastError(null, oldPlaylistId);
                    }

                    return;
                }

                PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(errorStatus);
                broadcastError(null, oldPlaylistId);
                return;
            }

            // The current playlist may be null, in which case savePlaylist fails with
            // ERROR_SAVING.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.SAVE".equals(action)) {
                PlaylistStatus savingStatus = PlaylistStatus.SAVING;

                setStatus(savingStatus);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME"));
            } else {
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its single worker thread, so a CANCEL would otherwise
        // wait behind the job it should stop. Here, on the main thread, it sets the flags at once
        // and stops the service.
        if ((intent != null) && ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154714.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
