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
 * This is a Service that handles Playlist-related operations
 * in background (separate thread).
 * 
 * It receives Intents that specify which operation to perform.
 * The following actions are supported:
 * 
 * 1. LOAD: loads a Playlist from a file;
 * 2. EXPAND: expands the current Playlist
 * and sets the result as the current Playlist;
 * 3. SAVE: saves the current Playlist to a file;
 * 4. CANCEL: cancels any loading or expansion operation.
 * 
 * It broadcasts an Intent when a Playlist has been loaded,
 * another one when a Playlist has been expanded, another one
 * when a Playlist has been saved, and another one on errors.
 */
public class Audio154711_PlaylistManager extends IntentService {
	
	// -------------------------
	
	/*
	 * Constants
	 */
	
	// -------------------------
	
	/**
	 * This String is the prefix for the actions, the broadcasts
	 * and the SharedPreferences name of this Service.
	 */
	private static final String PLAYLIST_ACTIONS_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.";

	// -------------------
	
	/**
	 * LOAD Intent action.
	 * 
	 * The LOAD Intent action indicates loading of a Playlist file.
	 * 
	 * Parameters (Intent extras):
	 * <ul>
	 * <li>
	 * PLAYLIST_FILENAME_KEY: the filename of the Playlist to load.
	 * </li>
	 * <li>
	 * PLAYLIST_MAX_AGE_MILLISECS_KEY: the maximum "age" (in milliseconds) of the Playlist file:
	 * if the Playlist is "older", then no loading is performed.
	 * </li>
	 * </ul>
	 */
	private static final String ACTION_LOAD = PLAYLIST_ACTIONS_PREFIX + "action.LOAD";
	
	/**
	 * Key for filename of a Playlist.
	 */
	private static final String PLAYLIST_FILENAME_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	/**
	 * Key for the maximum "age" (in milliseconds) of a Playlist:
	 * if the "age" of the Playlist file exceeds the value specified through this key,
	 * it is considered "stale" and no loading is performed.
	 * 
	 * If a value less than or equal to 0 is passed, then no check of the "age"
	 * of the Playlist file is performed; if no value is passed, one day is used.
	 */
	private static final String PLAYLIST_MAX_AGE_MILLISECS_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// --------------
	
	/**
	 * SAVE Intent action.
	 * 
	 * The SAVE Intent action indicates saving of the current Playlist to a file.
	 * 
	 * This requires that the current Playlist be non-null.
	 * 
	 * Parameters (Intent extras):
	 * PLAYLIST_FILENAME_KEY: the filename of the Playlist file to create or overwrite.
	 */
	private static final String ACTION_SAVE = PLAYLIST_ACTIONS_PREFIX + "action.SAVE";
	
	// --------------
	
	/**
	 * EXPAND Intent action.
	 * 
	 * The EXPAND Intent action indicates expansion of the current Playlist.
	 * 
	 * This requires that the current Playlist be non-null.
	 * 
	 * Parameters (Intent extras):
	 * <ul>
	 * <li>
	 * FILES_RES_ID_KEY: the resource ID of an array of Strings with the files.
	 * </li>
	 * <li>
	 * TITLES_RES_ID_KEY: the resource ID of an array of Strings with the titles.
	 * </li>
	 * <li>
	 * DESCRIPTIONS_RES_ID_KEY: the resource ID of an array of Strings with the descriptions.
	 * </li>
	 * <li>
	 * TRACK_TYPES_RES_ID_KEY: the resource ID of an array of Strings with the track types.
	 * </li>
	 * <li>
	 * FILENAME_KEY: the filename of the Playlist file to save to
	 * if the EXPAND action is completed successfully and
	 * SAVE_AFTER_EXPANDING_KEY is true.
	 * </li>
	 * <li>
	 * SAVE_AFTER_EXPANDING_KEY: whether to save the Playlist file
	 * after successful expansion to the filename at FILENAME_KEY.
	 * </li>
	 * </ul>
	 *
	 */
	private static final String ACTION_EXPAND = PLAYLIST_ACTIONS_PREFIX + "action.EXPAND";
	
