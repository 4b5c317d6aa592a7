package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// An Android service for managing playlists. 
public class Audio154690_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is this prefix plus a suffix, so receivers must match
     * on the full concatenated string.
     */
    public static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.";
    // Extras for holding playlist manager parameters.
    public static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Action names.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasting action names
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";                                    
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Local broadcast manager.
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // Shared preferences name.
    public static final String SHARED_PREFS_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager";
    // Shared preferences keys.
    public static final String PREFS_STATUS_KEY = "STATUS";
    
    // Current playlist status.
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Current playlist.
    private static Playlist currentPlaylist;
    
    // Fields to support cancellation.
    volatile private Playlist.PlaylistFile playlistFile;
    volatile private Playlist.PlaylistBuilder playlistBuilder;
    volatile private boolean cancelled;
    
    // Constructor.
    public Audio154690_PlaylistManager() {
        // The string names the IntentService worker thread; intents are handled one at a time on
        // it, in arrival order.
        super("Audio154690_PlaylistManager");
    }
    
    // Return the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // Make the specified playlist the current one.
    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }
    
    // Has the playlist manager started loading?
    static boolean isLoading(final ContextWrapper context) {
        // Expansion counts as loading too, because the current playlist is being replaced while it
        // runs.
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }
    
    // Is the playlist busy being saved?
    static boolean isBusySaving(final ContextWrapper context) {
        // Expansion also counts as saving, because an expand request can end with a save of the
        // result.
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }
    
    // Is the playlist busy being expanded?
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Read the playlist status from the shared persistent state.
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // With no stored key, or no preferences at all, the answer is UNKNOWN. A stored name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the status from the preferences.
        SharedPreferences prefs = context.getSharedPreferences(Audio154690_PlaylistManager.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio154690_PlaylistManager.PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio154690_PlaylistManager.PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(Audio154690_PlaylistManager.ACTION_LOAD, null, context,
                Audio154690_PlaylistManager.class);
        intent.putExtra(Audio154690_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so a file of any age is accepted.
        intent.putExtra(Audio154690_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Return the action prefix including the package name.
    public static String getActionPrefix() {
        return Audio154690_PlaylistManager.ACTION_PREFIX;
    }
    
    // Load and return a playlist from the specified file. This method 
    // can take a while, so you should not run it on the GUI thread.
    // Record the current status. A file older than maxAge (when maxAge is
    // positive) is stale and yields no playlist.
    private Playlist loadPlaylist(final String filename,
            final long maxAge) {
        Playlist ret = null;
        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while read()
        // blocks on the worker thread.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                playlistFile.load(Audio154690_PlaylistManager.this, filename);
                // Were we cancelled or interrupted?
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }
                // A negative age, meaning a timestamp in the future, counts as stale whenever
                // maxAge is positive. For example, with maxAge 86400000, an age of 90000000 gives
                // STALE.
                long age = now - playlistFile.timestamp;
                if (maxAge <= 0  || (age >= 0 && age <= maxAge)) {
                    ret = playlistFile.getPlaylist(Audio154690_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // Tell the audio service about the new playlist. 
                    AudioService.onPlaylistLoaded(ret);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    
    // Save the specified playlist to the specified file. This method 
    // can take a while, so you should not run it on the GUI thread.
    private void savePlaylist(final Playlist list, final String filename) {
        // A missing list or an empty filename is reported as a save error and no file is touched.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(list);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Audio154690_PlaylistManager.this, filename);
                // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                // already sees the final state.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only reached when write() threw; the successful path returns earlier.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    // We override onCreate(), the Service class method that is invoked when the 
    // service is first created, to create our local broadcast manager.
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it has to exist before any
        // intent is handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    // Cancel unfinished file and expansion work; a running save is left alone.
    @Override
    public void onDestroy() {
        // A save that is in progress is allowed to finish so the file is not left half written.
        // The builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel a potentially long blocking file I/O operation.
            if (playlistFile != null) {
                if (playlistFile.isRunning() ||playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    
        if (intent != null) {
            final String action = intent.getAction();
            // The action is either load, expand, save, or cancel.
            // Load a playlist according to the extras.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so isLoading() turns true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age, in milliseconds, for which a file is considered "fresh".
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L); // 86400000L == one day
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over a loaded result, even a non-null
                    // one.
                    if (cancelled 
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null 
                                && playlistBuilder.isCancelled())) {
                        // Record and broadcast the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast the fact that the playlist was loaded.
                        if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Also set the current playlist so it is immediately available.
                            Audio154690_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Broadcast a message indicating that the playlist
                        // is not up to date.

                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent2);
                    } 
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the static current playlist, so an earlier load has to
                // have set it.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist.
                Playlist list = Audio154690_PlaylistManager.getCurrentPlaylist();
                String plid = null;
                if (list != null) {
                    plid = list.id;
                    // Resource ids of the string arrays holding the expansion.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                            0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save the result after expanding?
                    final boolean shouldSave = 
                        !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                        false);
                    Playlist expandedPlaylist = null;
                    // Only a cancel that arrived before this point is caught here. A cancel during
                    // expansion is detected afterwards through the builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else if (list != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create the playlist builder.
                            playlistBuilder = 
                                new Playlist.PlaylistBuilder(list.id, 
                                     list.name);
                            if (playlistBuilder != null) {
                                String[] fileNames = 
                                    res.getStringArray(filesResId);
                                String[] titles = 
                                    res.getStringArray(titlesResId);
                                String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);
                                // Supply the playlist metadata.
                                playlistBuilder.description = list.description;
                                playlistBuilder.author = list.author;
                                playlistBuilder.imageUrl = list.imageUrl;
                                playlistBuilder.link = list.link;
                                // Expand the playlist.
                                expandedPlaylist = 
                                    playlistBuilder.addTracks(fileNames, 
                                        titles, descriptions, trackTypes).
                                        build();

                            }
                        }
                    }
                    if (playlistBuilder != null && 
                            playlistBuilder.isCancelled()) {
                        // Broadcast the fact that the operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else {
                        if (expandedPlaylist != null) {
                            // The audio service, the current playlist and the broadcast all get
                            // the expanded list.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell the audio service about the expanded playlist. 
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast the fact that the playlist was expanded.
                            if (expandedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio154690_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(intent2);                            }
                            // The save runs on the same worker thread after the broadcast, so
                            // EXPANDED is replaced by SAVING and then by SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                Audio154690_PlaylistManager.this.savePlaylist(expandedPlaylist, 
                                    filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plid);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here, and savePlaylist replaces it with ERROR_SAVING at once if
                // the list or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio154690_PlaylistManager.getCurrentPlaylist(), 
                     intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Set the current playlist status in the private state.
    private void setStatus(final PlaylistStatus playlistStatus) {
        // Save the status in the preferences.
        status = playlistStatus;
        // The status is kept in preferences as well as the field, so the static readStatus helpers
        // can read it without a service instance.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, playlistStatus.name());
                // commit() writes synchronously, so readers in other components see the new status
                // before any broadcast sent after this call.
                editor.commit();
            }
        }
    }

    // Broadcast an error.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must be called before this for the
        // broadcast to carry the right state.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    // Cancel an ongoing operation.
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread, because the worker thread is busy with
        // the very request being cancelled. The cancel intent is still queued and does nothing
        // when it reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never cleared, so later load or expand requests on this same instance
            // are also reported as cancelled.
            cancelled = true;
            // Cancel a potentially long blocking file I/O operation.
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf() leads to onDestroy, which cancels again, but leaves a save that is in
            // progress alone.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
