package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading of a playlist from file or caching data or otherwise.
 */
public class Audio154700_PlaylistManager extends IntentService
{
	/** extra values */
	public static final String EXTRA_PREFIX 		= "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.";
	/**
	 * Extras are namespaced under EXTRA_PREFIX so keys cannot clash with extras that other
	 * components put on the same intent.
	 */
	public static final String EXTRA_PLAYLIST_ID 	= EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME 	= EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS 	= EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	

	/** Actions */
	public static final String ACTION_PREFIX		= "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154700.PlaylistManager.action.";
	/**
	 * Actions carry a prefix separate from EXTRA_PREFIX; onHandleIntent and onStartCommand compare
	 * against these exact strings.
	 */
	public static final String ACTION_LOAD 			= ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND 		= ACTION_PREFIX+"EXPAND";
	public static final String ACTION_SAVE 			= ACTION_PREFIX+"SAVE";
	public static final String ACTION_CANCEL		= ACTION_PREFIX+"CANCEL";
	
	/** Broadcasts */
	public static final String BROADCAST_PREFIX 			= "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154700.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED 	= BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= BROADCAST_PREFIX+"ERROR";

	/** Preference set for keeping track of PlaylistManager's status */
	private static final String PREFS_SET = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154700.PlaylistManager";
	/** Preferences keys */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	
	/** current status, also kept in the preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Safety measure to indicate the user has requested a cancellation */
	private volatile boolean cancelled;
	/** reference to respond to cancellation properly */
	private volatile Playlist.PlaylistFile fileTask;
	/** reference to respond to cancellation properly */
	private volatile Playlist.PlaylistBuilder expander;
	/** broadcaster for communicating results */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/** Reference to current playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService needs a public no-argument constructor; the name passed to super names its
	 * worker thread.
	 */
	public Audio154700_PlaylistManager() 
	{
		super("Audio154700_PlaylistManager");
	}

	/**
	 * 
	 * @param app
	 *            The application.
	 * @param filename
	 *            The file to be loaded.
	 * @return Intent for starting load.
	 */
	static Intent createLoadIntent(Context app, String filename) 
	{
		Intent intent = new Intent(Audio154700_PlaylistManager.ACTION_LOAD, null, app, Audio154700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero max age disables the staleness check in loadPlaylist, so a load started through
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/** 
	 * Loads the playlist. This is the long running operation to be run in a background task.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// load the playlist from file
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) 
		{
			try 
			{
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.isCancelled() || fileTask.hasFailed())
				{
					if (!fileTask.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// The age is measured from the moment before reading began. A negative age,
				// meaning the file is dated in the future, counts as stale just like one older
				// than the limit.
				long age = now - fileTask.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) 
				{
					// tell activity cached resource is off date
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a file that was read completely, not cancelled and within its age limit
				// becomes a playlist and sets FRESH.
				playlist = fileTask.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) 
			{
				// A missing file gets its own status so a receiver can tell "not cached yet" apart
				// from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Status is read from preferences rather than the field so callers outside the service process
	 * state see the last committed value. Any stored string that is not a PlaylistStatus name
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_SET, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // end readStatus
	
	
	public static String getActionPrefix()
	{
		// This returns the preferences set name plus a dot, not ACTION_PREFIX.
		return PREFS_SET + ".";
	}
	
	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Helper for saving playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The filename is kept for the error broadcast even when the playlist is null, so
		// receivers still learn which save failed.
		String errorFilename = filename;
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask != null)
			{
				try 
				{
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast result so client or other interested parties know
					Intent successfulSaveIntent = new Intent();
					successfulSaveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					successfulSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successfulSaveIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(successfulSaveIntent);
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Reached only if the constructor returned null, in which case no status or
				// broadcast is sent.
				return;
			}
		}
		// otherwise set error status and broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(errorFilename, null);
	}

	
	/**
	 * Every status change is written to both the field and preferences; commit is synchronous, so
	 * readStatus sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// store status in preferences
		SharedPreferences prefs = this.getSharedPreferences(PREFS_SET, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(PREF_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an message that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast error so client or other interested parties know
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error intent carries the status set just before, which tells receivers which
		// operation failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
		
	}
	

	/** get reference the current playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** check if an expanding operation is under way */
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		// EXPANDING makes both isBusyLoading and isBusySaving return true, since an expand may end
		// with a save.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** Check whether busy loading or expanding (effectively busy loading). */
	static boolean isBusyLoading(final ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Check whether busy saving or expanding (effectively busy saving). */
	static boolean isBusySaving(final ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/** @see android.app.Service#onCreate() */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The broadcaster must exist before any intent is handled, because every result and error
		// path sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/** @see android.app.Service#onDestroy() */
	@Override
	public void onDestroy() 
	{
		/* Don't cancel saving a playlist; once a save has started it is committed. */
		if (!status.equals(PlaylistStatus.SAVING) && fileTask != null) 
		{
			// Only tasks still running or pending are marked cancelled; a finished task keeps its
			// final state.
			if (fileTask.isRunning() || fileTask.isPending()) 
			{
				fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// one way to end operation
		if (expander != null) 
		{
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		// super.onDestroy comes last so cancellation flags are set before the worker thread is
		// asked to quit.
		super.onDestroy();
	}

	/**
	 * Main operation method running in background. 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so isBusyLoading reports true
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to 24 hours: 1000 ms × 60 × 60 × 24 =
				// 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// load the playlist as a long running background task
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist was produced.
					if (cancelled || 
							(fileTask != null && fileTask.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast loaded result so client or other interested parties know
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, before
							// the broadcast, so receivers reading getCurrentPlaylist see the new
							// one.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
					}
					else
					{
						// broadcast loaded error so client or other interested parties know
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// runs in background service
				Playlist playlist, loadedPlaylist;
				Resources resources;
				
				// The expand works on whichever playlist was last loaded; without one it ends in
				// ERROR_EXPANDING with no id.
				loadedPlaylist = currentPlaylist; // TODO even using this here is not thread safe, it is not volatile and load may be in a separate thread


				
				if( loadedPlaylist != null)  
				{
					final String playListId = loadedPlaylist.id;
					
					
					final Intent extras = intent;
					// Each resource id defaults to 0 when its extra is absent; getStringArray then
					// throws for that id.
					int filesResId = extras.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					int titlesResId = extras.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = extras.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = extras.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extraFilename = extras.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty; a
					// null filename still passes this test and is rejected inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						playlist = null;
						return;
					}
					else if (loadedPlaylist != null && (resources = getResources()) != null)
					{
						// build the expanded playlist from the resource arrays
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy the playlist properties over
							expander.name = loadedPlaylist.name;
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							expander.source = loadedPlaylist.source;
							playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
						else playlist = null;
					}
					else playlist = null;
					// The builder's own cancel flag is checked after building, so a cancel during
					// addTracks discards the built playlist.
					if (expander != null && expander.isCancelled())
					{
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					}					
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							// broadcast expanded result so client or other interested parties know
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandIntent);
						}
						if (saveAfterExpanding) 
						{
							// The save runs on this same worker thread after the EXPANDED
							// broadcast, moving the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, extraFilename);
						}
					}
					else
					{
						// broadcast error expanding to client or other interested parties
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} 
				else
				{
					// broadcast error expanding to client or other interested parties
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action) ) 
			{
				// nothing to do here; cancelling is handled in onStartCommand()
			}
						
		}
	}

	/**
	 * Use as a way to handle simple actions like cancelling queued and in
	 * process read/load operations.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would queue it behind the running task.
			if(ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if (fileTask != null) 
				{
					// TODO does this cause the task to terminate quickly?
					fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
}
