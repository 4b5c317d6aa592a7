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
 * Runs each start Intent in turn on one worker thread; progress is kept in the status field and
 * mirrored to shared preferences so other components can poll it.
 */
public class Audio154691_PlaylistManager extends IntentService {

	/** Broadcast receiver intent filter actions and extras: */

	/** Action used to initiate Loading: */
	public static final String ACTION_LOAD = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.LOAD";

	/** Action used to cancel saving or expanding: */
	public static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.CANCEL";

	/** Action used to initiate expansion: */
	public static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.EXPAND";

	/** Action used to initiate saving: */
	public static final String ACTION_SAVE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.SAVE";

	/** Extra information: The full path of a file to load or save: */
	public static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";

	/** Extra information: An optional limit on how old a retained playlist can be to return it instead of reloading: */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra information: The status of the service: */
	public static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";

	/** Extra information: The id uniquely identifying a playlist: */
	public static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra info: The boolean indicator whether to save after expanding: */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra info: Resource ID for string array of file paths to expand: */
	public static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";

	/** Extra info: Resource ID for string array of titles to use for track items in playlist: */
	public static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra info: Resource ID for string array of descriptions to use for track items in playlist: */

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra info: Resource ID for string array of track types of track items in playlist: */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Broadcast intent types for communicating back to the Host Activity: */

	/** Broadcast action: A playlist has been loaded: */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action: A playlist has been loaded unsuccessfully: */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action: A playlist has been expanded: */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action: A playlist has been saved: */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action: An error has occurred: */
	public static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.ERROR";

	/** FILENAME reutilizado por broadcast: acao: BROADCAST_PLAYLIST_LOADED e BROADCAST_PLAYLIST_SAVED. */

	/** Reutilizado EXTRA_STATUS: broadcast: acao: BROADCAST_PLAYLIST_NOT_LOADED e BROADCAST_ERROR. */

	/** Reutilizado EXTRA_PLAYLIST_ID: broadcast: acao: BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED e BROADCAST_ERROR. */

	/** Returns the common prefix of this service's action and broadcast names: */
	public static String getPrefsName()
	{
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.";
	}

	/** Preference key for the stored PlaylistStatus: */
	public static final String PREFS_KEY_STATUS = "STATUS";

	/*
	 * Thread data:
	 */

	/** Reference to a local broadcaster instance to send update broadcasts back to the Activity: */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Starts as UNKNOWN; setStatus is the only method that changes it, so the stored preference
	 * matches it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Reference to the task which expands the playlist: */
	private volatile Playlist.PlaylistBuilder expandTask;

	/** Reference to the most recently loaded or expanded playlist: */
	private static Playlist currentPlaylist;

	/** Reference to the task which loads or saves the playlist filename: */
	private volatile Playlist.PlaylistFile loadSaveTask;

	/** Flag to indicate cancellation applying to both loadSaveTask and expandTask: */
	private volatile boolean cancelled;

	/** Constructor, sets thread name field: */
	public Audio154691_PlaylistManager()
	{
		super("Audio154691_PlaylistManager");

		/** this.status set at class init. */
	}

	/**
	 * Method that the Activity creating this service uses to construct Intent arguments: 
	 * to start a one-off service to load the playlist in a dedicated Thread.
	 * @param context Context of the caller, used for creating the Intent.
	 * @param filename Full path of the file from which to read the playlist.
	 * @return An intent with extras Filename and MaxAgeMillisecs for immediate execution.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154691_PlaylistManager.class);

		/** Add parameters to the intent: */
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 disables the staleness check in loadPlaylist, so an intent built here
		// loads the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/** Load the playlist file; returns null if it is missing, too old, cancelled or could not be read. */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stays null on stale, cancelled, failed or unreadable loads; the caller then broadcasts
		// PLAYLIST_NOT_LOADED or an error.
		Playlist pl = null;

		/** Create a new PlaylistFile every time. */
		loadSaveTask = new Playlist.PlaylistFile();

