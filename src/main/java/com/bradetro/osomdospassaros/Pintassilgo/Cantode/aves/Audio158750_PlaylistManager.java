/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, which handles one
 * queued intent at a time, and reports each outcome through local broadcasts. A LOAD reads a
 * playlist file and may reject it as too old. An EXPAND rebuilds the current playlist with tracks
 * taken from four string-array resources and can save the result. A SAVE writes the current
 * playlist to a file. The current playlist lives in a static field shared by every instance and
 * caller. Each status change is also written to private SharedPreferences, so other components can
 * poll it through readStatus and the is* helpers.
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

public class Audio158750_PlaylistManager extends IntentService {
    /**
     * Extra keys are built from this prefix, while actions and broadcasts use managerName, so
     * senders and receivers must use these exact strings.
     */
    private static final String extraPrefix = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager";
    private static final String managerName = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager";
    private static final String actionPrefix = (managerName + ".");
    /**
     * Applies only when a LOAD intent has no max-age extra: 24 h = 86,400,000 ms.
     */
    private static long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives any one service instance and can be read through
     * getCurrentPlaylist without a bound service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy, and read
     * on the worker thread by onHandleIntent, so each side sees the other's latest value.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelRequested;
    /**
     * Set by both loadPlaylist and savePlaylist, so a cancel or onDestroy acts on whichever file
     * operation ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    // INTENT FETCHING AND PROCESSING

    private static String action_LOAD = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.LOAD";
    private static String action_EXPAND = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.EXPAND";
    private static String action_SAVE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.SAVE";
    private static String action_CANCEL = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.CANCEL";

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, so a playlist built by this
     * helper is accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(action_LOAD, null, context, Audio158750_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, fileName);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (action_CANCEL.equals(intent.getAction())) {
                // The flag is checked by the worker after it loads and before it expands, and the
                // loader or builder is stopped directly in case it is already running.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(extra_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation wins even if a playlist was read: loadPlaylist has already
                    // called AudioService.onPlaylistLoaded, but the playlist is not made current
                    // and no PLAYLIST_LOADED broadcast is sent.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // (Re)Broadcast that the playlist has been loaded.
                            Intent newintent = new Intent();
                            newintent.setAction(action_PlaylistLoaded);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            newintent.putExtra(extra_FILENAME, fileName);
                            newintent.putExtra(extra_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(newintent);
                        }
                    } else {
                        // Broadcast that the playlist hasn't been loaded (that is, something went wrong)
                        Intent newintent = new Intent();
                        newintent.setAction(action_PlaylistNotLoaded);
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here holds whatever loadPlaylist last set (STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled), so receivers
                        // can tell why nothing was loaded.
                        newintent.putExtra(extra_STATUS, status.name());
                        newintent.putExtra(extra_FILENAME, fileName);
                        broadcaster.sendBroadcast(newintent);
                    }
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String fileName = "";
                String currentPlaylistId = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs an existing playlist to copy its id, name and metadata from, so
                // a prior successful LOAD or setCurrentPlaylist is a precondition.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (currentPlaylist != null)
                    currentPlaylistId = currentPlaylist.id;

                // Each missing resource id defaults to 0 and is passed unchanged to getStringArray
                // below.
                int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);

                fileName = intent.getStringExtra(extra_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still leads to a
                // save, which savePlaylist then reports as ERROR_SAVING.
                saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

                Playlist p = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // The four arrays are handed to addTracks together as parallel
                                // lists, one entry per track.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Only metadata is copied from the old playlist. Its tracks are
                                // not, so the result holds just the tracks from the resource
                                // arrays.
                                expander.description = currentPlaylist.description;
                                expander.artworkName = currentPlaylist.artworkName;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                p = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                }
                // The builder may have been cancelled from onStartCommand while addTracks or build
                // ran, so this is checked again after the build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist p, which only
                        // becomes current a few lines below.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            // (Re)Broadcast that the playlist has been expanded.
                            Intent newintent = new Intent();
                            newintent.setAction(action_PlaylistExpanded);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one only after
                            // AudioService has been told about it.
                            setCurrentPlaylist(p);
                            newintent.putExtra(extra_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(newintent);
                        }
                        // Saving happens after the broadcast, so a failed save sends an ERROR
                        // broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(p, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // If there is no current playlist or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING instead of writing.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (action_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // PLAYLIST LOADING AND SAVING
    private Playlist loadPlaylist(String fileName, long maxStaleness_millisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The start time is taken before reading, so the time spent on the read does not
                // count toward the playlist's age.
                long loadStart_millisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long playlistAge_millisecs = loadStart_millisecs - loader.timestamp;
                    // Example: with the default max of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before loading is STALE, one stamped 1,000 ms before is FRESH, and a
                    // timestamp later than the load start gives a negative age and is STALE.
                    if (maxStaleness_millisecs <= 0 || (playlistAge_millisecs >= 0 && playlistAge_millisecs <= maxStaleness_millisecs)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        boolean errorEncountered = false;
        // A null or empty filename, or no playlist, skips the write and goes straight to the error
        // report below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast come only after save returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Now broadcast that playlist was saved so other components know it.
                    Intent intent = new Intent();
                    intent.setAction(action_PlaylistSaved);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(extra_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorEncountered = true;
                }
            }
        } else
            errorEncountered = true;

        if (errorEncountered) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    // UTILITY MEMBER FUNCTIONS

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The status goes to preferences named after managerName, which is where readStatus looks
        // for it.
        SharedPreferences prefs = getSharedPreferences(managerName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(dp_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        // Callers set the failure status first, because the broadcast carries whatever status
        // holds at this point.
        Intent newintent = new Intent();
        newintent.setAction(action_PlaylistError);
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra(extra_STATUS, status.name());
        if (fileName != null)
            newintent.putExtra(extra_FILENAME, fileName);
        if (playlistId != null)
            newintent.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(newintent);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(managerName, MODE_PRIVATE);
        if (sp != null && sp.contains(dp_STATUS)) {
            // The stored string always comes from a name() call in setStatus, so valueOf maps it
            // back to the same constant.
            plStatus = PlaylistStatus.valueOf(sp.getString(dp_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return plStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, so this is true during either phase.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist cp) {
        Audio158750_PlaylistManager.currentPlaylist = cp;
    }


    // CONSTANTS AND CONSTANT-LIKE MEMBER VARIABLES
    public Audio158750_PlaylistManager() {
        // The string names the worker thread the IntentService creates.
        super("Audio158750_PlaylistManager");
        // UNKNOWN is the status until the first setStatus, and it matches what readStatus returns
        // when nothing has been stored.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static private String dp_STATUS = "STATUS";

    static private String extra_FILENAME = extraPrefix + ".extra.FILENAME";
    static private String extra_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
    static private String extra_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";

    static private String extra_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
    static private String extra_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
    static private String extra_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
    static private String extra_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
    static private String extra_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";

    static private String extra_STATUS = extraPrefix + ".extra.STATUS";
    /**
     * Each broadcast action is actionPrefix + "broadcast." + suffix, for example actionPrefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    static private String broadcast = actionPrefix + "broadcast";

    static private String action_PlaylistSaved = broadcast + ".PLAYLIST_SAVED";
    static private String action_PlaylistLoaded = broadcast + ".PLAYLIST_LOADED";
    static private String action_PlaylistNotLoaded = broadcast + ".PLAYLIST_NOT_LOADED";
    static private String action_PlaylistExpanded = broadcast + ".PLAYLIST_EXPANDED";
    static private String action_PlaylistError = broadcast + ".ERROR";

    /**
     * Receivers can build their IntentFilter actions from this prefix, since the full action
     * strings are private.
     */
    static public String getActionPrefix() {
        return actionPrefix;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this instance, and it is set here because onCreate runs before the
        // first onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active save is left to finish: the loader is only cancelled when the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

}
