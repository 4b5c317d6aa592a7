/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches by
 * action: load reads a file through Playlist.PlaylistFile and checks its age, expand rebuilds the
 * current playlist from four string-array resources through Playlist.PlaylistBuilder, and save
 * writes a playlist to a file. Each status change is kept both in a volatile field and in a
 * private SharedPreferences entry, which the static is… helpers read back from any ContextWrapper.
 * The static currentPlaylist carries the playlist between callers and the service and is replaced
 * just before the loaded or expanded broadcast is sent. A cancel intent is acted on in
 * onStartCommand on the main thread by flagging the loader and builder, which the worker thread
 * checks after each step.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Classe responsável por gerenciar operações com listas de reprodução em uma 
 * thread separada da interface do usuário. Ela carrega, expande e salva 
 * objetos Playlist.
 * 
 * Ela processa Intents recebidos através do método 
 * startService(Intent) e notifica a interface do usuário sobre o término 
 * das operações usando a classe LocalBroadcastManager.
 */
public class Audio154689_PlaylistManager extends IntentService 
	{
	/**
	 * Every action and broadcast name below is this prefix plus a suffix, e.g. ACTION_LOAD ends in
	 * action.LOAD, so intents and receivers must use the full string.
	 */
	public static String getActionPrefix() 
		{
		return "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.";
		}

	private final static String ACTION_LOAD  = getActionPrefix() + "action.LOAD";
	
	/**
	 * Private preferences file and key under which setStatus stores the status name, so readStatus
	 * can report it to other components and after this instance is gone.
	 */
	private final static String PREF_NAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager";
	private final static String STATUS = "STATUS";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL =  getActionPrefix() + "action.CANCEL";

	/**
	 * Outgoing broadcast actions; each carries CATEGORY_DEFAULT and some of the extras below.
	 */
	private final static String ACTION_PLAYLIST_SAVED =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_ERROR =  getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, without Audio154689; intents built
	 * elsewhere must use these exact strings.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILENAME = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Expand reads it as input, the save action writes it out, and the loaded and expanded
	 * broadcasts replace it before sending.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager m_broadcaster;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * cancel them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile m_playlistLoader;
	private volatile Playlist.PlaylistBuilder m_playlistExpander;
	
	private volatile boolean cancelled;
	
	public Audio154689_PlaylistManager() 
		{
		super("Audio154689_PlaylistManager");
		
		} //--- fim de Audio154689_PlaylistManager()
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only tests when maxAge > 0;
	 * an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) 
		{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154689_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;

		} //--- fim de createLoadIntent(Context, String)

	/**
	 * Works from any component because it reads the persisted status rather than an instance
	 * field.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		} //--- fim de isSavingOrExpanding(ContextWrapper)

	/**
	 * Counts EXPANDING as loading too, so during an expansion this and isExpanding both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) 
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		} //--- fim de isLoading(ContextWrapper)

	static boolean isExpanding(ContextWrapper contextWrapper) 
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		
		} //--- fim de isExpanding(ContextWrapper)

	static Playlist getCurrentPlaylist() 
		{
		return currentPlaylist;
		
		} //--- fim de getCurrentPlaylist()

	static void setCurrentPlaylist(Playlist playlist) 
		{
		currentPlaylist = playlist;
		
		} //--- fim de setCurrentPlaylist(Playlist)

	/**
	 * Falls back to UNKNOWN when no status was ever written; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
			{
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		return status;
		
		} //--- fim de readStatus(ContextWrapper)

	@Override
	public void onCreate() 
		{
		super.onCreate();
		// The broadcast helpers all use this instance, and onCreate runs before any intent is
		// handled.
		m_broadcaster = LocalBroadcastManager.getInstance(this);
		
		} //--- fim de onCreate()

	@Override
	public void onDestroy() 
		{
		// While saving, m_playlistLoader holds the PlaylistFile doing the write (see
		// savePlaylist), so it is not flagged cancelled then; a pending or running expansion is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) 
			{
			if (m_playlistLoader != null && (m_playlistLoader.isPending() || m_playlistLoader.isRunning() ))
				{
				m_playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				} 
			}
		
		if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isRunning()))
			{
			m_playlistExpander.cancel();
			} 
		super.onDestroy();
		
		} //--- fim de onDestroy()

	@Override
	protected void onHandleIntent(Intent intent) 
		{
		if (intent != null) 
			{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
				{
				// LOADING is stored first so status checks from other components see it for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String currentFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// A missing extra means a one-day limit; createLoadIntent passes 0, which disables
				// the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (currentFile != null && !"".equals(currentFile))
					{
					final Playlist playlist = loadPlaylist(currentFile, maxAge);
					
					// Cancellation wins over the result: a playlist loaded while a cancel arrived
					// is discarded and CANCELLED_LOADING is sent as an error instead of the loaded
					// broadcast.
					if (cancelled || ((m_playlistLoader != null && m_playlistLoader.isCancelled()) || (m_playlistExpander != null && m_playlistExpander.isCancelled())) )
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(currentFile, null);
						return;
						} 
					
					if (playlist != null)
						{
						broadcastLoadedPlaylist(currentFile, playlist);
						} 
					else
						{
						// The status extra then carries the reason left by loadPlaylist, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						broadcastPlaylistNotLoaded(currentFile);
						} 
					} // --- fim de if (currentFile != null && !"".equals(currentFile))
					
				else
					{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(currentFile, null);
					} //--- fim de senão...
				
				} //--- fim de if (ACTION_LOAD.equals(action))
			
			else if (ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist currentPlaylist = Audio154689_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist == null)
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					} // --- fim de if (currentPlaylist == null)
				
				// Será usado na notificação de saída
				final String playlistId = currentPlaylist.id;
				
				// The four ids name string-array resources passed to addTracks in this order:
				// files, titles, descriptions, track types; an absent extra yields 0.
				final int fromFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int fromTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int fromDesctriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int fromTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String exapndedToFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty target filename forces false; a null one does not, and savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(exapndedToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				// Checked before any builder is created, so a cancel that arrived earlier skips
				// the resource reads entirely.
				if (cancelled) 
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
					} // --- fim de if (cancelled)
					
				else if (currentPlaylist == null)
					{
					expandedPlaylist = null;
					} // --- fim de senão...
					
				else 
					{
					final Resources resources = getResources();
					if (resources != null)
						{
						// The builder keeps the original id and name, and the playback state
						// copied below, so the expanded playlist resumes with the same shuffle,
						// repeat, index and position.
						m_playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (m_playlistExpander != null)
							{
							final String[] files = resources.getStringArray(fromFilesResId);
							final String[] titles = resources.getStringArray(fromTitlesResId);
							final String[] descriptions = resources.getStringArray(fromDesctriptionsResId);
							final String[] trackTypes = resources.getStringArray(fromTrackTypesResId);

							final Playlist.PlaylistBuilder expander = m_playlistExpander;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.currentIndex = currentPlaylist.currentIndex;
							expander.repeatMode = currentPlaylist.repeatMode;
							expander.position = currentPlaylist.position;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
							} // --- fim de if (m_playlistExpander != null)
						} // --- fim de if (resources != null)
					} //--- fim de senão...
				
				// se cancelar após poder repor a lista de reprodução é descartada e o erro é difundida
				if (m_playlistExpander != null && m_playlistExpander.isCancelled())
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
					} //--- fim de if (m_playlistExpander != null && m_playlistExpander.isCancelled())
			
				if (expandedPlaylist != null)
					{
					setStatus(PlaylistStatus.EXPANDED);
					
					// The expanded playlist is passed on here. The static field is replaced
					// with it inside broadcastExpandedPlaylist, on the next line.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// informamos que terminamos de expandir a lista de reprodução
					broadcastExpandedPlaylist(expandedPlaylist);
			
					// Runs after the expanded broadcast, so receivers see EXPANDED first and later
					// a saved or error broadcast, whose status replaces EXPANDED.
					if (saveAfterExpanding)
						{
						savePlaylist(expandedPlaylist, exapndedToFilename);
						} // --- fim de if (saveAfterExpanding)
					} //--- fim de if (expandedPlaylist != null)
					
				else // indicamos que algo de errado aconteceu na expansao da lista de reprodução
					{
					// Reached when resources were unavailable or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					} //--- fim de senão...
				
				} // --- fim de if (ACTION_EXPAND.equals(action))
			
			else if (ACTION_SAVE.equals(action)) 
				{
				// Saves whatever currentPlaylist holds at this moment; a null playlist or missing
				// filename ends in ERROR_SAVING through savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
				
				} //--- fim de if (ACTION_SAVE.equals(action)) 
			
			else  if (ACTION_CANCEL.equals(action)) 
				{
				// o cancelamento é tratado em onStartCommand(Intent, int, int)
				} // --- fim de if (ACTION_CANCEL.equals(action))
			
			} // --- fim de if (intent != null)
		
		} // --- fim de onHandleIntent(Intent)

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits behind
	 * queued intents, so a cancel can reach a load or expansion already in progress. The cancel
	 * intent is still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				cancelled = true;
				
				if (m_playlistLoader != null)
					{
					m_playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
					}

				if (m_playlistExpander != null)
					{
					m_playlistExpander.cancel();
					}
				
				this.stopSelf();
				}
				
			} // --- fim de if (intent != null)
		
		return super.onStartCommand(intent, flags, startId);
		} // --- fim de onStartCommand(Intent, int, int)
	


	/**
	 * Returns null whenever no fresh playlist results, leaving the reason in status: cancelled
	 * (status unchanged), failed, stale, not found or I/O error. The loader is kept in the field
	 * so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String currentFile, long maxAge) 
		{
		Playlist playlist = null;
		m_playlistLoader = new Playlist.PlaylistFile();
		if (m_playlistLoader != null)
			{
			try 
				{
				// Taken before load so the time the load itself takes does not count toward the
				// age.
				final long currentTime = System.currentTimeMillis();
				m_playlistLoader.load(this, currentFile);
				
				if (m_playlistLoader.isCancelled())
					{
					return playlist;
					}

				if (m_playlistLoader.hasFailed())
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
					}

				// With maxAge one day (86,400,000 ms) and a file stamped 36 hours ago, age
				// 129,600,000 exceeds it and the result is STALE; a timestamp later than now gives
				// a negative age, also STALE.
				final long age = currentTime - m_playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) 
					{
					setStatus(PlaylistStatus.STALE);
					return null;
					}

				playlist = m_playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is notified here, before onHandleIntent checks for cancellation and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
					
				} // --- fim de try
				
			catch (FileNotFoundException e) 
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				
				} //--- fim de catch (FileNotFoundException e) 
				
			catch (IOException e) 
				{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				} //--- fim de catch (IOException e) 
			
			} //--- fim de if (m_playlistLoader != null)
		
		return playlist;
		
		} //--- fim de loadPlaylist(String, long)

	/**
	 * Reuses m_playlistLoader for the writing PlaylistFile. A null playlist, null or empty
	 * filename, or IOException ends with ERROR_SAVING and an error broadcast carrying the
	 * filename; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
		{
		boolean playlistSaved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			m_playlistLoader = new Playlist.PlaylistFile(playlist);
			if (m_playlistLoader == null) return;
			try 
				{
				m_playlistLoader.save(this, filename);
				playlistSaved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				} 
			catch (IOException e) 
				{
				e.printStackTrace();
				playlistSaved = false;
				} //--- fim de catch (IOException e) 
			
			} // --- fim de if (playlist != null ...)
		
		if (!playlistSaved) 
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		
		} //--- fim de savePlaylist(Playlist, String)

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value; the field
	 * copy is what the broadcasts and onDestroy use.
	 */
	private void setStatus(PlaylistStatus status) 
		{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) 
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString(STATUS, status.name());
				editor.commit();
				}

			} // --- fim de if (preferences != null)

		} // --- fim de setStatus(PlaylistStatus)
	
	/**
	 * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist gets
	 * this playlist; the broadcast itself carries only filename and id, and playlist must be
	 * non-null.
	 */
	private void broadcastLoadedPlaylist(String filename, Playlist playlist) 
		{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		m_broadcaster.sendBroadcast(intent);
		
		} //--- fim de broadcastLoadedPlaylist(String, Playlist)

	/**
	 * The status extra tells receivers why nothing was loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) 
		{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		m_broadcaster.sendBroadcast(intent);
		
		} //--- fim de broadcastPlaylistNotLoaded(String)

	/**
	 * As with the loaded broadcast, currentPlaylist is set first so receivers can fetch the
	 * expanded playlist by getCurrentPlaylist.
	 */
	private void broadcastExpandedPlaylist(final Playlist playlist) 
		{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		m_broadcaster.sendBroadcast(intent);
		
		} //--- fim de broadcastExpandedPlaylist(Playlist)

	private void broadcastPlaylistSaved(String filename) 
		{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		m_broadcaster.sendBroadcast(intent);
		
		} //--- fim de broadcastPlaylistSaved(String)

	/**
	 * Always includes the status name, which separates cancelled from failed cases; filename and
	 * playlist id are added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) 
		{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			{
			intent.putExtra(EXTRA_FILENAME, filename);
			}
		if (playlistId != null) 
			{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		
		m_broadcaster.sendBroadcast(intent);
		
		} //--- fim de broadcastError(String, String)

	} //--- fim de class Audio154689_PlaylistManager