		if (loadSaveTask != null)
		{
			/** Perform the synchronous load. */

			try
			{
				// Read before loading so the time the load takes does not count toward the
				// playlist's age.
				long nowMillisecs = System.currentTimeMillis();

				/** Wait for loading (absent any exception): */
				loadSaveTask.load(this, filename);

				if (!loadSaveTask.isCancelled() && !loadSaveTask.hasFailed())
				{
					/** If an age limit is specified, ignore playlists which are too old: */
					long ageMillisecs = (nowMillisecs - loadSaveTask.timestamp);

					// A negative age means the stored timestamp is in the future; with a limit
					// set, that is also treated as stale.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						/** Get the loaded playlist: */

						pl = loadSaveTask.getPlaylist(this);
						// The status is FRESH before the audio service is told, so a status read
						// during that call already shows a loaded playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (loadSaveTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e1)
			{
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND, not as a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	/**
	 * Reads the status a running service last stored, so callers outside the service can check
	 * progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus statusShared = PlaylistStatus.UNKNOWN;

		/** Retrieve the Shared Preferences store and if it contains the status key, get its value: */
		SharedPreferences prefs = ctx.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
		{
			// valueOf throws if the stored string is not a PlaylistStatus name.
			statusShared = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return statusShared;
	}

	/** Set the current playlist: */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Return reference to the current playlist, or null instead if it has not been initialized: */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** Helper methods: */

	/** Return true if the status shared preference field indicates a playlist expansion task is in progress: */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/** Return true if the status shared preference field indicates a playlist load or expansion task is in progress: */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Return true if the status shared preference field indicates a playlist save or expansion task is in progress: */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Save the playlist to the specified filename, broadcasting success or an error. */

	private void savePlaylist(Playlist playlist, String filename)
	{	
										/** Check initial conditions: */
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// Status is set before broadcastError because the error broadcast carries the current
			// status name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			/** Update the status in the Shared Preferences: */
			setStatus(PlaylistStatus.SAVING);

			/** Create a new PlaylistFile every time: */
			loadSaveTask = new Playlist.PlaylistFile(playlist);

			if (loadSaveTask != null)
			{
				/** Wait for completion of save: */

				try
				{
					loadSaveTask.save(this, filename);
					// Status becomes SAVED only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					/** Send updated playlist Intent to the Activity: */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				catch (IOException e1)
				{
					e1.printStackTrace();

					/** Update the status in the Shared Preferences: */
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** Broadcast an error with the current status, and the filename and playlist id if given. */

	private void broadcastError(String filename, String id)
	{
		/** Send updated playlist Intent to the Activity: */
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status name, so setStatus must come before every call here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Session lifecycle and task operations: */

	/** Perform lifecycle initialization common to all startup variations: */
	@Override
	public void onCreate()
	{
		super.onCreate();

		/** Get a reference to the LocalBroadcastManager: */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Ensure thread gets stopped if the service is shut down before completion: */
	@Override
	public void onDestroy()
	{
		/** Cancel any activities which may currently be in progress: */
		if ((status != PlaylistStatus.SAVING) && (loadSaveTask != null) && (loadSaveTask.isPending() || loadSaveTask.isRunning()))
		{
			// A running save is not cancelled when the service is destroyed, so the file write is
			// not interrupted.
			loadSaveTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/** Handles the load, expand and save actions on the worker thread, one Intent at a time. */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				/** Signal that the thread is actively processing a load: */
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no age extra, playlists older than one day (86,400,000 ms) count as stale;
				// createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist was read.
					if (cancelled || ((loadSaveTask != null) && loadSaveTask.isCancelled()) 
							      || ((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						/** Send updated Intent to the Activity: */
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = pl;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						/** Send updated Intent to the Activity: */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String id = null;

				/** Signal that the thread is actively processing an expand request. */
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = null;
				// Expanding works from the playlist of the last load or expand; with none, it
				// reports ERROR_EXPANDING and no playlist id.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					id = currentPlaylist.id;

					/** Retrieve Extras from Intent: */

					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving after expanding; a null filename still
					// uses the extra.
					boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						/** Get the resources holding the track arrays: */
						Resources resources = getResources();

						if (resources != null)
						{
							/** Wait for completion of expand: */

							/** Build an expanded copy of the current playlist: */
							expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (expandTask != null)
							{
								/** Get string array resources: */

								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								expandTask.description = currentPlaylist.description;
								expandTask.created = currentPlaylist.created;
								expandTask.author = currentPlaylist.author;
								expandTask.modified = currentPlaylist.modified;
							
								pl = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						/** Inform the audio service before broadcasting the expanded playlist: */

						AudioService.onPlaylistExpanded(pl);

						if (pl != null)
						{
							/** Send updated playlist Intent to the Activity: */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers see the expanded
							// playlist, not the one it was built from.
							Audio154691_PlaylistManager.currentPlaylist = pl;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}


						/** Save the playlist if the expand request asked for it: */

						if (save)
						{
							// The save runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(pl, filename);
						}
					}
					else
					{
						/** Update the status in the Shared Preferences: */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets the status again; the first call marks the request as started
				// even if its checks fail.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				/** Broadcasts an error back to the Activity if there is no current playlist. */
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/** Cancellation is handled in onStartCommand. */
			}
		}
	}

	/**
	 * Runs on the main thread before the Intent is queued, so a cancel reaches a task already
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		/** Process a cancellation action here so it can interrupt the current onHandleIntent. */

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag stays set for the rest of this instance's life, so later load or expand
			// intents on it also report cancelled.
			cancelled = true;

			if (loadSaveTask != null)
			{
				loadSaveTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (expandTask != null)
			{
				expandTask.cancel();
			}

			// Cancel intents are still passed to super below and reach onHandleIntent, where they
			// do nothing.
			stopSelf();
		}

		/** All other actions in the Intent fields are handled in the order they were called (service queue FIFO). */

		return super.onStartCommand(intent, flags, startID);
	}

	/** Set the status and store it in the shared preferences so other components can read it: */
	private void setStatus(PlaylistStatus status)
	{
		/** Set the status locally: */
		this.status = status;

		/** Write the status to the shared preferences: */
		SharedPreferences prefs = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is current as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
