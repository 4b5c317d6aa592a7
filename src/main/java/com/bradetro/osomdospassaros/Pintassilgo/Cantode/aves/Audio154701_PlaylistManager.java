/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file,
 * expand requests build a larger playlist from four string-array resources and can save it, and
 * save requests write the current playlist to a file. The result is kept in the static
 * currentPlaylist, which other classes reach through getCurrentPlaylist. Every state change goes
 * through setStatus, which also stores the status name in shared preferences, so readStatus and
 * its helpers can report progress without a reference to the service. Outcomes go out as local
 * broadcasts, and cancel requests are caught in onStartCommand on the main thread.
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

public class Audio154701_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it is shared with other classes through getCurrentPlaylist and
	 * setCurrentPlaylist; within this service it is replaced only after a successful load or
	 * expand.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Mirrors the last value given to setStatus; volatile so onDestroy on the main thread sees
	 * writes made on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the latest load or save, so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	volatile private Playlist.PlaylistFile loader;
	/**
	 * Holds the builder of the latest expand, so a cancel arriving on the main thread can stop it.
	 */
	volatile private Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request; once true, later loads and expands handled by this instance end
	 * with a cancelled status.
	 */
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcast actions and request actions share the prefix returned by getActionPrefix.
	 */
	static public final String BROADCAST_MESSAGE_PREFIX = getActionPrefix();

	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_MESSAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_MESSAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_MESSAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_MESSAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR =
		BROADCAST_MESSAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, separate from the action prefix.
	 */
	static public final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static private final String ACTION_PREFIX = getActionPrefix();

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	static final String ACTION_EXPAND = ACTION_PREFIX  + "action.EXPAND";	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	static final String ACTION_CANCEL = ACTION_PREFIX  + "action.CANCEL";

	/**
	 * Default maximum file age for loads: 86,400,000 ms is 24 hours. It applies only when a load
	 * intent carries no age extra.
	 */
	static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	static final String KEY_STATUS = "STATUS";

	/**
	 * Shared-preferences file in which setStatus stores the status under KEY_STATUS.
	 */
	static final String SHARED_PREF_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager";

	public Audio154701_PlaylistManager() {
		// Names the worker thread.
		super( "Audio154701_PlaylistManager" );
	}

	/**
	 * Callers start the service with this intent, and the result arrives as a PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio154701_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); /* forces always loading the playlist if it exists. */
		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null with the status set to give the reason:
	 * stale, not found or a load error. The time is taken before reading, so the file age is
	 * measured from the start of the load.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		if( ( this.loader = new Playlist.PlaylistFile() ) != null ) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load( this, filename );

				// A cancelled load returns null without changing the status; onHandleIntent then
				// sees loader.isCancelled and reports CANCELLED_LOADING.
				if( this.loader.isCancelled() ) return null;
				if( this.loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					return null;
				}

				// Example: with a max age of 86,400,000 and a file saved 25 hours ago, the age is
				// 90,000,000, so the file is STALE. A timestamp in the future gives a negative age
				// and is also STALE. A max age of 0 skips both tests.
				long fileAge = ( now - this.loader.timestamp );
				if( maxAgeMilliSecs > 0 && ( fileAge < 0 || fileAge > maxAgeMilliSecs ) ) {
					setStatus( PlaylistStatus.STALE );
					playlist = null;
				}
				else {
					playlist = this.loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService receives the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch( FileNotFoundException ex ) {
				// A missing file gets its own status. This catch must come before the IOException
				// one because FileNotFoundException is a subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ex ) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// The loader field is also used for saves, so a save in progress is left to finish; only a
		// load that is running or pending is marked cancelled.
		if( this.status != PlaylistStatus.SAVING ) {
			if( this.loader != null ) {
				if( this.loader.isRunning() || this.loader.isPending() ) {
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if( this.expander != null )
			if( this.expander.isRunning() || this.expander.isPending() )
				this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// Runs on the worker thread, handling one intent at a time in arrival order.
		if( intent != null ) {
			String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing age extra falls back to 24 hours, but createLoadIntent always sends 0.
				long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS );
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// mid-load overrides any playlist it produced.
					if( cancelled ||
						( this.loader != null && this.loader.isCancelled() ) ||
						( this.expander != null && this.expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null ){
						if( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist becomes current before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see it.
							Audio154701_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_FILENAME, filename );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							this.broadcastManager.sendBroadcast( broadcast );
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Receivers read the reason, such as STALE or NOT_FOUND, from the status
						// name.
						broadcast.putExtra( EXTRA_STATUS, this.status.name() );
						broadcast.putExtra( EXTRA_FILENAME, filename );
						this.broadcastManager.sendBroadcast( broadcast );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// have set it first; otherwise the result is ERROR_EXPANDING with no id.
				Playlist playlist = Audio154701_PlaylistManager.currentPlaylist;
				if( playlist != null ) {
					String id = playlist.id;
					// The four resource ids name the string arrays of files, titles, descriptions
					// and track types for the added tracks.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs the save extra set to true and a filename that is not empty. A
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = !"".equals( filename ) &&
						intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					Playlist expandedPlaylist = null;
					if ( this.cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						expandedPlaylist = null;
						// Returns before a builder is created, so a later cancel check cannot see
						// this request.
						return;
					}
					else if( playlist != null ) {
						Resources resources = this.getResources();
						if( resources != null ) {
							if( ( this.expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name
								) ) != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// The builder copies source, target, group and path from the
								// current playlist so the expanded playlist keeps them.
								this.expander.source = playlist.source;
								this.expander.target = playlist.target;
								this.expander.group = playlist.group;
								this.expander.path = playlist.path;
								expandedPlaylist = this.expander.addTracks(
									files, titles, descriptions, trackTypes
								).build();
							}
						}
					}

					// A cancel during the build wins over a playlist that was still built.
					if( this.expander != null && this.expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// The order is: notify AudioService, make the expanded playlist current,
						// broadcast, then optionally save.
						AudioService.onPlaylistExpanded( expandedPlaylist );

						if( expandedPlaylist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							Audio154701_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							this.broadcastManager.sendBroadcast( broadcast );
						}
						
						// The save runs after the EXPANDED broadcast and leaves the status at
						// SAVED or ERROR_SAVING.
						if( shouldSave )
							savePlaylist( expandedPlaylist, filename );						
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist( Audio154701_PlaylistManager.currentPlaylist,
					intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				/* cancellation is handled in onStartCommand */
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel can flag
	 * work already running in onHandleIntent. The cancel intent itself is still queued and does
	 * nothing there.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) ) {
				this.cancelled = true;
				if( this.loader != null )
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if( this.expander != null )
					this.expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		// Rejects the save before touching the loader; the error broadcast carries the filename
		// only when it is not null.
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		// Reuses the loader field for the save, which is why onDestroy checks for SAVING before
		// cancelling it.
		if( ( this.loader = new Playlist.PlaylistFile( playlist ) ) != null ) {
			try {
				this.loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent broadcast = new Intent();
				broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				this.broadcastManager.sendBroadcast( broadcast );
			}
			catch( IOException ex ) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * Reads the status most recently stored by setStatus, from any context, and returns UNKNOWN if
	 * none was ever stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if( sharedPrefs != null ) {
			if( sharedPrefs.contains( KEY_STATUS ) ) {
				status = PlaylistStatus.valueOf(
					sharedPrefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() )
				);
			}
		}
		return status;
	}

	/**
	 * True only while an expand is under way, as recorded in shared preferences.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	static Playlist getCurrentPlaylist() {
		return Audio154701_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		Audio154701_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this method returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences sharedPrefs =
			this.getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if( editor != null ) {
				editor.putString( KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, so callers set the status first; the
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, this.status.name() );
		if( filename != null ) broadcast.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null ) broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		this.broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Public so other classes can build the same action and broadcast strings.
	 */
	static public String getActionPrefix() {
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.";
	}
}
