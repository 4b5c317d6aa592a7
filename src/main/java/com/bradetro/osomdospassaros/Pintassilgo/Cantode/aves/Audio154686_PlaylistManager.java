/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. A
 * load reads a file through Playlist.PlaylistFile. An expand rebuilds the current playlist from
 * four resource string arrays through Playlist.PlaylistBuilder, and may then save it. A save
 * writes the current playlist to a file. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a volatile flag, marks running tasks cancelled and stops the service.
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

public class Audio154686_PlaylistManager extends IntentService {
    /**
     * Preference file and key that hold the last status; updateStatus writes them and readStatus
     * reads them, so the status outlives the service instance.
     */
    private static final String PREFS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    public static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.";
    public static final String ACTION_LOAD = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.ERROR";
    /**
     * Mirrors the persisted status; sendError and the PLAYLIST_NOT_LOADED broadcast copy its name,
     * so it must be updated before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These task fields and the cancelled flag are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives the service stopping after its queue empties; load, expand
     * and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every broadcast goes through it, so no handler may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audio154686_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio154686_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which only applies positive values;
     * a load intent without the extra gets 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio154686_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only on success. Every other path returns null after setting STALE,
     * ERROR_LOADING or NOT_FOUND, except a cancelled read, which leaves the status alone for
     * onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // now is taken before the read, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled()) {
                    if (!fileTask.hasFailed()) {
                        // Example with maxAgeMilliSecs 86400000: a timestamp 1000 ms before now
                        // gives age 1000 and passes, while one 5000 ms after now gives age -5000
                        // and is rejected as STALE.
                        long age = now - fileTask.timestamp;
                        // A positive maximum age rejects files that are too old or dated in the future
                        if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }

                        Playlist p = fileTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                    // A failed read sets ERROR_LOADING and returns null, so the caller sends
                    // PLAYLIST_NOT_LOADED with that status.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Cancelled mid-read: onHandleIntent then sees fileTask.isCancelled() and records
                // CANCELLED_LOADING.
                return null;
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Static and read from preferences, so callers need only a ContextWrapper, not the running
     * service; no stored key means UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusText = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusText);
            } else {
                s = PlaylistStatus.UNKNOWN;
            }
        }
        return s;
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus a
     * BROADCAST_ERROR. Success sets SAVED and sends PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saveFailed = true;
        if (p != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    updateStatus(PlaylistStatus.SAVING);

                    fileTask = new Playlist.PlaylistFile(p);
                    if (fileTask == null) {
                        return;
                    }
                    try {
                        fileTask.save(this, filename);
                        // Cleared only once save has returned without throwing, so any earlier
                        // exit falls through to the failure branch.
                        saveFailed = false;

                        updateStatus(PlaylistStatus.SAVED);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (saveFailed) {
            // Must precede sendError, which copies the status field into the broadcast.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus already returns the new value when the next
     * broadcast goes out.
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent loadFailed = new Intent();
        loadFailed.setAction(BROADCAST_ERROR);
        loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailed.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadFailed.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadFailed.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(loadFailed);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        // These helpers check the persisted status, so they work from any component; for example,
        // a stored SAVING makes isSavingOrExpanding true and isLoadingOrExpanding false.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file task is left running while SAVING so a write in progress is not interrupted;
        // otherwise a pending or running load is marked cancelled. A live expand task is cancelled
        // in any case.
        if (status != PlaylistStatus.SAVING){
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, so the task fields hold only the
        // current request's work.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAgeMilliSecs;
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails as ERROR_LOADING without any file access.
                if (filename == null) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    if ("".equals(filename)) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                        sendError(filename, null);
                    } else {
                        Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                        // The service flag, the file task and the expand task are each checked; if
                        // any one is cancelled, the result becomes CANCELLED_LOADING and an error
                        // broadcast, whatever loadPlaylist returned.
                        if (!cancelled) {
                            boolean fileTaskCancelled = false;
                            if (fileTask != null) {
                                fileTaskCancelled = fileTask.isCancelled();
                            }
                            if (!fileTaskCancelled) {
                                boolean expTaskCancelled = false;
                                if (expandTask != null) {
                                    expTaskCancelled = expandTask.isCancelled();
                                }
                                if (!expTaskCancelled) {
                                    if (p != null) {
                                        if (p != null) {
                                            Intent loadSucceeded = new Intent();
                                            loadSucceeded.setAction(BROADCAST_PLAYLIST_LOADED);
                                            loadSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                                            // Stored before the broadcast, so receivers calling
                                            // getCurrentPlaylist see the new playlist.
                                            currentPlaylist = p;
                                            loadSucceeded.putExtra(EXTRA_FILENAME, filename);
                                            loadSucceeded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                            broadcaster.sendBroadcast(loadSucceeded);
                                        }
                                    } else {
                                        Intent loadFailed = new Intent();
                                        loadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The status here is the one loadPlaylist left: STALE,
                                        // NOT_FOUND or ERROR_LOADING.
                                        loadFailed.putExtra(EXTRA_STATUS, status.name());
                                        loadFailed.putExtra(EXTRA_FILENAME, filename);
                                        broadcaster.sendBroadcast(loadFailed);
                                    }
                                } else {
                                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                                    sendError(filename, null);
                                }
                            } else {
                                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                                sendError(filename, null);
                            }
                        } else {
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            sendError(filename, null);
                        }
                    }
                }
            } else {
                String playlistId;
                if (ACTION_EXPAND.equals(action)) {
                    updateStatus(PlaylistStatus.EXPANDING);

                    // An expand needs a current playlist; with none it ends as ERROR_EXPANDING
                    // with no id in the error.
                    Playlist oldPlaylist = currentPlaylist;
                    if (oldPlaylist != null) {
                        playlistId = oldPlaylist.id;
                        // The four resource ids name the filename, title, description and type
                        // arrays passed to addTracks; each reads as 0 when absent.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filenameExtra = EXTRA_FILENAME;
                        filename = intent.getStringExtra(filenameExtra);
                        boolean savePlaylist = false;
                        // A null filename also reads the save flag, and savePlaylist then reports
                        // ERROR_SAVING; an empty filename never saves.
                        if (!"".equals(filename)) {
                            savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        Playlist p = null;
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, oldPlaylist.id);
                            return;
                        } else {
                            if (oldPlaylist != null) {
                                Resources r = getResources();
                                if (r != null) {
                                    // The builder takes the old id and name, then copies
                                    // description, category, artwork and language, so only the
                                    // tracks differ in the result.
                                    expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                                    if (expandTask != null) {
                                        String[] sourceFilenames = r.getStringArray(filesResId);
                                        String[] trackNames = r.getStringArray(titlesResId);
                                        String[] trackDescriptions = r.getStringArray(descriptionsResId);
                                        String[] trackTypes = r.getStringArray(trackTypesResId);
                                        expandTask.description = oldPlaylist.description;
                                        expandTask.category = oldPlaylist.category;
                                        expandTask.artwork = oldPlaylist.artwork;
                                        expandTask.language = oldPlaylist.language;
                                        p = expandTask.addTracks(sourceFilenames, trackNames, trackDescriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // A build cancelled meanwhile ends as CANCELLED_EXPANDING and returns
                        // before any EXPANDED broadcast or save.
                        if (expandTask != null) {
                            if (expandTask.isCancelled()) {
                                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                sendError(null, playlistId);
                                return;
                            }
                        }
                        if (p != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist; it also goes into
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(p);
                            if (p != null) {
                                Intent expandSucceeded = new Intent();
                                expandSucceeded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                expandSucceeded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(expandSucceeded);
                            }
                            // Saving follows the EXPANDED broadcast, so the status goes on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            // p stays null when getResources returned null or no builder was made.
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        updateStatus(PlaylistStatus.SAVING);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever currentPlaylist holds; a null playlist or filename ends
                        // as ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the task already
        // running instead of waiting behind it in the queue. The flag stays set for this instance,
        // so any load or expand it still handles ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to super, like every other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