	/**
	 * Key for the resource ID of the array (specified with Strings)
	 * of the files used during expansion.
	 */
	private static final String FILES_RES_ID_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Key for the resource ID of the array (specified with Strings)
	 * of the descriptions used during expansion.
	 */
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Key for the resource ID of the array (specified with Strings)
	 * of the titles used during expansion.
	 */
	private static final String TITLES_RES_ID_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Key for the resource ID of the array (specified with Strings)
	 * of the track types used during expansion.
	 */
	private static final String TRACK_TYPES_RES_ID_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Key for the filename of the Playlist file to save to
	 * if the EXPAND action is completed successfully and
	 * SAVE_AFTER_EXPANDING_KEY is true.
	 * 
	 * @see #SAVE_AFTER_EXPANDING_KEY
	 */
	private static final String FILENAME_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	/**
	 * Key for whether to save the newly expanded Playlist (successful expansion).
	 */
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// ------------
	
	/**
	 * CANCEL Intent action.
	 * 
	 * The CANCEL Intent action indicates that any pending Playlist loading
	 * or expansion should be cancelled.
	 */
	private static final String ACTION_CANCEL = PLAYLIST_ACTIONS_PREFIX + "action.CANCEL";
	
	// ------------
	
	/**
	 * This String is the prefix for all the broadcast String constants.
	 */
	private static final String BROADCASTS_PREFIX = PLAYLIST_ACTIONS_PREFIX + "broadcast.";
	
	// ------------
	
	/**
	 * An Intent with the PLAYLIST_LOADED broadcast action
	 * is broadcast when a Playlist has been loaded succesfully.
	 * 
	 * The Intent has the following parameters (Intent extras):
	 * <ul>
	 * <li>
	 * PLAYLIST_FILENAME_KEY: the filename of the loaded Playlist.
	 * </li>
	 * <li>
	 * PLAYLIST_ID_KEY: the ID of the newly loaded Playlist.
	 * </li>
	 * </ul>
	 */
	private static final String PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * An Intent with the PLAYLIST_NOT_LOADED broadcast action
	 * is broadcast when a Playlist has not been loaded.
	 * 
	 * The Intent has the following parameters (Intent extras):
	 * <ul>
	 * <li>
	 * STATUS_EXTRA_KEY: the current status.
	 * </li>
	 * <li>
	 * PLAYLIST_FILENAME_KEY: the File from which the Playlist should have been loaded.
	 * </li>
	 * </ul>
	 */
	private static final String PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * An Intent with the PLAYLIST_SAVED broadcast action
	 * is broadcast when a Playlist file has been saved succesfully.
	 * 
	 * The Intent has the following parameters (Intent extras):
	 * <ul>
	 * <li>
	 * PLAYLIST_FILENAME_KEY: the filename of the Playlist file that was saved.
	 * </li>
	 * </ul>
	 */
	private static final String PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * An Intent with the PLAYLIST_EXPANDED broadcast action
	 * is broadcast when a Playlist has been expanded succesfully.
	 * 
	 * The Intent has the following parameters (Intent extras):
	 * <ul>
	 * <li>
	 * PLAYLIST_ID_KEY: the ID of the expanded Playlist.
	 * </li>
	 * </ul>
	 */
	private static final String PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * An Intent with the ERROR broadcast action
	 * is broadcast when an error occurs, or an operation is cancelled,
	 * upon loading, expanding or saving of a Playlist file.
	 * 
	 * The Intent has the following parameters (Intent extras):
	 * <ul>
	 * <li>
	 * STATUS_EXTRA_KEY: the current status.
	 * </li>
	 * <li>
	 * PLAYLIST_FILENAME_KEY: the filename of the Playlist file
	 * (present for errors upon Playlist loading or saving).
	 * </li>
	 * <li>
	 * PLAYLIST_ID_KEY: the ID of the Playlist being expanded
	 * (present for errors upon Playlist expansion).
	 * </li>
	 * </ul>
	 */
	private static final String ERROR = BROADCASTS_PREFIX + "ERROR";
	
