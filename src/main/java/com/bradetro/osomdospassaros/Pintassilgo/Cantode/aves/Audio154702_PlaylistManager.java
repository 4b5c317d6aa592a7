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
 * Runs on the IntentService worker thread, so load, expand and save requests are handled one at a
 * time in arrival order; only cancel is acted on at once, in onStartCommand.
 */
public class Audio154702_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions are built from getActionPrefix(), so they change if that prefix changes;
	 * receivers must register with the same strings.
	 */
	final static String PLAYLIST_LOADED = String.format("%sbroadcast.PLAYLIST_LOADED", getActionPrefix());
	final static String PLAYLIST_NOT_LOADED = String.format("%sbroadcast.PLAYLIST_NOT_LOADED", getActionPrefix());
	final static String PLAYLIST_EXPANDED = String.format("%sbroadcast.PLAYLIST_EXPANDED", getActionPrefix());
	final static String PLAYLIST_SAVED = String.format("%sbroadcast.PLAYLIST_SAVED", getActionPrefix());
	final static String PLAYLIST_ERROR = String.format("%sbroadcast.ERROR", getActionPrefix());
	
	final static String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private final static String PREFERENCES_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154702.PlaylistManager";
	private final static String STATUS_PREF = "STATUS";
	private final static String ACTION_LOAD = String.format("%saction.LOAD", getActionPrefix());
	private final static String ACTION_EXPAND = String.format("%saction.EXPAND", getActionPrefix());
	private final static String ACTION_SAVE = String.format("%saction.SAVE", getActionPrefix());
	private final static String ACTION_CANCEL = String.format("%saction.CANCEL", getActionPrefix());
	
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used when a load intent carries no max-age
	 * extra.
	 */
	private final static int MAX_AGE = 86400000;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio154702_PlaylistManager()
	{
		super("Audio154702_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check, so a playlist from this intent loads whatever the
	 * file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadAction = new Intent(ACTION_LOAD, null, context, Audio154702_PlaylistManager.class);
		
		loadAction.putExtra(EXTRA_FILENAME, filename);
		loadAction.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadAction;
	}
	
	/**
	 * Opens a playlist file and loads playlist represented in it
	 * 
	 * @param filename Filename of the playlist to be loaded
	 * 
	 * @return {@link Playlist} instance representing the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if(loader != null)
		{
			try
			{
				// Taken before parsing so the time spent parsing is not counted in the file's age.
				long now = System.currentTimeMillis();
				
				// parse file
				loader.load(this, filename);
				
				// On cancel or parse failure no status is set here; the caller sees a null result
				// or the cancelled flag.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// get file's age
					long age = (now - loader.timestamp);
					
					if(maxAge > 0)
					{
						// A negative age means the file's timestamp is in the future; it is
						// treated as stale like one older than maxAge. Example: maxAge 86400000
						// and age 90000000 gives STALE and a null result.
						if((age < 0) || (age > maxAge))
						{
							setStatus(PlaylistStatus.STALE);
							
							return playlist;
						}
					}
					
					// load playlist from file
					playlist = loader.getPlaylist(this);


					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix()
	{
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154702.PlaylistManager.";
	}
	
	/**
	 * Sets status of last playlist manager operation
	 */
	private void setStatus(PlaylistStatus status)
	{
		// remember status in IntentService instance var
		this.status = status;
		
		// in addition, remember it in shared preferences, so other components can query it
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets status of last playlist manager operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if((preferences != null) && preferences.contains(STATUS_PREF))
		{
			String statusName = preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Is a playlist expanding going on?
	 * 
	 * @param context The context that currently is calling this method
	 * @see #readStatus(ContextWrapper)
	 * @see #setStatus(PlaylistStatus)
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is a playlist load or expansion going on?
	 * 
	 * @param context The context that currently is calling this method
	 * @see #readStatus(ContextWrapper)
	 * @see #setStatus(PlaylistStatus)
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading, so callers wait for an expansion as for a load.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is a playlist expansion or save going on?
	 * 
	 * @param context The context that currently is calling this method
	 * @see #readStatus(ContextWrapper)
	 * @see #setStatus(PlaylistStatus)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Broadcast error message
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so setStatus must come first.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio154702_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio154702_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist
	 * 
	 * @param filename The name to give to file used to save the playlist
	 * 
	 * @param playlist <code>Playlist</code> instance representing the playlist to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
		// broadcast.
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// update playlist status
			setStatus(PlaylistStatus.SAVING);
			
			// load playlist into loader structure
			loader = new Playlist.PlaylistFile(playlist);
			
			if(loader == null)
			{
				return;
			}
			
			// save playlist to file
			try
			{
				loader.save(this, filename);
				
				// update playlist status
				setStatus(PlaylistStatus.SAVED);
				
				// send PLAYLIST_SAVED broadcast
				final Intent intent = new Intent();
				
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// update playlist status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// send error broadcast
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// interrupt any ongoing loading
		if((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if(loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// check parameter(s)
		if(intent == null)
		{
			return;
		}
		
		// get action
		final String action = intent.getAction();
		
		// load playlist?
		if(ACTION_LOAD.equals(action))
		{
			// first set status!!!
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra means MAX_AGE (one day); createLoadIntent always passes 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
			Playlist result;
			
			// check parameter(s)
			if((filename == null) || "".equals(filename))
			{
				// update playlist status
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				// send playlist not loaded message
				broadcastError(filename, null);
				
				return;
			}
			
			// load playlist
			result = loadPlaylist(filename, maxAge);
			// did it get cancelled?
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				// update playlist status
				setStatus(PlaylistStatus.CANCELLED_LOADING);
								
				// send playlist not loaded message
				broadcastError(filename, null);
				
				return;
			}
			
			if(result == null)
			{
				if(status == PlaylistStatus.LOADING)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// send playlist not loaded message
				final Intent playlistNotLoadedIntent = new Intent();
				
				playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				
				return;
			}
			else
			{
				// send playlist loaded message
				final Intent playlistLoadedIntent = new Intent();
				
				Audio154702_PlaylistManager.currentPlaylist = result;
				
				if(result != null)
				{
					playlistLoadedIntent.setAction(PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			}

		}
		// expand playlist?
		else if(ACTION_EXPAND.equals(action))
		{
			// first set status!!!
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist result;
			// Read once so a concurrent setCurrentPlaylist cannot swap the source partway through
			// the expansion.
			final Playlist source = Audio154702_PlaylistManager.currentPlaylist;
			String playlistId = source != null ? source.id : null;
			Resources resources;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename;
			boolean saveAfterExpanding;
			
			// check parameter(s)
			if(source == null)
			{
				// update playlist status
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// send playlist not expanded message
				broadcastError(null, null);
				
				return;
			}
			
			// get parameter(s)
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			
			// did it get cancelled?
			if(cancelled)
			{
				// update playlist status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								
				// send playlist not expanded message
				broadcastError(null, source.id);
				
				result = null;
				return;
			}
			else
			{
				// get resources
				resources = getResources();
				
				if(resources != null)
				{
					// create a builder
					expander = new Playlist.PlaylistBuilder(source.id, source.name);
					
					if(expander != null)
					{
						// get string arrays
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// configure new playlist with properties of old
						expander.description = source.description;
						expander.author = source.author;
						expander.category = source.category;
						expander.options = source.options;
						
						// create new playlist
						result = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						result = null;
					}
				}
				else
				{
					result = null;
				}
			}
			
			// did it get cancelled?
			if((expander != null) && expander.isCancelled())
			{
				// update playlist status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								
				// send playlist not expanded message
				broadcastError(null, playlistId);
				
				return;
			}
			
			if(result == null)
			{
				// update playlist status
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// send playlist not expanded message
				broadcastError(null, playlistId);
				
				return;
			}
			else
			{
				// update playlist status
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify audio service
				AudioService.onPlaylistExpanded(result);

				// report new playlist id
				if(result != null)
				{
					// send playlist expanded message
					final Intent playlistExpandedIntent = new Intent();
					
					playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers calling getCurrentPlaylist get the new one.
					Audio154702_PlaylistManager.currentPlaylist = result;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				
				if(saveAfterExpanding)
				{
					savePlaylist(result, filename);
				}

			}

		}
		else if(ACTION_SAVE.equals(action))
		{
			// first set status!!!
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(Audio154702_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		
		// Handled here and not in onHandleIntent, because queued work would delay it until the
		// running job finished.
		if(ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if(loader != null)
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if(expander != null)
			{
				expander.cancel();
			}
			
			// Stops the service after the flags are set; onDestroy then cancels anything still
			// reading or building.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
