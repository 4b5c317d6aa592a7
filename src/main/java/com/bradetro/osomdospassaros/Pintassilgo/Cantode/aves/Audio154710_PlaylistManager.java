/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back to a file, reporting each outcome as a local
 * broadcast. Intents are handled one at a time on the worker thread in onHandleIntent. A CANCEL
 * intent acts at once in onStartCommand by flagging the running loader or builder. The playlist
 * being worked on lives in a static field shared with getCurrentPlaylist and setCurrentPlaylist.
 * Every status change is also written to shared preferences so the static getStatus helpers can
 * read it from outside the service.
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

public class Audio154710_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and builder of the current job, volatile so a cancel from onStartCommand on the main
	 * thread reaches the worker thread; the same loader field is reused for saving.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Assigned only by a CANCEL intent and not reset in this class, so once set, later LOAD and
	 * EXPAND jobs handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist stays in the process across intents and service instances; replaced
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// onHandleIntent is still busy with an earlier job; the intent still goes to super and
			// later reaches onHandleIntent, where no branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so an in-progress write is not marked cancelled;
		// only a pending or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio154710_PlaylistManager() {
		super("Audio154710_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 86,400,000 ms, i.e. 24 hours; 0 or less
				// disables the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over the result, so even a playlist
					// that was read successfully is reported as an error with status
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The broadcast carries the status loadPlaylist left, such as NOT_FOUND, STALE
					// or ERROR_LOADING, so receivers can tell why nothing was loaded.
					if (loadedPlaylist == null) {
						final Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
						return;
					}
					if (loadedPlaylist != null) {
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedBroadcastIntent);
						return;
					}
				} else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Local copy so the whole expansion works on one playlist even if
				// setCurrentPlaylist changes the static field meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String currentPlaylistId = playlistToExpand.id;
					// Resource ids of four string arrays, 0 when the extra is missing, passed in
					// this order to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs the SAVE_AFTER_EXPANDING extra; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename))
						&& intent.getBooleanExtra(Audio154710_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder gets only id and name from its constructor, so the
								// other playlist attributes are copied across here.
								expander.type = playlistToExpand.type;
								expander.source = playlistToExpand.source;
								expander.category = playlistToExpand.category;
								expander.flags = playlistToExpand.flags;
								expandedPlaylist = expander.addTracks(
										filesArray,
										titles,
										descriptions,
										trackTypes
									).build();
							}
						}
					}
					// Catches a cancel that interrupted addTracks or build.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedBroadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING, and the SAVED broadcast
							// follows the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
							
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Writes the playlist through a new PlaylistFile stored in loader, so onDestroy sees the
	 * SAVING status and leaves it running. Missing input or an IOException falls through to the
	 * ERROR_SAVING broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if ((playlistToSave != null)
		&& (filename != null)
		&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedBroadcastIntent);
					return;
				} catch (IOException e) {
					// Fall through to ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Shared error path: it always sends the current status and adds filename and playlist id only
	 * when they are non-null, so receivers must read EXTRA_STATUS for the reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent statusBroadcastIntent = new Intent();
		statusBroadcastIntent.setAction(BROADCAST_ERROR);
		statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(statusBroadcastIntent);
	}

	/**
	 * Reads the file through a new PlaylistFile and returns null on cancel, failure, staleness or
	 * exception, setting the matching status; only a fresh playlist is passed to
	 * AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when loading began.
				final long millisecsBeingLoaded = System.currentTimeMillis(),
						ageMillisecs;

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or did not succeed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled loader leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					return loadedPlaylist;
				}
				// Example: start 10,000 and file timestamp 4,000 give age 6,000, which is STALE
				// under a limit of 5,000; a timestamp later than the start gives a negative age,
				// also STALE.
				ageMillisecs = millisecsBeingLoaded - loader.timestamp;
				if (maxAgeMillisecs > 0L) {
					if ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				// Fall through.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Fall through.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context without a running service; UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		java.lang.String status;
		final SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE
			);
		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
			status = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPrefs =
			this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE
			);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, playlistStatus.name());
				// commit writes synchronously, so a getStatus call right after setStatus already
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Action and broadcast names share this prefix; extras use a shorter one, so their keys never
	 * clash with action names.
	 */
	public static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves." + "PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves." + "Audio154710.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Intent convenience methods.

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio154710_PlaylistManager.class
			);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check, so a load started with this intent accepts a
		// file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers use the persisted status, so they report what the last job set even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

}