	// ---------------
	
	/**
	 * Key for the ID of a Playlist.
	 */
	private static final String PLAYLIST_ID_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Key for the status in the broadcast Intents.
	 */
	private static final String STATUS_EXTRA_KEY = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
	
	/**
	 * Key for the status in the SharedPreferences.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// -----------
	
	/**
	 * SharedPreferences name for the PlaylistManager service.
	 */
	private static final String PREFERENCES = PLAYLIST_ACTIONS_PREFIX.substring(0,
			// Remove the trailing '.'
			PLAYLIST_ACTIONS_PREFIX.length() - 1);
	
	// -------------------------
	
	/*
	 * Variables
	 */
	
	// -------------------------
	
	/**
	 * The current Playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	// -------------
	
	/**
	 * True if a CANCEL request has been received,
	 * false otherwise.
	 */
	private volatile boolean cancelled;

	/**
	 * The latest Playlist loader used by this PlaylistManager
	 * for loading or saving.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The latest Playlist expander used by this PlaylistManager.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// -------------
	
	/**
	 * The status of the current loading, expansion or save operation,
	 * or the latest such status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// -------------
	
	/**
	 * The LocalBroadcastManager of this application.
	 */
	private LocalBroadcastManager broadcaster;
	
	// -------------------------
	
	/*
	 * Methods
	 */
	
	// -------------------------
	
	/**
	 * Creates an Intent that requests loading of the Playlist at
	 * the specified filename.
	 * 
	 * Sets:
	 * <ul>
	 * <li>
	 * the action to ACTION_LOAD;
	 * </li>
	 * <li>
	 * the filename of the Playlist to load at PLAYLIST_FILENAME_KEY;
	 * </li>
	 * <li>
	 * 0 as the maximum "age" (in milliseconds)
	 * of the Playlist file for loading at PLAYLIST_MAX_AGE_MILLISECS_KEY
	 * (i.e., no check of the "age" of the Playlist file is performed).
	 * </li>
	 * </ul>
	 * 
	 * @param context The Context used to target this Service.
	 * @param filename The filename of the Playlist to load.
	 *
	 * @return an Intent set to load the given Playlist
	 * through an action of type LOAD.
	 * 
	 */
	static Intent newLoadIntent(final Context context,
			final String filename)
	{
		// Starts null only to be replaced at once; the Intent always targets this Service class
		// explicitly, so it is delivered here whatever other components share the action string.
		Intent ret = null;
		
		ret = new Intent(
				Audio154711_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio154711_PlaylistManager.class
				);
		
		// A max age of 0 turns the age check off, so a LOAD built here accepts the file however
		// old it is; an Intent without this extra instead gets the one-day default in
		// onHandleIntent.
		ret.putExtra(Audio154711_PlaylistManager.PLAYLIST_FILENAME_KEY, filename);
		ret.putExtra(Audio154711_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_KEY,
				(long) 0);
		
		return(ret);
	}
	
	// --------------
	
