/*
 * Runs playlist work on the IntentService worker thread. Load, expand and save intents are handled
 * one at a time in onHandleIntent. A cancel intent is caught earlier, in onStartCommand on the
 * main thread, and flags the running reader or builder through volatile fields. Each step records
 * a PlaylistStatus both in the status field and in SharedPreferences, so other components can poll
 * it through readStatus and the is... helpers. Results reach listeners as local broadcasts
 * carrying the filename, playlist id or status. The static current playlist links the steps: a
 * load sets it, an expand reads and replaces it, and a save writes it out.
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
 * This class reads and writes playlist files in the background.
 */
public class Audio154716_PlaylistManager extends IntentService {
	/**
	 * The ACTION_ strings select the branch taken in onHandleIntent; ACTION_CANCEL is intercepted
	 * in onStartCommand instead.
	 */
	private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast here is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * receivers must register locally to see them.
	 */
	static final public String BROADCAST_ERROR = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The extra keys lack the Audio154716 segment, so unlike the action and broadcast strings they
	 * do not start with getActionPrefix().
	 */
	static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	static final public String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name() of the status field at the moment the broadcast is built.
	 */
	static final public String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
	static final public String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Names the SharedPreferences file holding the single PREF_STATUS entry, which setStatus
	 * writes and readStatus reads.
	 */
	static final public String PLAYLIST_MANAGER_PREFS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager"; // SharedPreferences
	static final public String PREF_STATUS = "STATUS";
	/**
	 * The playlist read most recently.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The playlist reader that will read the playlist contents.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * The class that will expand the playlist.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only a cancel intent assigns this, always to true, so it stays set for the rest of this
	 * service instance; a load checks it after reading and an expand checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Persistent status within the system.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio154716_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio154716_PlaylistManager");
	}

	/**
	 * Creates and returns an Intent that will load the given file, with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept a file
		// of any age, whereas an intent without this extra gets the 86,400,000 ms default in
		// onHandleIntent.
		final Intent intent = new Intent(Audio154716_PlaylistManager.ACTION_LOAD, null, context,
				Audio154716_PlaylistManager.class);
		intent.putExtra(Audio154716_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio154716_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the given playlist.
	 * 
	 * @param filename
	 *            the playlist filename
	 * @param maxAgeMillis
	 *            the maximum allowable age of the playlist file in milliseconds; zero or less
	 *            means no limit.
	 * @return the playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null for every outcome except a successful read of a file within the age limit.
		Playlist playlist = null;
		// Create the playlist reader
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null) {
			return playlist;
		}
		try {
			// Taken before reading, so the time spent loading does not count towards the file's
			// age.
			final long timeNow = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// A cancelled load records no status here; onHandleIntent records CANCELLED_LOADING
			// afterwards.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// Load was cancelled or failed
				if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Example: timestamp 1,000 and now 5,000 give an age of 4,000, which is fresh
				// under a limit of 86,400,000. A timestamp later than now gives a negative age,
				// which counts as stale unless the limit is zero or less.
				long age = timeNow - playlistStore.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					// read the playlist
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sets
					// currentPlaylist or broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must precede the IOException one, its superclass, so a missing file
			// records NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads and returns the playlist status from persistent storage within the system.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Static so callers without a service instance can poll it; UNKNOWN comes back when
		// nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Audio154716_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			if (sharedPreferences.contains(PREF_STATUS)) {
				// read status
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys or
		// PLAYLIST_MANAGER_PREFS.
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154716.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Writes the static field read by onHandleIntent, so the next expand or save action works
		// on this playlist.
		Audio154716_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the given playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistFile playlistWriter = new Playlist.PlaylistFile(playlist);
			// Kept in the field so a cancel intent can reach the writer; onDestroy leaves it
			// untouched while the status is SAVING.
			playlistStore = playlistWriter;
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					// play list saved
					setStatus(PlaylistStatus.SAVED);
					// send local broadcast - default category
					Intent broadcastIntentPlaylistSaved = new Intent();
					broadcastIntentPlaylistSaved
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntentPlaylistSaved);
					// Returning here keeps a successful save from falling through to the error
					// report.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad arguments or an IOException. The status is set first so that
		// broadcastError sends ERROR_SAVING as its status extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Records the playlist status in persistent storage.
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS for later broadcasts, and the preference lets other
		// components read the status through readStatus.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				Audio154716_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast error locally - default category
		Intent broadcastIntent = new Intent();
		// Sends whatever the status field holds, so callers set the error status before calling
		// this. Filename and playlist id are added only when non-null.
		broadcastIntent.setAction(Audio154716_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist, or null if none has been set.
	 * 
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the stored status is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if the stored status is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here as well.
		boolean result = false;
		PlaylistStatus playlistStatus = readStatus(context);
		if ((playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	/**
	 * Reads the persisted status, so a SAVING or EXPANDING value stored earlier still counts until
	 * another status replaces it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Initialises the service.
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because IntentService calls onHandleIntent only after onCreate has run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// loading/writing in progress - cancel.
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the given action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to 86,400,000 ms (24 hours); createLoadIntent
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation may come from the flag, the reader, or a builder left over from
					// an earlier expand in this service instance; any of them turns the result
					// into CANCELLED_LOADING.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist here follows a NOT_FOUND, STALE or ERROR_LOADING status;
						// EXTRA_STATUS carries which one so receivers can tell them apart.
						if (playlist == null) {
							// local broadcast that the playlist was not loaded - default category
							Intent broadcastIntentPlaylistNotLoaded = new Intent();
							broadcastIntentPlaylistNotLoaded
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntentPlaylistNotLoaded);
						} else {
							// local broadcast that the playlist was loaded - default category
							Intent broadcastIntentPlaylistLoaded = new Intent();
							broadcastIntentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver that reacts by starting an
							// expand or save finds this playlist.
							currentPlaylist = playlist;
							broadcastIntentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastIntentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntentPlaylistLoaded);
						}
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist
				Playlist playlist = currentPlaylist;
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one, the error is broadcast with neither filename nor id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// All four resource ids must be supplied: a missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off. A null one still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Checked before the resources are read, so a cancel that arrives before this
				// point skips the build.
				if (Audio154716_PlaylistManager.this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else {
					Resources resources = null;
					// load the playlist defaults
					if (playlist != null) {
						resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// expand the playlist
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] fileTypes = resources.getStringArray(trackTypesResId);
								// set up the playlist expander with defaults
								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.baseUrl = playlist.baseUrl;
								// expand the playlist
								playlist = playlistExpander.addTracks(files, titles, descriptions, fileTypes).build();
							} else {
								playlist = null;
							}
						}
					}
				}
				// onStartCommand or onDestroy may have cancelled the builder while addTracks or
				// build ran on this thread.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// local broadcast that the playlist was expanded - default category
							Intent broadcastIntentPlaylistExpanded = new Intent();
							broadcastIntentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// substitute the playlist with the new playlist
							broadcastIntentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntentPlaylistExpanded);
						}
						// The save works on the expanded playlist and replaces EXPANDED with its
						// own SAVING, SAVED or ERROR_SAVING status.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancel action is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles cancellation of loading / expansion.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy; other intents go to super, which queues them for onHandleIntent.
		if ((intent == null) || !ACTION_CANCEL.equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Marks the flag, the reader or writer, and the builder as cancelled, then stopSelf() ends
		// the service, which leads to onDestroy.
		cancelled = true;
		if (playlistStore != null) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
		stopSelf();
		// The cancel intent is also handed to super, so onHandleIntent receives it later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
