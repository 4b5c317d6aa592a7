/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Load reads a file through Playlist.PlaylistFile and checks its age. Expand rebuilds the current
 * playlist from string-array resources through Playlist.PlaylistBuilder. Save writes the current
 * playlist back through PlaylistFile. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context, while the loaded or expanded playlist lives in a static field shared by all
 * instances.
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

public class Audio158747_PlaylistManager extends IntentService {
    /**
     * Also used as the shared preferences file name, so readStatus and setStatus must keep using
     * this same string to see the same status.
     */
    private static final String PLAYLIST_MGR_PACKAGE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158747.PlaylistManager"; //$NON-NLS-1$
    private static final String ACTION_PREFIX = PLAYLIST_MGR_PACKAGE + "."; //$NON-NLS-1$
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager."; //$NON-NLS-1$
    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
    /**
     * createLoadIntent sets this to 0, which turns the age check off; when the extra is absent,
     * onHandleIntent falls back to ONE_DAY_IN_MS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /**
     * 1000 * 60 * 60 = 3,600,000 ms; this fits in int before it is widened to long.
     */
    private static final long MS_PER_HOUR = 1000 * 60 * 60;
    /**
     * 24 * 3,600,000 = 86,400,000 ms, computed in long because MS_PER_HOUR is long.
     */
    private static final long ONE_DAY_IN_MS = 24 * MS_PER_HOUR;

    /**
     * Static, so a playlist loaded or expanded by one service instance is still available to a
     * later save or expand request after the service is recreated.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The same field holds the loader for loading and the writer for saving; onStartCommand and
     * onDestroy cancel whichever is current by setting its state.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * broadcastError and the not-loaded broadcast send this value's name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio158747_PlaylistManager() {
        super("Audio158747_PlaylistManager");
    }
    
    /**
     * Because the max age is 0, loadPlaylist accepts a saved file however old its timestamp is.
     */
    static Intent createLoadIntent (final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio158747_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds a stale file or finds no file; apart
     * from a cancel, the status tells which case happened. A cancelled load leaves the status the
     * caller set, and onHandleIntent detects the cancel afterwards.
     */
    private Playlist loadPlaylist (final String filename,
                                    final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before loading, so the time spent reading the file is not counted in the
            // playlist's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() ||
                loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age check example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old,
            // ageMillis is 90,000,000, so the playlist is STALE. A timestamp in the future gives a
            // negative age and is also treated as stale. A maxAgeMillis of 0 or less skips the
            // check.
            final long ageMillis = now - loader.timestamp;
            if (maxAgeMillis > 0 &&
                (ageMillis < 0 ||
                 ageMillis > maxAgeMillis))
                    {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
                } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent publishes it
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
    			}
            } catch (final FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no key has been stored yet. The stored
     * string must be a PlaylistStatus constant name, as setStatus writes, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
        		contextWrapper.getSharedPreferences(PLAYLIST_MGR_PACKAGE, MODE_PRIVATE);
    	if (prefs != null
    		&& prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist (final Playlist playlist) {
        Audio158747_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and an
     * error broadcast, and so does an IOException from the write. Only a successful write sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist (final Playlist playlist,
                                final String filename) {
            if (playlist == null
                || filename == null 
                || "".equals(filename)) { //$NON-NLS-1$
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any previous loader; while the status is SAVING, onDestroy leaves this
                // writer's state untouched.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent);
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    }
        
    /**
     * commit writes synchronously, so the status is in the preferences when this returns and the
     * static is* checks can see it.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
        		getSharedPreferences(PLAYLIST_MGR_PACKAGE, MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	editor.commit();
	        }
        }
    }
    
    /**
     * The extras always carry the current status name; a filename or playlist id is added only
     * when it is non-null.
     */
    private void broadcastError (final String filename,
                                  final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = 
                readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving too, since an expand may end with a save.
     */
    static boolean isSaving (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = 
                readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate () {
		super.onCreate();
    	// Created here because onHandleIntent and savePlaylist send every result through it, and
    	// the framework runs onCreate before any intent is handled.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
	    // Marks a pending or running load as cancelled when the service is torn down, unless the
	    // status is SAVING. A pending or running expand is cancelled in the same way.
	    if( status != PlaylistStatus.SAVING
	        && loader != null
	        && ( loader.isPending() || loader.isRunning() ) ) {
	        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    }
        if( expander != null
            && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (final Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	            // LOADING is recorded first, so isLoading reports true for the whole read.
	            setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(Audio158747_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(Audio158747_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                        ONE_DAY_IN_MS);
                if( filename == null
                    || "".equals(filename) ) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancel is checked after the load returns. A flag set by onStartCommand, or a
                    // cancelled loader or expander, turns the result into CANCELLED_LOADING even
                    // if a playlist came back.
                    if (cancelled
                        || ( loader != null && loader.isCancelled() )
                        || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(Audio158747_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            intent1.putExtra(Audio158747_PlaylistManager.EXTRA_FILENAME, filename);
                            intent1.putExtra(Audio158747_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        final Intent intent1 = new Intent();
                        intent1.setAction(Audio158747_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING),
                        // so receivers can tell why nothing was loaded.
                        intent1.putExtra(Audio158747_PlaylistManager.EXTRA_STATUS, status.name());
                        intent1.putExtra(Audio158747_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent1);
                    }                    
                }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            final Playlist playlist1 = getCurrentPlaylist();
	            String playlistId = null;
	            Playlist expanded = null;
	            String filename = null;
	            if (playlist1 != null) {
                    playlistId = playlist1.id;
        
                    // Every resource id defaults to 0 when its extra is missing, and
                    // getStringArray throws Resources.NotFoundException for id 0, so callers must
                    // supply all four ids.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int filenamesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. In that
                    // case savePlaylist later rejects the filename and reports ERROR_SAVING.
                    final boolean saveAfterExpand =
                            ( ! "".equals(filename) ) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING and the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist1.id,
                                                            playlist1.name);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResID);
                                final String[] titles =
                                        res.getStringArray(filenamesResID);
                                final String[] descriptions =
                                        res.getStringArray(titlesResID);
                                final String[] trackTypes =
                                        res.getStringArray(descriptionsResID);
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = playlist1.description;
                                expander.author = playlist1.author;
                                expander.category = playlist1.category;
                                expander.version = playlist1.version;
                                expanded =
                                        expander.addTracks(files,
                                                    titles,
                                                    descriptions,
                                                    trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked before the result, so a cancelled build
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null
                        && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is notified, the expanded playlist replaces the
                        // current one and is broadcast, then it is saved only when requested.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(
                                intent1);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    }
	            } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(Audio158747_PlaylistManager.EXTRA_FILENAME);
                // Saves the static current playlist, which may have come from a load or expand
                // handled by an earlier instance.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nada
            }
        }
	}
	
	@Override
	public int onStartCommand (final Intent intent,
                                final int flags,
                                final int startId) {
        if( intent != null
            && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            if( loader != null ) {
                loader.state =
                    Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if( expander != null ) {
                expander.cancel();
            }
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