	/**
	 * Loads a Playlist from the file at the given filename,
	 * unless the file is older than the specified maximum "age" (in milliseconds).
	 * 
	 * <br/>If the Playlist has been loaded, its status is set to FRESH
	 * and it is passed to AudioService.
	 * 
	 * <br/>If the Playlist file does not exist, the status is set to NOT_FOUND;
	 * if an error occurred when loading the Playlist,
	 * the status is set to ERROR_LOADING.
	 * 
	 * <br/>If the Playlist file is "stale" (maximum "age" exceeded), the status is set to STALE.
	 * 
	 * @param filename The filename of the Playlist to load.
	 * @param maxAgeMillisecs The maximum "age" (in milliseconds) of the Playlist file:
	 * if the Playlist file is "older", then null is returned.
	 * 
	 * If a value less than or equal to 0 is passed, then no check of the "age" of the Playlist file is performed.
	 * 
	 * @return The Playlist that was read from the given file;
	 * if anything goes wrong (see above), then null is returned.
	 * 
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		// Stored in the field rather than a local so onStartCommand and onDestroy, running on the
		// main thread, can flag it CANCELLED while load runs on the worker thread.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before load so the time spent reading the file does not add to its age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Check cancelled
				if (loader.isCancelled()
						|| loader.hasFailed())
				{
					ret = null;
					
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: now 1,000,000 and lastModified 400,000 give an age of 600,000 ms,
					// accepted when maxAgeMillisecs is at least 600,000.
					final long fileLastModified = loader.timestamp;
					long fileAge = now
							-
							fileLastModified;
					// A negative age means the file's timestamp lies in the future; unless the
					// check is off (max age 0 or less), such a file counts as STALE rather than
					// FRESH.
					if ((maxAgeMillisecs <= 0)
							||
							(
							(fileAge >= 0)
							&&
							fileAge <= maxAgeMillisecs
							)
							)
					{
						ret = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the LOADED broadcast goes out, so it already
						// holds the Playlist when receivers react.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						ret = null;
						
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				ret = null;
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				ret = null;
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(ret);
	}

	/**
	 * Returns the status (PlaylistStatus) of the latest Playlist
	 * operation, as stored in the SharedPreferences.
	 * 
	 * If no status information is available, UNKNOWN is returned.
	 * 
	 * @return The PlaylistStatus of latest Playlist
	 * operation; if no status information is available, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// Reads what setStatus stored, so the answer can come from any component and outlives this
		// Service instance, unlike the volatile field.
		final SharedPreferences settings = ctx
				.getSharedPreferences(
						PREFERENCES,
						Context.MODE_PRIVATE
						);
		if ((settings != null)
				&&
				settings.contains(STATUS_KEY))
		{
			final String statusString = settings.getString(
					STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()
					);
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			ret = PlaylistStatus.valueOf(statusString);
		}
		
		return(ret);
	}
	
	// -------------
	
	/**
	 * Returns the prefix for all the Intent actions supported
	 * by PlaylistManager.
	 * 
	 * @return the prefix for all the Intent actions supported by PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		return PLAYLIST_ACTIONS_PREFIX;
	}
	
	// -------------
	
	/**
	 * Sets the given Playlist as the current Playlist
	 * of this application.
	 * 
	 * @param playlist The Playlist to set as the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the Playlist is shared by every instance of this Service and kept while the
		// process lives.
		currentPlaylist = playlist;
	}
	// -------------
	
	/**
	 * Saves the given Playlist to a file, using the specified filename.
	 * 
	 * If there is no Playlist or the filename is null or empty, broadcasts an ERROR Intent.
	 * 
	 * Saving of the file is performed by a PlaylistLoader
	 * based on the given Playlist.
	 * 
	 * If the Playlist was successfully saved to the filename, a PLAYLIST_SAVED
	 * Intent is broadcast (using a LocalBroadcastManager).
	 * 
	 * If the Playlist cannot be saved to the filename, broadcasts an ERROR Intent.
	 * 
	 * @param outputPlaylist The Playlist to save.
	 * @param filename The filename of the Playlist to save.
	 * 
	 * @see #broadcastError(String, String)
	 */
	private void savePlaylist(final Playlist outputPlaylist,
			final String filename)
	{
		// An empty filename is refused here as well, so callers may pass the raw extra unchecked.
		if ((outputPlaylist == null)
				||
				(filename == null)
				||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// The filename may be null here; broadcastError then leaves out PLAYLIST_FILENAME_KEY.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(outputPlaylist);
			if (loader == null)
			{
				// Do nothing
				;
			}
			else
			{
				try
				{
					loader.save(this, filename);
					
					// SAVED is stored before the broadcast so receivers that call getStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					
					// Send broadcast so that activities and
					// services can receive it
					final Intent didBroadcast = new Intent();
					didBroadcast.setAction(PLAYLIST_SAVED);
					didBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					didBroadcast.putExtra(PLAYLIST_FILENAME_KEY, filename);
					broadcaster.sendBroadcast(didBroadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// -------------

	/**
	 * Sets the status of the current loading, expansion or save operation
	 * (or the status of the latest loading, expansion or save operation)
	 * 
	 * @param status The status of the current loading, expansion or save operation
	 * (or of the latest loading, expansion or save operation).
	 * 
	 * @see #status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds status.name() in the broadcasts, and the SharedPreferences copy feeds
		// the static getStatus helpers.
		this.status = status;
		
		//////// Set the status
		// in a SharedPreferences
		
		final SharedPreferences settings = getSharedPreferences(
				PREFERENCES,
				Context.MODE_PRIVATE
				);
		if (settings != null)
		{
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString(STATUS_KEY, status.name());
				// commit writes synchronously on the worker thread, so a later getStatus from
				// another component sees this value.
				settingsEditor.commit();
			}
		}
	}
	
	// -------------------------
	
	/**
	 * Sends an Intent to signal an error upon loading, expansion or saving of a Playlist file.
	 * 
	 * Sets:
	 * <ul>
	 * <li>
	 * the action of the broadcasted Intent (ERROR);
	 * </li>
	 * <li>
	 * the current status (reason of this error) (as STATUS_EXTRA_KEY).
	 * </li>
	 * <li>
	 * the PLAYLIST_FILENAME_KEY, if a filename was
	 * specified (if null, it is not set).
	 * </li>
	 * <li>
	 * the PLAYLIST_ID_KEY, if a Playlist ID was
	 * specified (if null, it is not set).
	 * </li>
	 * </ul>
	 * 
	 * @param filename The filename of the Playlist file
	 * (it can be passed null).
	 * @param playlistId The ID of the Playlist that had to be expanded
	 * (it can be passed null).
	 * 
	 * @see Playlist
	 * @see PlaylistStatus
	 */
	private void broadcastError(final String filename,
			final String playlistId)
	{
		Intent errorBroadcast = new Intent();
		
		errorBroadcast.setAction(
				// Send broadcast so that activities and
				// services can receive it
				ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads the field, so callers must call setStatus before this to report the right reason.
		errorBroadcast.putExtra(STATUS_EXTRA_KEY, status.name());
		if (filename != null)
		{
			errorBroadcast.putExtra(Audio154711_PlaylistManager.PLAYLIST_FILENAME_KEY, filename);
		}
		if (playlistId != null)
		{
			errorBroadcast.putExtra(Audio154711_PlaylistManager.PLAYLIST_ID_KEY, playlistId);
		}
		
		broadcaster.sendBroadcast(errorBroadcast);
	}
	
	// -------------
	
	/**
	 * 
	 * @return The current Playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// -------------
	
	/**
	 * 
	 * @param ctx
	 * @return True if PlaylistManager is currently expanding the Playlist,
	 * false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Based on the last stored status, which stays EXPANDING if the process dies
		// mid-expansion.
		return
				getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	// -------------
	
	/**
	 * 
	 * @param ctx
	 * @return true if PlaylistManager is currently either loading or expanding
	 * a Playlist,
	 * false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return
				status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING;
	}

	// -------------
	
	/**
	 * 
	 * @param ctx
	 * @return true if PlaylistManager is currently either saving or expanding
	 * the current Playlist,
	 * false otherwise. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return
				status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING;
	}
	
	// -------------------------
	
	/*
	 * Inherited methods
	 */
	
	// -------------------------
	
	/**
	 *  Creates a PlaylistManager that operates on a background thread.
	 */
	public Audio154711_PlaylistManager()
	{
		// (Will be used as name for the background thread)
		super("Audio154711_PlaylistManager");
		
		// The name passed to super is used for the worker thread.
		return;
	}
	
	// -----------
	
	/**
	 * (Overrides inherited method)
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any Intent is handled; every broadcast of this Service goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// -------------
	
	/**
	 * (Overrides inherited method)
	 */
	@Override
	public void onDestroy()
	{
		//////// If currently not saving, and a Playlist
		// is pending or being loaded,
		// cancel loading
		
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending()
						|| loader.isRunning())
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				else
				{
					// Do nothing
					;
				}
			}
		}
		
		// -------
		
		/////// If a Playlist is pending or being expanded,
		// cancel expansion
		
		if (expander != null)
		{
			if (expander.isPending()
					|| expander.isRunning())
			{
				expander.cancel();
			}
			else
			{
				// Do nothing
				;
			}
		}

		// --------
		
		super.onDestroy();
	}

	// -----------

	/**
	 * (Overrides inherited method)
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		// Intents run one at a time on the worker thread; CANCEL does its work in
    		// onStartCommand, because a queued CANCEL would only run after the operation it is
    		// meant to stop.
    		if (ACTION_LOAD.equals(action))
    		{
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(Audio154711_PlaylistManager.PLAYLIST_FILENAME_KEY);
	    		// Defaults to one day (86,400,000 ms) when the extra is absent; newLoadIntent
	    		// always sets 0.
	    		long maxAgeMillisecs = intent.getLongExtra(
	    				Audio154711_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_KEY,
	    				// 1 day
	    				1000l * 60l * 60l * 24l);
	    		// Defensive programming
	    		if ((filename == null)
	    				||
	    				"".equals(filename))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			
	    			broadcastError(filename, null);
	    		}
	    		else
	    		{
					final Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					
					// A cancel can come in after loadPlaylist has returned a result; any cancel
					// flag wins, and that Playlist is dropped instead of installed.
					if (
							cancelled
							||
							((loader != null)
									&&
									loader.isCancelled())
							||
							((expander != null)
									&&
									expander.isCancelled())
							)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else
					{
		    			// A null Playlist here covers STALE, NOT_FOUND, ERROR_LOADING and a failed
		    			// loader, and the status extra tells them apart.
		    			if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								final Intent didBroadcast = new Intent();
								didBroadcast.setAction(PLAYLIST_LOADED);
								didBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Installed before the broadcast so receivers calling
								// getCurrentPlaylist get the new one.
								currentPlaylist = loadedPlaylist;
								
								didBroadcast.putExtra(PLAYLIST_FILENAME_KEY, filename);
								
								didBroadcast.putExtra(PLAYLIST_ID_KEY, loadedPlaylist.id);
								
								broadcaster.sendBroadcast(didBroadcast);
							}
						}
						else
						{
							final Intent didBroadcast = new Intent();
			    			didBroadcast.setAction(PLAYLIST_NOT_LOADED);
					        didBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
					        didBroadcast.putExtra(Audio154711_PlaylistManager.STATUS_EXTRA_KEY,
			    				status.name());
			    			
			    			didBroadcast.putExtra(Audio154711_PlaylistManager.PLAYLIST_FILENAME_KEY, filename);
			    			
			    			broadcaster.sendBroadcast(didBroadcast);
						}
					}
				}
			}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Copied to a local so a LOAD result installed meanwhile does not change the
    			// Playlist expanded here.
    			final Playlist auxPlaylist = currentPlaylist;
    			
    			if (auxPlaylist == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				
    				broadcastError(null, null);
    			}
    			else
    			{
	    			final String playlistId = auxPlaylist.id;
	    			
	    			// ---------
	    			
	    			final int inputFilesResId = intent.getIntExtra(
	    					FILES_RES_ID_KEY,
	    					0);
	    			
	    			// ---------
	    			
	    			final int inputTitlesResId = intent.getIntExtra(
	    					TITLES_RES_ID_KEY,
	    					0);
	    			
	    			// ---------
	    			
	    			final int inputDescriptionsResId = intent.getIntExtra(
	    					DESCRIPTIONS_RES_ID_KEY,
	    					0);
	    			
	    			// ---------
	    			
	    			final int trackTypesResId = intent.getIntExtra(
	    					TRACK_TYPES_RES_ID_KEY,
	    					0);
	    			
	    			// ----------
	    			
	    			final String outputFilename = intent.getStringExtra(Audio154711_PlaylistManager.FILENAME_KEY);
	    			// A missing filename (null) still counts as saving here; savePlaylist then
	    			// refuses it and broadcasts ERROR.
	    			final boolean saveAfterExpanding = intent.getBooleanExtra(
	    						Audio154711_PlaylistManager.SAVE_AFTER_EXPANDING_KEY,
	    						false)
	    					&&
	    					!"".equals(outputFilename);
	    			
	    			// ---------
	    			
	    			final Playlist expandedPlaylist;
					// cancelled is never reset in this instance, so once it is set every later
					// EXPAND handled by this instance is also refused.
					if (cancelled)
					{
						expandedPlaylist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, auxPlaylist.id);
						return;
					}
					else
					{
						if (auxPlaylist == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							final Resources
								localResources = getResources();
							if (localResources == null)
							{
								expandedPlaylist = null;
							}
							else
							{
						        // Stored in the field so a CANCEL in onStartCommand or onDestroy
						        // can reach the expander while addTracks runs.
						        expander = new Playlist.PlaylistBuilder(auxPlaylist.id,
						        		auxPlaylist.name);
						        if (expander == null)
								{
									expandedPlaylist = null;
								}
								else
								{
									// Each id defaults to 0 when its extra is missing, and
									// getStringArray then throws Resources.NotFoundException,
									// which this code does not catch.
									final String[] inputFiles = localResources
											.getStringArray(inputFilesResId);
									final String[] inputTitles = localResources
											.getStringArray(inputTitlesResId);
									final String[] inputDescriptions = localResources
											.getStringArray(inputDescriptionsResId);
									final String[] trackTypes = localResources.getStringArray(trackTypesResId);
	
									// The new playlist's options, settings, properties and extras
									// are carried over from the current Playlist.
									expander.options
											= auxPlaylist.options;
									expander.settings
											= auxPlaylist.settings;
									expander.properties
											= auxPlaylist.properties;
									expander.extras = auxPlaylist.extras;
									expandedPlaylist
											= expander.addTracks(inputFiles, inputTitles, inputDescriptions, trackTypes)
											.build();
								}
							}
						}
						
						if ((expander != null)
								&&
								expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, playlistId);
						}
						else
						{
							// Successful expansion
							if (expandedPlaylist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								
					    		// AudioService is handed the expanded result.
					    		AudioService.onPlaylistExpanded(expandedPlaylist);
					    		
					    		// ----------
								
								if (expandedPlaylist != null)
								{
									final Intent didBroadcast = new Intent();
									didBroadcast.setAction(PLAYLIST_EXPANDED);
									didBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
									
									// Installed before the broadcast so receivers calling
									// getCurrentPlaylist get the expanded Playlist.
									currentPlaylist = expandedPlaylist;
									
									didBroadcast.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
									
									broadcaster.sendBroadcast(didBroadcast);
								}
								
								// -----------
								
								if (saveAfterExpanding)
								{
									// Runs after the EXPANDED broadcast, so a save failure only
									// sends a separate ERROR and the expansion still stands.
									savePlaylist(expandedPlaylist,
											outputFilename);
								}
								else
								{
									// Do nothing
									;
								}
							}
							// Unsuccessful expansion
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								
								broadcastError(null, playlistId);
							}
						}
					}
    			}
    		}
    		else if(ACTION_SAVE.equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);
    			
    			final String filename = intent.getStringExtra(Audio154711_PlaylistManager.PLAYLIST_FILENAME_KEY);
    			
    			// Reads the static field when the Intent is handled, so the Playlist saved is
    			// whichever one is current at that moment.
    			savePlaylist(currentPlaylist,
    					filename);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// Do nothing
    			;
    		}
    		else
    		{
    			// Do nothing
    			;
    		}
    	}
    }

    // --------
    
	/**
	 * (Overrides inherited method)
	 */
	@Override
	public int onStartCommand(final Intent intent,
			final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handled on the main thread before the Intent is queued, so it can interrupt the
			// operation currently on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
					
				// Cancel loading, if any
		    	if (loader != null)
		    	{
		    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		    	}
		    	
		    	// Cancel expanding, if any
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stops this Service, which leads to onDestroy and so cancels the loader and
				// expander once more.
				stopSelf();
			}
		}
		
		// --------
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// -------------------------
}
