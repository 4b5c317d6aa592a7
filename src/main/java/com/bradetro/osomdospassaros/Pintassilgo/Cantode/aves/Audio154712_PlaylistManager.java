/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * named file, expanding the current playlist with tracks from string-array resources, and saving
 * it. Results are reported as local broadcasts. Each job's progress is kept in the volatile status
 * field and also committed to a private SharedPreferences entry, so the static readStatus and is*
 * helpers can check it from other components. A static currentPlaylist is shared by all instances:
 * successful LOAD and EXPAND jobs write it, and EXPAND and SAVE read it. CANCEL intents are
 * handled in onStartCommand on the main thread, which sets a flag and cancels the live loader and
 * expander so the running job sees the cancellation when it finishes.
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

public class Audio154712_PlaylistManager extends IntentService {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

//	NOTE: PlaylistManager.setStatus() must happen before any broadcast is sent.
    private static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves" + ".Audio154712.PlaylistManager.";

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it,
     * so broadcasts stay inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The stored value is PlaylistStatus.name(), and readStatus turns it back into a constant with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves" + ".PlaylistManager.extra.";
    /**
     * This is the only public extra key, so receivers can read the filename from the LOADED,
     * NOT_LOADED, SAVED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * onHandleIntent defaults this to 86400000 ms (24 hours) when it is absent, but
     * createLoadIntent always sends 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is reachable through the package-level
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the latest load or save, so onStartCommand and onDestroy can flag
     * it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand. Once set, a later LOAD handled by this instance
     * reports CANCELLED_LOADING and a later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public Audio154712_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio154712_PlaylistManager");
    }

    /**
     * Receivers build the broadcast actions by appending to this prefix, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a save in progress is left alone. During a load it is marked
        // CANCELLED through its state field. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename check, so isLoading reports true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // broadcastError adds the filename only when it is non-null, so a null name leaves
                // the extra out and an empty one sends "".
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a
                    // playlist only in the FRESH case.
                    Playlist playlist = load(filename, maxAgeMillis);
                    // Cancellation is checked only after load returns and wins over any result.
                    // The expander test also catches a cancel that hit an expand earlier in this
                    // instance.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, because load set it before returning null.
                        Intent statusIntent = new Intent();
                        String statusIntentAction = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
                        statusIntent.setAction(statusIntentAction);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else if (playlist != null) {
                        Intent statusIntent = new Intent();
                        String statusIntentAction = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
                        statusIntent.setAction(statusIntentAction);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist. This broadcast carries no
                        // status extra.
                        currentPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works from a snapshot of the shared playlist. When there is none, the
                // error broadcast carries neither a filename nor an id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // Callers must supply all four string-array IDs, because each one is passed
                    // straight to getStringArray with 0 as the fallback.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // with the flag set save then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = oldPlaylist.description;
                                this.expander.author = oldPlaylist.author;
                                this.expander.copyright = oldPlaylist.copyright;
                                this.expander.website = oldPlaylist.website;
                                newPlaylist = this.expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }


                    // A cancel from onStartCommand or onDestroy during the build takes priority. A
                    // null result without a cancel counts as ERROR_EXPANDING, and both cases
                    // report the old id.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the new playlist, before currentPlaylist is switched to it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent statusIntent = new Intent();
                            String statusIntentAction = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
                            statusIntent.setAction(statusIntentAction);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            save(newPlaylist, saveFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader that save
                // creates. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while queued intents wait until the current job
        // finishes, so CANCEL takes effect here right away. The intent is still passed to super,
        // which queues it for the empty branch in onHandleIntent, and stopSelf leads on to
        // onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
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

    private Playlist load(String filename, long maxAgeMillis) {
        // Stored in the field rather than a local so that a cancel can reach it while load blocks.
        loader = new Playlist.PlaylistFile();
        Playlist result = null;
        if (loader != null) {
            try {
                // The age is measured from the start of the load. For example, with a maximum of
                // 86400000 and a timestamp 3600000 ms before the start, the age is 3600000, the
                // copy is accepted and the status is FRESH. A timestamp later than the start gives
                // a negative age, which is STALE unless the maximum is 0 or less.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = startTimeMillis - loader.timestamp;
                    // A non-positive maximum age accepts any saved copy.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale ones return null.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching any
        // file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // SAVING is set again here because the expand path calls save while the status is
            // EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, and onDestroy skips it while the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent statusIntent = new Intent();
                    String statusIntentAction = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
                    statusIntent.setAction(statusIntentAction);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * An expand counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING; EXPANDED and SAVED both give false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the broadcast that follows
     * it, and readStatus in a receiver sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run before this call. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        String action = ACTION_PREFIX + "broadcast.ERROR";
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Builds an explicit LOAD intent for this service. A maximum age of 0 makes load accept a
     * saved copy of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio154712_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
}
