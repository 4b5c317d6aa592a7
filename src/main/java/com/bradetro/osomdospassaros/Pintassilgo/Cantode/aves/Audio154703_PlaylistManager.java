/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistFile, can reject it as stale by its timestamp, and on success makes it the
 * static current playlist. An expand builds a new playlist from the current one plus tracks from
 * four resource string arrays, makes that current, and can chain a save. A save writes the current
 * playlist to a file. Each step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, where getSavedStatus and its helpers read it; cancel requests are handled in
 * onStartCommand on the main thread before they are queued.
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

public class Audio154703_PlaylistManager extends IntentService
{
	/**
	 * The root prefix for all public actions and broadcasts of this class.
	 */
	public static String getActionPrefix()
	{
		// Every action and broadcast string in this class is this prefix plus a suffix, so a
		// receiver can rebuild a broadcast action as getActionPrefix() +
		// "broadcast.PLAYLIST_LOADED" and so on.
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.";
	}

	//****************************************************************************

	private static final String STATUS = "STATUS";

	/**
	 * Name of the private preferences file where setStatus stores the status under the key STATUS
	 * and getSavedStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager";

	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR                 = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Package-private so other classes in the package can read the file name, status and playlist
	 * id from the broadcasts sent here.
	 */
	static final String EXTRA_FILENAME                = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS                  = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID    = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID   = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
													  = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
													  = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
													  = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID             = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent has no max-age extra, giving 86,400,000 ms; createLoadIntent
	 * always puts 0, which turns the staleness check off.
	 */
	private static final long    DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours



	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; expand and save act on it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Lets other classes replace the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) { Audio154703_PlaylistManager.currentPlaylist = playlist; }



	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; broadcastError copies its name into each ERROR broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/** Used to load and save {@code Playlist}s */
	private volatile Playlist.PlaylistFile loader;
	/** Used to expand {@code Playlist}s */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set in onCreate before any intent is handled; every broadcast goes through it, so only
	 * receivers in this app's process get them.
	 */
	private LocalBroadcastManager broadcastManager;



	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;

	//****************************************************************************



	public Audio154703_PlaylistManager() { super("Audio154703_PlaylistManager"); }

	//****************************************************************************



	static Intent createLoadIntent(final Context context, final String fileName)
	{
		// The intent names this service class explicitly, and its action routes it to the load
		// branch of onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio154703_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		// a non-positive max age disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}



	/**
	 * Returns the playlist only when the load finishes without cancel or failure and passes the
	 * age check; otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or left
	 * at LOADING on cancel. The loader is kept in a field so onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		if ((loader = new Playlist.PlaylistFile()) == null)
		{
			return playlist;
		}

		try
		{
			final long loadStartTime = System.currentTimeMillis();

			loader.load(this, fileName);

			if (loader.isCancelled() || loader.hasFailed()) // stop if the load was cancelled or failed
			{
				// N.B. we do not transition status to STALE state when cancelled, we leave it as LOADING
				if (!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				return playlist;
			}

			// Age is the load start time minus the file's timestamp. Example: max age 86,400,000
			// and a timestamp 90,000,000 ms before the start give 90,000,000 > 86,400,000, so
			// STALE and null; a timestamp after the start gives a negative age, also STALE.
			final long loadAge = loadStartTime - loader.timestamp;

			// if the loaded playlist is "too old", we need to reload it
			if            (maxAgeMilliSecs > 0 &&
						  (loadAge < 0 || loadAge > maxAgeMilliSecs))
			{
				setStatus(PlaylistStatus.STALE); // transition to STALE state
			}

			else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// current and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (final FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (final IOException       ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }

		return playlist;
	}



	@Override public void onCreate() { super.onCreate(); this.broadcastManager = LocalBroadcastManager.getInstance(this); }

	/**
	 * Runs when the service is stopped: a running or pending loader is marked CANCELLED unless the
	 * status is SAVING, and a running or pending expander is cancelled.
	 */
	@Override public void onDestroy()
	{
		// cancel a running loader, unless it is saving
		if (status != PlaylistStatus.SAVING &&
			loader != null 					  &&
		   (loader.isRunning() ||
			loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// cancel a running expander
		if (expander != null &&
		   (expander.isRunning() ||
			expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}



	@Override

	protected void onHandleIntent(final Intent intent)
	{
		// A null intent has no action, so it is dropped without a status change or broadcast.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is recorded first, so getSavedStatus reports it for the whole load; an empty
			// or null file name moves it straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String fileName  	  = intent.getStringExtra(EXTRA_FILENAME);

			final long   maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															   DEFAULT_MAX_AGE_MILLISECS);

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

			// Catches the flag set by onStartCommand, a loader marked cancelled, or an expander
			// left cancelled by an earlier request; nothing resets cancelled, so once a cancel
			// arrives each later load on this instance ends here.
			if (cancelled      ||
			    loader != null && loader.isCancelled() ||
			    expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(fileName, null);

				return;
			}

			// Success path: the loaded playlist becomes current and PLAYLIST_LOADED carries its
			// file name and id.
			if (loadedPlaylist != null)
			{
				if (loadedPlaylist != null)
				{
					// (current playlist success)
					final Intent broadcast = new Intent();

					broadcast.setAction    (PLAYLIST_LOADED);
					broadcast.addCategory  (Intent.CATEGORY_DEFAULT);
					Audio154703_PlaylistManager.currentPlaylist = loadedPlaylist;
					broadcast.putExtra     (EXTRA_FILENAME, fileName);
					broadcast.putExtra     (EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				return;
			}

			{
				// (current playlist error)
				final Intent broadcast = new Intent();

				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status name in the broadcast
				// lets receivers tell these apart.
				broadcast.setAction    (PLAYLIST_NOT_LOADED);
				broadcast.addCategory  (Intent.CATEGORY_DEFAULT);
				broadcast.putExtra     (EXTRA_STATUS   , status.name());
				broadcast.putExtra     (EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(broadcast);

				return;
			}
		}

		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist current = Audio154703_PlaylistManager.currentPlaylist;

			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// (current playlist error)
				broadcastError(null, null);

				return;
			}

			// Captured before the build so the error broadcasts below can name the playlist that
			// was being expanded.
			String currentPlaylistId = current.id;

			final int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId		    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId	    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId	    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName		    = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only if the extra is true and the name is not empty; a null name
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName)) &&
											   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
													   				  false);

			Playlist expandedPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// (current playlist error)
				broadcastError(null, current.id);
				return;
			}

			else if (current == null) { expandedPlaylist = null; }

			else
			{
				final Resources res = getResources();

				if (res == null) { expandedPlaylist = null; }

				else
				{
					// Stored in the field before building so onStartCommand or onDestroy can
					// cancel it while addTracks runs.
					expander = new Playlist.PlaylistBuilder(current.id, current.name);

					if (expander != null)
					{
						final String[] files        = res.getStringArray(filesResId),
									   titles       = res.getStringArray(titlesResId),
									   descriptions = res.getStringArray(descriptionsResId),
									   trackTypes   = res.getStringArray(trackTypesResId);

						// copy the current playlist's properties onto the expander
						expander.title       = current.title;
						expander.description = current.description;
						expander.subtitle    = current.subtitle;
						expander.author      = current.author;

						// The four arrays come from the resource ids in the intent; a cancel
						// during the build is detected by the check that follows.
						expandedPlaylist = expander    .
							addTracks			   	(
											   		 files       ,
								   					 titles      ,
								   					 descriptions,
								   					 trackTypes)
							.build	();
					}
				}
			}

			// Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING even
			// if it returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// (current playlist error)
				broadcastError(null, currentPlaylistId);

				return;
			}

			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// (current playlist error)
				broadcastError(null, currentPlaylistId);

				return;
			}

			// EXPANDED is recorded before AudioService is notified and before PLAYLIST_EXPANDED is
			// sent.
			setStatus(PlaylistStatus.EXPANDED);
			// The service is notified with the expanded playlist, which becomes current just
			// below.
			AudioService.onPlaylistExpanded(expandedPlaylist);

			if (expandedPlaylist != null)
			{
				final Intent broadcast = new Intent();

				broadcast.setAction    (PLAYLIST_EXPANDED);
				broadcast.addCategory  (Intent.CATEGORY_DEFAULT);
				Audio154703_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcast.putExtra     (EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(broadcast);
			}

			// A save runs on the same worker thread, so the status goes on to SAVING, then SAVED
			// or ERROR_SAVING, and its broadcast follows PLAYLIST_EXPANDED.
			if (!saveAfterExpanding) { return; }

			savePlaylist(expandedPlaylist, fileName);

			return;
		}

		// Saves whatever playlist is current at this moment; with none, or with an empty file
		// name, savePlaylist records ERROR_SAVING and broadcasts ERROR.
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = Audio154703_PlaylistManager.currentPlaylist;
			final String fileName  	= intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, fileName);

			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			; // cancellation is handled in onStartCommand
		}
	}



	//****************************************************************************



	@Override

	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread for each start request before IntentService queues it, so a
		// cancel acts while an earlier request is still running on the worker thread.
		if ((intent == null) ||
			!(ACTION_CANCEL).equals(intent.getAction()))
		{
			return super.onStartCommand(intent, flags, startId);
		}

		// checked by onHandleIntent(Intent) for the intents still queued
		cancelled = true;

		if (loader != null)
		{
			// A load that is running sees loader.isCancelled() after it returns and takes the
			// CANCELLED_LOADING path.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			expander.cancel();
		}

		// The cancel intent still goes to super, so it is queued like any other request;
		// onHandleIntent then takes no action for it.
		stopSelf();

		return super.onStartCommand(intent, flags, startId);
	}



	//**********************************



	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		// Writes only with a non-null playlist and a non-empty name; otherwise, or after an
		// IOException, control falls through to ERROR_SAVING and an ERROR broadcast that carries
		// the file name.
		if (playlist != null &&
			fileName != null && !"".equals(fileName))
		try
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) { return; }

			loader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();

			broadcast.setAction    (PLAYLIST_SAVED);
			broadcast.addCategory  (Intent.CATEGORY_DEFAULT);
			broadcast.putExtra     (EXTRA_FILENAME, fileName);

			broadcastManager.sendBroadcast(broadcast);

			return;
		}
		catch (final IOException ioe) { ioe.printStackTrace(); /* FALL THROUGH */ }

		setStatus(PlaylistStatus.ERROR_SAVING);

		// (current playlist error)
		broadcastError(fileName, null);

		return;
	}



	/**
	 * commit() writes before it returns; every caller runs on the worker thread, so the wait does
	 * not hold up the main thread.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}



	/**
	 * Returns UNKNOWN when no status is stored; setStatus stores the enum name(), which valueOf
	 * maps back. The file outlives the service, so the value may come from an earlier run.
	 */
	static PlaylistStatus getSavedStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}



	/** Tests whether the saved status is loading or expanding. */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus savedStatus = Audio154703_PlaylistManager.getSavedStatus(context);

		return savedStatus == PlaylistStatus.LOADING ||
			   savedStatus == PlaylistStatus.EXPANDING;
	}

	/** Tests whether the saved status is saving or expanding. */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus savedStatus = Audio154703_PlaylistManager.getSavedStatus(context);

		return savedStatus == PlaylistStatus.SAVING ||
			   savedStatus == PlaylistStatus.EXPANDING;
	}

	/** Tests whether the saved status is expanding. */
	static boolean isExpanding(final ContextWrapper context)
	{
		return Audio154703_PlaylistManager.getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}



	/**
	 * The status name is always included; the file name and playlist id are added only when
	 * non-null, so an expand with no current playlist sends only ERROR_EXPANDING.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction   (ERROR);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra (EXTRA_STATUS, this.status.name());

		if (fileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}



	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist stores a playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
}
