/*
 * A background service that loads, expands and saves playlists one request at a time. It reports
 * each outcome as a local broadcast and stores its current status in shared preferences, so other
 * components can read that status through the static helpers. LOAD reads a file through
 * Playlist.PlaylistFile, checks its age and keeps the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from loadedPlaylist and four string-array resources, and can then save it.
 * SAVE writes loadedPlaylist, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. CANCEL
 * is acted on in onStartCommand, which flags the running store or builder as cancelled and stops
 * the service.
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

public class Audio154699_PlaylistManager extends IntentService {

    
    /**
     * Every action and broadcast name adds a suffix to this prefix, which ends in a dot.
     */
    private static final String ACTION_PREFIX=
            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154699.PlaylistManager.";
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}    
	static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

	static final String EXTRA_PREFIX=
            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.";
	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";	
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";

	/**
	 * Taking off the trailing dot gives a preferences file name ending in "PlaylistManager".
	 */
	static final String PREFS_NAME=ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	static final String PREFS_STATUS="STATUS";

	static final String BROADCAST_PREFIX=ACTION_PREFIX;
	public static final String BROADCAST_ERROR=BROADCAST_PREFIX+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"broadcast.PLAYLIST_SAVED";

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * setStatus copies this value into preferences, and every broadcast that carries a status
	 * sends its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
	 * EXPAND, SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
    
    public Audio154699_PlaylistManager() {
        super("Audio154699_PlaylistManager");
    } 
    
    //Retorna um Intent para a ação de Load
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio154699_PlaylistManager.ACTION_LOAD, null, context, 
				Audio154699_PlaylistManager.class);
		intent.putExtra(Audio154699_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when maxAge is above 0.
		intent.putExtra(Audio154699_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    //Método para carregar uma playlist através do nome do arquivo
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only on the FRESH path and null otherwise; a cancelled load sets no
        // status here, so onHandleIntent can record CANCELLED_LOADING.
        Playlist result = null;
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {                
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    // A cancel is recorded by the caller.
                    if (this.playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // With maxAge 86,400,000 and a file saved 90,000,000 ms ago, age exceeds maxAge,
                // so the status becomes STALE and null is returned; a timestamp in the future
                // gives a negative age and is also stale.
                long age = now - this.playlistStore.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else{
                	result = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the loaded playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return result;
    }
    
  //Método para ler o estado da playlist
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
    	// Reads the value setStatus last committed and falls back to UNKNOWN when none has been
    	// stored yet.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null){
    		if(prefs.contains(PREFS_STATUS))
    			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
    					PlaylistStatus.UNKNOWN.name()));    			
    	}
    	return result;
    }
    
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use, without running LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist){
    	Audio154699_PlaylistManager.loadedPlaylist = playlist;
    }
    
    //Toda vez que o serviço for destruído, se ele não estiver salvando, cancela a tarefa atual 
    @Override
    public void onDestroy(){
        // A load is marked cancelled only when it is running or pending and no save is under way;
        // an active builder is cancelled as well.
        if (status!=PlaylistStatus.SAVING && playlistStore!=null && 
                (playlistStore.isRunning() || playlistStore.isPending()))                
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander!=null && (expander.isRunning() || expander.isPending())){
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	// IntentService calls this on its worker thread, one intent at a time, in arrival order.
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always sends 0
				// instead.
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast.
				if (filename != null && !"".equals(filename)){
					Playlist result = loadPlaylist(filename, maxAge);	
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back; a cancelled builder left over from an earlier expand
					// also counts.
					if(cancelled || (playlistStore!=null && playlistStore.isCancelled()) || 
							(expander!=null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if (result!=null){			
						if (result != null){
			                final Intent loaded = new Intent();
			                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			                loaded.addCategory(Intent.CATEGORY_DEFAULT);
			                // The playlist is stored before the broadcast, so receivers that call
			                // getLoadedPlaylist already see it.
			                loadedPlaylist = result;
			                loaded.putExtra(EXTRA_FILENAME, filename);
			                loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
			                broadcastManager.sendBroadcast(loaded);
			            }
					}else{
						// The status name, such as STALE or NOT_FOUND, tells receivers why nothing
						// was loaded.
						final Intent notLoaded = new Intent();
		                notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		                notLoaded.putExtra(EXTRA_STATUS, status.name());
		                notLoaded.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(notLoaded);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the rest of this branch works with one
				// consistent playlist.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = playlist.id;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this
				// check, but savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
				Playlist expanded = null;

				// The cancelled flag is set by onStartCommand on the main thread.
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}else if (playlist!=null){
					final Resources resources = getResources();
					if (resources != null){
						// The builder is kept in a field so that onStartCommand or onDestroy can
						// cancel it while addTracks runs.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null){		
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							// The metadata is copied from the loaded playlist, while the tracks
							// come only from the four resource arrays.
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expanded = 
									expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
																		build(); 
						}
					}
				}
				// A cancel that arrives during the build is reported as CANCELLED_EXPANDING, even
				// if build returned a playlist.
				if (expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}else if (expanded != null){
					setStatus(PlaylistStatus.EXPANDED);					
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null){
		                final Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces loadedPlaylist before the broadcast, so a
		                // later SAVE writes the expanded version.
		                loadedPlaylist = expanded;
		                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		                broadcastManager.sendBroadcast(broadcast);
		            }
					
					// The save runs after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (save){
						savePlaylist(expanded, filename);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}else if (ACTION_SAVE.equals(action)){
				// Setting SAVING here keeps onDestroy from cancelling the store during the save.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, savePlaylist gets null and reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)){
				//Tratado em onStartCommand
			}
		}
	}
    
    @Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so every broadcast can use this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a CANCEL can reach the task
		// onHandleIntent is running; the intent is still queued by super, and onHandleIntent
		// ignores it.
		if (intent != null){
			final String action = intent.getAction();
			//Cancela o carregamento ou a expansão em andamento
			if (ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				if (playlistStore!=null)
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Returns after the SAVED broadcast; a null playlist, null or empty filename, or IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
	    	// The field now holds this save's store, so onDestroy and onStartCommand act on it
	    	// rather than on the earlier loader.
	    	playlistStore = new Playlist.PlaylistFile(playlist);	    	
	        if (playlistStore==null)
	        	return;
	        try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(saved);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
	/**
	 * Updates the field and commits to preferences synchronously, so readStatus in any component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status1) {
		this.status = status1;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null){
    			editor.putString(PREFS_STATUS, status1.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The status comes from the field, so callers set it first; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status rather than a running instance, so they work without
	 * the service; a status saved before the service was killed stays in place until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || 
				readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus readStatus = readStatus(contextWrapper);		
		return (readStatus == PlaylistStatus.SAVING ||
        		readStatus == PlaylistStatus.EXPANDING);
	}
}
