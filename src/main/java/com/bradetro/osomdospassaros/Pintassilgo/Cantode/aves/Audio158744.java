/*
 * Runs a screen that lists an audio playlist, shows playback controls and mirrors the state of a
 * bound AudioService. The playlist is either built directly from resource arrays or, when its
 * tracks are expandable, loaded or expanded by the playlist manager service, whose result
 * broadcasts reach PlaylistManagerReceiver. From there the playlist is pushed into the service
 * through syncServicePlaylist or setPlaylist. Playback commands go out as service intents, and
 * AudioServiceReceiver turns the service's state, position and title broadcasts into seek bar,
 * timer, title and play/pause updates, but only while the service holds a playlist matching this
 * one. Shuffle and repeat modes are kept in shared preferences and copied into both the local and
 * the service playlist. Receivers and the service binding are set up in onStart and torn down in
 * onStop.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and context-menu listener, so the control buttons and the
 * PlaylistAdapter rows all route back into onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected in this class.
 */
public class Audio158744 extends AndromoActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

   /**
    * Handles local broadcasts from the audio service. It is registered in onStart and unregistered
    * in onStop, so these UI updates only arrive while the activity is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context,Intent intent) 
      {
         String action=intent.getAction();
         // The playlist check runs before the action is read, so errors and title changes that
         // belong to another screen's playlist are dropped as well.
         if (!isPlayingPlaylist()) 
         {
            // Only update this activity while the service is playing this playlist.
            return;
         }
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) 
         {
            String statestr=intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
            intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",0);
            // valueOf throws for a state name that is not a PlaybackState constant, and for a
            // missing extra, so the service must always send a valid name.
            AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(statestr);
            switch (state) 
            {
               // While a track is being prepared, the pause button is shown and the position is
               // reset to 0:00 ahead of the first POSITION_CHANGED broadcast.
               case Preparing:
               {
                  if (audioService!=null) 
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  Audio158744.this.stopBlinking();
                  if (seekBar!=null) 
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped:
               {
                  // onStop clears the seekBar field, so it may have to be looked up again here
                  // before it can be reset.
                  if (seekBar==null) 
                  {
                     seekBar=(SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar!=null) 
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  Audio158744.this.stopBlinking();
                  // statusText holds the last text given to setTrackTitle. The title is blanked
                  // only when it is not already the no-track text, so a screen that shows no track
                  // keeps that message.
                  if (statusText!=null && !statusText.equals(getString(R.string.no_track))) 
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               case Playing:
               {
                  // refreshPlaybackUi reloads the maximum, position, both times and the title from
                  // the service, and starts progressUpdater, which then ticks once a second while
                  // playing.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  Audio158744.this.stopBlinking();
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  // The elapsed time blinks while paused; every other state calls stopBlinking,
                  // which leaves the time visible.
                  if (blinker!=null) 
                  {
                     blinker.start();
                  }
                  break;
               }
               default:
               {
                  break;
               }
            }
            // Rows are rebound after each state change so the list reflects the new playback
            // state. recyclerView is set in onCreate and is used here without a null check.
            RecyclerView.Adapter adapter=recyclerView.getAdapter();
            if (adapter!=null) 
            {
               adapter.notifyDataSetChanged();
            }
         }
         else 
         {
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) 
            {
               if (seekBar!=null) 
               {
                  // The position extra uses the same units as the seek bar maximum, which
                  // refreshPlaybackUi takes from getDuration, and TimeFormatter turns it into text
                  // in the same form as the 0:00 used for a reset.
                  int now=intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION",0);
                  seekBar.setProgress(now);
                  setCurrentTimeText(TimeFormatter.format(now));
               }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
               String text=intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
               // A missing or empty title shows the no-track text. A real title is blanked while
               // the service is stopped, unless the screen already shows the no-track text.
               if (text==null || text.length()==0) 
               {
                  text=Audio158744.this.getString(R.string.no_track);
               } 
               else if (audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped) 
               {
                  if (statusText!=null && !statusText.equals(getString(R.string.no_track))) 
                  {
                     // We're stopped, so ignore the title.
                     text="";
                  }
               }
               setTrackTitle(text);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) 
            {
            } 
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) 
            {
               // An error message replaces the track title; an error broadcast without a message
               // leaves the title as it is.
               String message=intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
               if (message!=null) 
               {
                  setTrackTitle(message);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context,Intent intent) 
      {
      }
   }

   /**
    * Off the main thread, reconciles the cache service's record for each playlist item with the
    * files on disk and with what the audio service is playing. The activity field must be set
    * before execute, since doInBackground dereferences it without a check.
    */
   final class CacheUpdateTask extends AsyncTask 
   {
      Audio158744 activity;

      @Override
      protected final Object doInBackground(Object[] params) 
      {
         // Set whenever a cache record is changed, so onPostExecute redraws the list only when
         // something actually differs.
         boolean modified=false;
         if (activity.playlist!=null && activity.audioCacheService!=null) 
         {
            // With caching disabled, every exists test below is false, so each record marked
            // downloaded is reset to not downloaded.
            boolean allowing=CacheSettings.isCacheEnabled();
            boolean queued=CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService!=null) 
            {
               // activityItem is the service's current item only when both playlists match;
               // otherwise it is AudioItem.empty(), and the currentTrack test compares each item
               // against that value.
               boolean activityMatches=activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem activityItem=activityMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
               final int count=activity.playlist.size();
               // isCancelled is rechecked before each item, so cancel(true) from onStop ends the
               // scan between items.
               for (int k=0; k<count && !isCancelled(); k++) 
               {
                  final AudioItem item=activity.playlist.getItem(k);
                  if (item!=null) 
                  {
                     String uri=item.uri;
                     boolean currentTrack=item.isSameAs(activityItem);
                     if (activity.audioCacheService.hasItem(uri)) 
                     {
                        CacheItem citem=activity.audioCacheService.getItem(uri);
                        if (citem.downloaded) 
                        {  
                           // A downloaded record survives only if caching is allowed and its
                           // non-empty file name resolves, through getFilePath, to a file that
                           // exists.
                           boolean exists=allowing && activity.audioCacheService!=null && citem.fileName!=null && citem.fileName.length()>0 && new File(activity.audioCacheService.getFilePath(citem.fileName)).exists();
                           if (!exists) 
                           {
                              // The file existed, but no longer does.
                              activity.audioCacheService.setDownloaded(uri,false);
                              modified=true;
                           }
                        }
                        else 
                        {
                           CacheItem.CacheState state=citem.state;
                           // A record in the DOWNLOADED state whose downloaded flag is false is
                           // settled either way: the flag is set when the file is present,
                           // otherwise the state falls back to NONE.
                           if (state==CacheItem.CacheState.DOWNLOADED) 
                           {
                              boolean exists=allowing && activity.audioCacheService!=null && citem.fileName!=null && citem.fileName.length()>0 && new File(activity.audioCacheService.getFilePath(citem.fileName)).exists();
                              if (exists) 
                              {
                                 activity.audioCacheService.setDownloaded(uri,true);
                              }
                              else 
                              {
                                 activity.audioCacheService.setItemStatus(uri,CacheItem.CacheState.NONE);
                              }
                              modified=true;
                           }
                        }
                        CacheItem.CacheState state=citem.state;
                        // Queued items are started only when auto-download is on, and never for
                        // live streams or items that are not downloadable.
                        if (queued && state==CacheItem.CacheState.QUEUED) 
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream()) 
                           {
                              activity.audioCacheService.startDownload(item.uri);
                           }
                        }
                        else 
                        {
                           // Only PLAYING and STREAMING records are checked against the current
                           // track; a PAUSED record is left alone even after the track changed.
                           if (state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) 
                           {
                              if (!activityMatches || !currentTrack) 
                              {
                                 // The item is no longer the one being played.
                                 activity.audioCacheService.setItemStatus(uri,CacheItem.CacheState.STOPPED);
                                 modified=true;
                              }
                           }
                        }
                     }
                     // For the current track the cache state follows the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused, and no change when stopped.
                     // This runs whether or not the cache already had a record for the uri.
                     if (activityMatches && currentTrack) 
                     {
                        CacheItem.CacheState newState=null;
                        if (activity.audioService.isPlaying()) 
                        {
                           newState=activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused()) 
                        {
                           newState=CacheItem.CacheState.PAUSED;
                        }
                        if (newState!=null) 
                        {
                           activity.audioCacheService.setItemStatus(uri,newState);
                           modified=true;
                        }
                     }
                  }
               }
            }
            else 
            {
               // Service is not running, so there is no currently playing item.
               final int count=activity.playlist.size();
               // Without the audio service only the file checks run; nothing is reset to STOPPED,
               // because there is no current item to compare with.
               for (int k=0; k<count && !isCancelled(); k++) 
               {
                  final AudioItem item=activity.playlist.getItem(k);
                  if (item!=null) 
                  {
                     String uri=item.uri;
                     if (activity.audioCacheService.hasItem(uri)) 
                     {
                        CacheItem citem=activity.audioCacheService.getItem(uri);
                        if (citem.downloaded) 
                        {
                           boolean exists=allowing && activity.audioCacheService!=null && citem.fileName!=null && citem.fileName.length()>0 && new File(activity.audioCacheService.getFilePath(citem.fileName)).exists();
                           if (!exists) 
                           {
                              activity.audioCacheService.setDownloaded(uri,false);
                              modified=true;
                           }
                        }
                        else if (citem.state==CacheItem.CacheState.DOWNLOADED) 
                        {
                           boolean exists=allowing && activity.audioCacheService!=null && citem.fileName!=null && citem.fileName.length()>0 && new File(activity.audioCacheService.getFilePath(citem.fileName)).exists();
                           if (exists) 
                           {
                              activity.audioCacheService.setDownloaded(uri,true);
                           }
                           else 
                           {
                              activity.audioCacheService.setItemStatus(uri,CacheItem.CacheState.NONE);
                           }
                           modified=true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist!=null) 
         {
            AudioCacheService cacheService=activity.audioCacheService;
         }
         // Boxed because the raw AsyncTask hands its result to onPostExecute as an Object.
         return new Boolean(modified);
      }	

      @Override
      protected final void onPostExecute(Object result) 
      {
         // A cancelled task or a missing list skips the redraw; the list is read from the
         // activity, not from this task.
         Boolean modified=(Boolean)result;
         if (!isCancelled() && modified && activity.recyclerView!=null) 
         {
            RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
            if (adapter!=null) 
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() 
      {
      }
   }

   /**
    * Kept so onStop can cancel a cache scan that is still running.
    */
   private CacheUpdateTask cacheUpdateTask;

   /**
    * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
    */
   private static final int TRACK_INFO_DIALOG_ID=2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID=3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE=50;

   /**
    * Request codes 1, 2 and 3 mean ringtone, notification and alarm sound, the same numbers as the
    * context menu groups. The code and row are stored first, so the rationale dialog and
    * onRequestPermissionsResult can finish the request after the asynchronous permission prompt.
    */
   private void setAsSoundWithPermission(int requestCode,int itemId) 
   {
      pendingRequestCode=requestCode;
      pendingItemId=itemId;
      // The WRITE_EXTERNAL_STORAGE permission is needed in order to set the file as a ringtone
      // or other sound. Request it if necessary.
      final String WRITE_STORAGE=Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck=ContextCompat.checkSelfPermission(this,WRITE_STORAGE);
      if (permissionCheck!=PackageManager.PERMISSION_GRANTED) 
      {
         // When the system asks for a rationale, the request waits for the user's OK; Cancel, any
         // other button or dismissing the dialog clears the pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,WRITE_STORAGE)) 
         {
            String message=getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() 
            {
               @Override
               public final void onClick(DialogInterface dialog,int which) 
               {
                  switch (which) 
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Uses the stored code rather than the parameter, so the result callback
                        // maps it back to the same sound type.
                        ActivityCompat.requestPermissions(Audio158744.this,new String[]{WRITE_STORAGE},pendingRequestCode);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRequestCode=-1;
                        pendingItemId=-1;
                        break;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() 
            {
               @Override
               public final void onCancel(DialogInterface dialog) 
               {
                  pendingRequestCode=-1;
                  pendingItemId=-1;
               }
            };
            showConfirmDialog(message,listener,cancelListener);
         }
         else 
         {
            // With no rationale needed the permission is requested at once, and the pending fields
            // stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,new String[]{WRITE_STORAGE},requestCode);
         }
      } 
      else 
      {
         // We already had the permission. Set it now.
         switch (requestCode) 
         {
            case 1:
            {
               setAsSound(itemId,RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2:
            {
               setAsSound(itemId,RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3:
            {
               setAsSound(itemId,RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
            {
               break;
            }
         }
         pendingRequestCode=-1;
         pendingItemId=-1;
      }
   }

   /**
    * Used when the app may not change system settings. OK opens the system manage-write-settings
    * screen for this package, and onActivityResult rechecks the grant and resumes through
    * setAsSoundWithPermission with the stored code and row.
    */
   private void requestWriteSettingsAndSet(int requestCode,int itemId) 
   {
      pendingRequestCode=requestCode;
      pendingItemId=itemId;
      String message=getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() 
      {
         @Override
         public final void onClick(DialogInterface dialog,int which) 
         {
            switch (which) 
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                  startActivityForResult(intent,WRITE_SETTINGS_REQUEST_CODE);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingRequestCode=-1;
                  pendingItemId=-1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() 
      {
         @Override
         public final void onCancel(DialogInterface dialog) 
         {
            pendingRequestCode=-1;
            pendingItemId=-1;
         }
      };
      showConfirmDialog(message,listener,cancelListener);
   }

   /**
    * -1 means no pending sound request; both fields are set together and cleared together.
    */
   private int pendingRequestCode=-1;
   private int pendingItemId=-1;

   /**
    * Filled only by cacheConnection; while it is null, the cache actions fall back to starting
    * AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private AudioCacheApi pendingLoader;

   /**
    * On connect the cache service is switched to the shared cache file first, and this screen's
    * own cache file is then merged into it.
    */
   private ServiceConnection cacheConnection=new ServiceConnection() 
   {
      @Override
      public final void onServiceConnected(ComponentName name,IBinder service) 
      {
         // The binder is a ServiceBinder whose serviceRef gives the service instance directly,
         // which works only for a service running in this process.
         ServiceBinder binder=(ServiceBinder)service;
         audioCacheService=(AudioCacheService)binder.serviceRef.get();
         cacheBound=true;
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.mergeCache("Audio158744_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) 
      {
         // Clears the bound flag and any pending loader; audioCacheService keeps its last
         // reference.
         cacheBound=false;
         pendingLoader=null;
      }
   };

   private static boolean enabled=true;
   /**
    * Shared by all instances of this screen and consulted by isParentReachable.
    */
   private static AndromoActivity.ActivityState parentHelper=new AndromoActivity.ActivityState();

   /**
    * Handles the playlist manager's results: a loaded or expanded playlist replaces this one and
    * goes to the service, a missing saved playlist starts an expansion, and an expansion error
    * stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context,Intent intent) 
      {
         String action=intent.getAction();
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
         {
            // Checked before the playlist is replaced: the service counts as holding this playlist
            // when it has none, or when its playlist matches the old one.
            boolean serviceHasPlaylist=false;
            if (audioService!=null) 
            {
               Playlist servicePlaylist=audioService.getPlaylist();
               if (servicePlaylist==null || servicePlaylist.matches(playlist)) 
               {
                  serviceHasPlaylist=true;
               }
            }
            // Shuffle and repeat come from preferences, so the user's stored choices override
            // whatever the loaded playlist carried.
            Playlist.RepeatMode repeatMode=getRepeatMode();
            Playlist.ShuffleMode shuffleMode=getShuffleMode();
            Playlist loaded=Audio158744_PlaylistManager.getCurrentPlaylist();
            if (loaded!=null) 
            {
               // syncServicePlaylist may move the loaded playlist to the service's current track
               // and hand it over; the adapter then shows it, and savePlaylist writes it back
               // through the manager.
               playlist=loaded;
               playlist.repeatMode=repeatMode;
               playlist.shuffleMode=shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               // Hands the new playlist to the service when it had none or held the previous
               // version, with the start position reset to 0.
               if (serviceHasPlaylist) 
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition=0;
               }
               // Redraws the controls for the new playlist and resumes the pause blink if the
               // service is paused on it.
               refreshPlaybackUi();
               if (audioService!=null && isPlayingPlaylist()) 
               {
                  if (audioService.getState()==AudioService.PlaybackState.Paused) 
                  {
                     if (blinker!=null) 
                     {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
         {
            // Expand it if we should.
            expandPlaylist();
         }
         else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
         {
            // Follows the same path as PLAYLIST_LOADED but does not save here, since
            // expandPlaylist asks the manager to save after expanding. The refresh spinner is
            // stopped even when no playlist came back.
            boolean serviceHasPlaylist=false;
            if (audioService!=null) 
            {
               Playlist servicePlaylist=audioService.getPlaylist();
               if (servicePlaylist==null || servicePlaylist.matches(playlist)) 
               {
                  serviceHasPlaylist=true;
               }
            }
            Playlist.RepeatMode repeatMode=getRepeatMode();
            Playlist.ShuffleMode shuffleMode=getShuffleMode();
            Playlist loaded=Audio158744_PlaylistManager.getCurrentPlaylist();
            if (loaded!=null) 
            {
               playlist=loaded;
               playlist.repeatMode=repeatMode;
               playlist.shuffleMode=shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (serviceHasPlaylist) 
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition=0;
               }
            }
            stopRefreshSpinner();
         }
         else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
         {
         }
         else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.ERROR".equals(action)) 
         {
            String s=intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
            if (s!=null) 
            {
               // valueOf throws for an unknown status name; of the statuses handled, only
               // ERROR_EXPANDING changes the UI.
               PlaylistStatus status=PlaylistStatus.valueOf(s);
               switch (status) 
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }
                  case ERROR_EXPANDING:
                  {
                     stopRefreshSpinner();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Registered in onStart for the result broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context,Intent intent) 
      {
         String action=intent.getAction();
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) 
         {
         }
         else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) 
         {
         }
      }
   }

   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * serviceBound follows the playerConnection callbacks, while serviceBindRequested keeps onStart
    * and playTrack from binding again while a bind is pending; onStop clears both after unbinding.
    */
   private AudioService audioService;
   private boolean serviceBound=false;
   private boolean serviceBindRequested=false;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * These flags gate both the context menu entries and their handlers; all start enabled.
    */
   private boolean ringtoneMenuEnabled=true;
   private boolean notificationMenuEnabled=true;
   private boolean alarmMenuEnabled=true;
   private boolean shareMenuEnabled=true;

   /**
    * When true the share action is always shown in the toolbar with its icon; otherwise it is
    * removed from the options menu.
    */
   private boolean shareIconEnabled=true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The playlist this screen shows. It may become the very instance the service holds when
    * onServiceConnected finds the two equivalent.
    */
   private Playlist playlist;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType=PlayerType.STREAM;

   /**
    * Named preferences file that holds the shuffle and repeat modes; the list position and track
    * go to getPreferences instead.
    */
   final static String PREFS_NAME="com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity";

   private static final String KEY_REPEAT_MODE="REPEAT_MODE";
   /**
    * Stores the shuffle mode as its enum name.
    */
   private static final String KEY_SHUFFLE_MODE="PLAYLIST_MODE";
   /**
    * Both colours are replaced by applyThemeColor, which onCreate calls; inactiveTint is the tint
    * used for shuffle and repeat when they are off.
    */
   private int themeColor=-536870913;
   private int inactiveTint=-536870913;
   /**
    * Set from the toolbar swatch in onToolbarSwatchReady.
    */
   private int controlsBackgroundColor;
   /**
    * -1 means not yet set; onCreate fills it from the accent colour, and sharing passes it to
    * ThemeColors.getLabel.
    */
   int defaultColor=-1;

   /**
    * Each run toggles the elapsed-time view; blinkVisible holds what the next run will set, so two
    * runs bring the view back to where it was.
    */
   private boolean blinkVisible=false;
   private Blinker blinker=new Blinker(new Runnable() 
   {
      @Override
      public final void run() 
      {
         if (currentTimeView!=null) 
         {
            if (blinkVisible) 
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else 
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible=!blinkVisible;
         }
      }
   });

   /**
    * Last text given to setTrackTitle. It is saved across recreation and compared with the
    * no-track text to decide whether a new title may replace what is shown.
    */
   private String statusText;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it may
    * touch dialogs and views.
    */
   private final Handler handler=new Handler();

   /**
    * Display rotation read in onCreate.
    */
   private int lastRotation=-1;

   /**
    * On connect the UI is refreshed from the service, this playlist is reconciled with the
    * service's, and any pending auto-play starts.
    */
   private ServiceConnection playerConnection=new ServiceConnection() 
   {
      @Override
      public final void onServiceConnected(ComponentName className,IBinder service) 
      {
         ServiceBinder binder=(ServiceBinder)service;
         audioService=(AudioService)binder.serviceRef.get();
         serviceBound=true;

         refreshPlaybackUi();
         if (audioService!=null && isPlayingPlaylist()) 
         {
            if (audioService.getState()==AudioService.PlaybackState.Paused) 
            {
               if (blinker!=null) 
               {
                  blinker.start();
               }
            }
         }

         if (playlist!=null && audioService!=null) 
         {
            Playlist servicePlaylist=audioService.getPlaylist();
            // Auto-start is switched off together with the hand-over; playback then starts only
            // through the play requests below or the controls.
            if (servicePlaylist==null || servicePlaylist.size()==0) 
            {
               // Add our playlist to an empty one in the service.
               audioService.setPlaylist(playlist);
               audioService.startPosition=0;
               audioService.setAutoStart(false);
            }
            else 
            {
               boolean equivalent=playlist.matches(servicePlaylist);	// If true, they may share the same track instances.
               if (equivalent) 
               {
                  // Adopting the service's instance keeps the list, the adapter and the service on
                  // one shared object, so index and order changes made by the service show up
                  // here.
                  playlist=servicePlaylist;
                  audioService.startPosition=0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter!=null) 
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
               else 
               {
                  // It's a different playlist -- leave it alone.
               }
            }
            boolean samePlaylist=playlist.matches(audioService.getPlaylist());
            // idle means nothing plays, or another playlist is paused. A playing service or a
            // pause on this playlist is left alone, so auto-play never interrupts it.
            boolean idle=audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            // An AutoPlayTrack from the launching intent wins over the default start at track 0.
            // Both requests are consumed even when the service was busy, so each fires at most
            // once.
            if (autoPlayTrack>=0) 
            {
               if (idle) 
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack=-1;
               startPlaybackOnLoad=false;
            }
            else if (startPlaybackOnLoad) 
            {
               if (idle) 
               {
                  playTrack(0);
               }
               startPlaybackOnLoad=false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) 
      {
         serviceBound=false;
      }
   };

   /**
    * Builds share text: the title, then any non-empty artist, album and year in parentheses
    * separated by commas, plus the uri for remote items; with no title, the uri alone. For example
    * title Song, artist A and album B give Song (A, B).
    */
   private String formatNowPlaying(AudioItem item) 
   {
      String nowPlaying="";
      if (item!=null) 
      {
         String songName=item.title;
         if (songName!=null && songName.length()>0) 
         {
            String artist=item.artist;
            String album=item.album;
            String year=item.year;
            boolean appendArtist=(artist!=null && artist.length()>0);
            boolean appendAlbum=(album!=null && album.length()>0);
            boolean appendYear=(year!=null && year.length()>0);
            String songInfo=songName;
            if (appendArtist || appendAlbum || appendYear) 
            {
               songInfo+=" (";
               if (appendArtist) 
               {
                  songInfo+=artist;
                  if (appendAlbum) 
                  {
                     songInfo+=", "+album;
                  }
                  if (appendYear) 
                  {
                     songInfo+=", "+year;
                  }
               }
               else if (appendAlbum) 
               {
                  songInfo+=album;
                  if (appendYear) 
                  {
                     songInfo+=", "+year;
                  }
               }
               else if (appendYear) 
               {
                  songInfo+=year;
               }
               songInfo+=")";
            }
            nowPlaying=songInfo;
            if (item.isRemote()) 
            {
               // A stream. Add its location, too.
               if (nowPlaying.length()>0) 
               {
                  nowPlaying+=" ";
               }
               nowPlaying+=item.uri;
            }
         } 
         else 
         {
            String uri=item.uri;
            if (uri!=null && uri.length()>0) 
            {
               nowPlaying=item.uri;
            }
         }
      }
      // A null item, or one with neither title nor uri, still yields the listening_to text with an
      // empty argument.
      return getString(R.string.listening_to,nowPlaying);
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
    * the maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) 
   {
      Intent intent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.action.LOAD",null,this,Audio158744_PlaylistManager.class);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME","Audio158744_playlist.json");
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
      startService(intent);
   }

   /**
    * Content of the track info dialog. It is filled before showDialog and written to the saved
    * state, so the dialog can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last stream whose metadata lookup came back empty. It is written from the metadata
    * callback, hence volatile, and is used to skip repeating a lookup for the same stream.
    */
   volatile String lastBadHtml;

   /**
    * Called from the stream metadata callback, so all dialog work is posted to the main-thread
    * handler. An empty result shows only the item title; otherwise the song title goes below it
    * after a blank line, and the server status lines fill the extra section.
    */
   private void showTrackInfo(final AudioItem item,final DownloadResult result) 
   {
      trackInfoTask=null;
      trackInfoItem=null;
      if (handler!=null) 
      {
         handler.post(new Runnable() 
         {
            @Override
            public final void run() 
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               if (result==null || result==DownloadResult.empty()) 
               {
                  trackInfoTitle=item.title;
                  trackInfoShoutcast="";
               } 
               else 
               {
                  String newline=System.getProperty("line.separator");
                  String composite="";
                  if (result.getSongTitle().length()>0) 
                  {
                     composite=item.title+newline+newline+result.getSongTitle();
                  }
                  else
                  {
                     composite=item.title;
                  }
                  trackInfoTitle=composite;
                  // A nonzero status reads as online; the next lines show current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  String status=getString(result.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  status+=newline+getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners);
                  status+=newline+getString(R.string.metadata_peak_listeners,result.peakListeners);
                  status+=newline+getString(R.string.metadata_max_listeners,result.maxListeners);
                  status+=newline+getString(R.string.metadata_bitrate,result.bitrate);
                  trackInfoShoutcast=status;
               }
               // Streams carry no artist, album or year here, so onPrepareDialog hides those
               // sections.
               trackInfoArtist="";
               trackInfoAlbum="";
               trackInfoYear="";
               trackInfoDescription=item.description;
               trackInfoScrollY=0;
               // Must be true before showDialog, because onPrepareDialog fills the view only when
               // it is set.
               showingTrackInfo=true;
               showDialog(TRACK_INFO_DIALOG_ID);
               isDifferentFromLastBad(item.uri);
            }
         });
      }
   }

   /**
    * True for a non-null uri that differs from the last failed one; a null uri never counts as
    * different.
    */
   private boolean isDifferentFromLastBad(String uri) 
   {
      return uri!=null && !uri.equals(lastBadHtml);
   }

   /**
    * Updates the seek bar and elapsed time once, then reposts itself one second later for as long
    * as the service is playing; pausing or stopping ends the chain at the next tick.
    */
   private Runnable progressUpdater=new Runnable() 
   {
      @Override
      public final void run() 
      {
         if (audioService!=null) 
         {
            if (seekBar!=null) 
            {
               int currentPosition=audioService.getPosition();
               if (currentPosition!=-1) 
               {
                  seekBar.setProgress(currentPosition);
                  String s=TimeFormatter.format(currentPosition);
                  setCurrentTimeText(s);
               }
               else 
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) 
               {
                  seekBar.postDelayed(Audio158744.this.progressUpdater,1000L);
               }
            }
         }
      }
   };

   /**
    * Preferences win: a missing key reads as SEQUENTIAL, so the playlist and service fallbacks are
    * reached only when getPrefs returns null. A stored name that is not a ShuffleMode constant
    * makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode() 
   {
      SharedPreferences prefs=getPrefs();
      Playlist.ShuffleMode mode=null;
      if (prefs!=null) 
      {
         String s=prefs.getString(KEY_SHUFFLE_MODE,Playlist.ShuffleMode.SEQUENTIAL.name());
         mode=Playlist.ShuffleMode.valueOf(s);
      }
      if (mode==null) 
      {
         if (playlist!=null) 
         {
            mode=playlist.shuffleMode;
         }
         else if (audioService!=null) 
         {
            mode=audioService.getShuffleMode();
         }
         else 
         {
            mode=Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Same lookup as getShuffleMode, with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode() 
   {
      SharedPreferences prefs=getPrefs();
      Playlist.RepeatMode mode=null;
      if (prefs!=null) 
      {
         String s=prefs.getString(KEY_REPEAT_MODE,Playlist.RepeatMode.OFF.name());
         mode=Playlist.RepeatMode.valueOf(s);
      }
      if (mode==null) 
      {
         if (playlist!=null) 
         {
            mode=playlist.repeatMode;
         }
         else if (audioService!=null) 
         {
            mode=audioService.getRepeatMode();
         }
         else 
         {
            mode=Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    * player state and current index. refreshPlaylistAdapter reads listIndex back to restore the
    * scroll.
    */
   private void savePlaylistState() 
   {
      if (layoutManager!=null) 
      {
         int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex==RecyclerView.NO_POSITION) 
         {
            listIndex=0;
         }
         // getPreferences is private to this activity and separate from the PREFS_NAME file;
         // commit writes it synchronously.
         SharedPreferences prefs=getPreferences(MODE_PRIVATE);
         if (prefs!=null) 
         {
            SharedPreferences.Editor prefsedit=prefs.edit();
            if (prefsedit!=null) 
            {
               prefsedit.putInt("listIndex",listIndex);
               if (playlist!=null) 
               {
                  prefsedit.putString("playerState",playlist.playerState.name());
                  prefsedit.putInt("currentTrack",playlist.getCurrentIndex());
               }
               prefsedit.commit();
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() 
   {
      return getString(R.string.Audio158744_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() 
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() 
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() 
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() 
   {
      return false;
   }

   @Override
   protected boolean isParentReachable() 
   {
      // Delegates to the shared ActivityState helper with the material argument.
      return parentHelper.isReachable(this,"material");
   }

   /**
    * True only when both the service and this playlist exist and the service's playlist matches
    * this one; it tells which playlist the service holds, not whether audio is playing.
    */
   private boolean isPlayingPlaylist() 
   {
      boolean playing=false;
      if (audioService!=null) 
      {
         if (playlist!=null) 
         {
            Playlist servicePlaylist=audioService.getPlaylist();
            playing=playlist.matches(servicePlaylist);
         }
      }
      return playing;
   }

   @Override
   protected boolean isToolbarEnabled() 
   {
      return true;
   }

   /**
    * From API 23 an app needs the user's grant to change system settings; older versions return
    * true here.
    */
   private boolean canWriteSettings() 
   {
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) 
      {
         return Settings.System.canWrite(this);
      }
      else 
      {
         return true;
      }
   }

   /**
    * A device whose phone type is NONE cannot take a ringtone; a missing TelephonyManager is
    * treated as having telephony.
    */
   private boolean hasTelephony() 
   {
      TelephonyManager tm=(TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      return tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
   }

   private MenuItem refreshMenuItem;

   /**
    * Remembers a spinner start requested before the refresh menu item existed.
    */
   private boolean refreshSpinning;

   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item at all.
    */
   private boolean needRefreshAction;

   /**
    * Expanding the refresh item's action view shows the spinner; once applied, the pending flag is
    * cleared.
    */
   private void startRefreshSpinner() 
   {
      if (refreshMenuItem!=null) 
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning=false;
      } 
      else 
      {
         // Remember to start it once the menu item is available.
         refreshSpinning=true;
      }
   }

   private void stopRefreshSpinner() 
   {
      if (refreshMenuItem!=null) 
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning=false;
   }

   /**
    * Rebuilds every playback control from the service's current state rather than from broadcasts,
    * so it runs on connect, on start, on state changes and after a track starts. The seek bar is
    * looked up afresh because onStop clears the field.
    */
   private void refreshPlaybackUi() 
   {
      seekBar=(SeekBar)findViewById(R.id.seekbar);
      if (seekBar!=null) 
      {
         if (audioService!=null && isPlayingPlaylist()) 
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) 
            {
               // We have both a track and a media player.
               seekBar.setMax(audioService.getDuration());
               // The service's title replaces the shown one only when nothing or the no-track text
               // is shown, so an error message set by a broadcast is kept.
               if (trackTitleView==null || statusText==null || statusText.equals(Audio158744.this.getString(R.string.no_track))) 
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPosition=audioService.getPosition();
               // -1 from getPosition or getDuration means unknown and is shown as 0:00.
               if (currentPosition!=-1) 
               {
                  seekBar.setProgress(currentPosition);
                  String s=TimeFormatter.format(currentPosition);
                  setCurrentTimeText(s);
               }
               else 
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration=audioService.getDuration();
               if (duration!=-1) 
               {
                  String s=TimeFormatter.format(duration);
                  setTotalTimeText(s);
               }
               else
               {
                  setTotalTimeText("0:00");
               }
               // Starts progressUpdater's one-second chain while the service plays.
               if (audioService.isPlaying()) 
               {
                  seekBar.postDelayed(progressUpdater,1000L);
               }
            } 
            else 
            {
               // We have no track or player.
               seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. User drags update the time text in any case,
            // but they seek only while this playlist is in the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) 
               {
                  if (fromUser && audioService!=null) 
                  {
                     // Don't seek if we're not playing this playlist.
                     if (isPlayingPlaylist()) 
                     {
                        audioService.seekTo(progress);
                     }
                     String s=TimeFormatter.format(progress);
                     setCurrentTimeText(s);
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar arg0) 
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar arg0) 
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else 
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            Audio158744.this.stopBlinking();
            RecyclerView.Adapter itemAdapter=recyclerView.getAdapter();
            if (itemAdapter!=null) 
            {
               itemAdapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The playlist goes into the manager's static current-playlist slot before the SAVE intent is
    * sent, so the service saves this instance to the JSON file.
    */
   private void savePlaylist() 
   {
      Intent intent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.action.SAVE",null,this,Audio158744_PlaylistManager.class);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME","Audio158744_playlist.json");
      Audio158744_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hands a loaded playlist to the service while keeping playback on the same track. If the
    * service playlist differs from this one and does not match the loaded one, nothing changes; a
    * matching one moves the loaded playlist's index to the service's current item and copies the
    * service state over.
    */
   private void syncServicePlaylist(Playlist loaded) 
   {
      if (audioService!=null && loaded!=null) 
      {
         Playlist servicePlaylist=audioService.getPlaylist();
         if (servicePlaylist!=null) 
         {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(playlist)) 
            {
               if (!servicePlaylist.matches(loaded)) 
               {
                  return;
               }
               // The playlists have the same IDs and tracks; move to the service's current track.
               int i=servicePlaylist.getCurrentIndex();
               // The service playlist's index is trusted only when it points at the item the
               // service is actually playing; otherwise the item is searched by identity and then
               // by uri.
               if (i==-1 || !AudioItem.areSame(servicePlaylist.getItem(i),audioService.getCurrentItem())) 
               {
                  // Find the same track in the new playlist.
                  AudioItem current=audioService.getCurrentItem();
                  if (current!=null) 
                  {
                     i=loaded.indexOf(current);
                     if (i==-1) 
                     {
                        i=loaded.indexOfUri(current.uri);
                     }
                  }
                  else 
                  {
                     i=-1;
                  }
               }
               // An index of -1 or out of range leaves the loaded playlist's current index as it
               // was.
               if (loaded.isValidIndex(i)) 
               {
                  loaded.setCurrentIndex(i);
               }
            }
            loaded.playerState=audioService.getState();
         }
         // Also reached when the service has no playlist, in which case the loaded one is simply
         // installed.
         audioService.setPlaylist(loaded);
         audioService.startPosition=0;
      }
   }

   /**
    * Leaves the time visible after stopping, because the blinker may stop on its invisible phase;
    * does nothing until the time view has been looked up.
    */
   private void stopBlinking() 
   {
      if (blinker!=null && currentTimeView!=null) 
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * -1 means no request. It is set from the AutoPlayTrack extra and consumed by whichever of
    * onServiceConnected or refreshPlaylistAdapter first finds both the playlist and the service.
    */
   private int autoPlayTrack=-1;
   private boolean startPlaybackOnLoad;

   /**
    * Set when the framework asks for retained state during a configuration change, and cleared on
    * the next onPause.
    */
   private boolean retainingInstance;

   boolean showingTrackInfo;

   /**
    * Whether the track resources need the playlist manager to expand them; it is saved across
    * recreation.
    */
   private boolean playlistExpandable;

   /**
    * Wires up the controls, restores dialog and title state, then gets the playlist by one of
    * three paths: a manager load already running, a new load for expandable tracks, or a direct
    * build from resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager=LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio158744_activity_title);
      // The control bar comes from a stub; NO_ID leaves the inflated root with the id from its own
      // layout file.
      ViewStub musicControlsStub=(ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub!=null) 
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         View stubView=musicControlsStub.inflate();
         if (stubView==null) 
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      if (playButton==null) 
      {
         playButton=(ImageButton)findViewById(R.id.play);
      }
      if (playButton!=null) 
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton==null) 
      {
         pauseButton=(ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton!=null) 
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prev=(ImageButton)findViewById(R.id.prev);
      if (prev!=null) 
      {
         prev.setOnClickListener(this);
      }
      ImageButton next=(ImageButton)findViewById(R.id.next);
      if (next!=null) 
      {
         next.setOnClickListener(this);
      }
      ImageButton shuffle=(ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle!=null) 
      {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat=(ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat!=null) 
      {
         repeat.setOnClickListener(this);
      }
      recyclerView=(RecyclerView)findViewById(R.id.recycler);
      // recyclerView must exist in audio_main; it is used without null checks throughout.
      recyclerView.setHasFixedSize(true);
      layoutManager=new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (defaultColor==-1) 
      {
         defaultColor=ThemeColors.getAccentColor(this);
      }
      boolean displayedTrackInfo=false;
      // Restores what onSaveInstanceState wrote. A saved GettingTrackInfo item means a lookup was
      // in progress, which also changes the load age passed below.
      if (savedInstanceState!=null) 
      {
         showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml=savedInstanceState.getString("LastBad7Html");
         trackInfoItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem!=null) 
         {
            displayedTrackInfo=true;
         }
         trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear=savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
         statusText=savedInstanceState.getString("StatusText");
         if (statusText!=null) 
         {
            setTrackTitle(statusText);
         }
         refreshSpinning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      boolean playImmediately=false;
      Intent intent=getIntent();
      if (intent!=null) 
      {
         // -1 means no requested track; fromNotification suppresses the default start at track 0.
         autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
         playImmediately=intent.getBooleanExtra("fromNotification",false);
      }
      // Track 0 plays automatically only on a fresh launch, never after recreation or when the
      // screen is opened from the playback notification.
      startPlaybackOnLoad=(savedInstanceState==null && !playImmediately);
      // A manager load already running will deliver the playlist by broadcast; the spinner
      // restarts only when that work is an expansion.
      if (Audio158744_PlaylistManager.isLoading(this)) 
      {
         if (savedInstanceState==null) 
         {
            // Computed only on a fresh start; after recreation both flags come from the saved
            // state.
            needRefreshAction=playlistExpandable=Playlist.isExpandable(this,R.array.Audio158744_track_types,R.array.Audio158744_track_files);
         }
         if (Audio158744_PlaylistManager.isExpanding(this)) 
         {
            startRefreshSpinner();
         }
      } 
      else 
      {
         playlistExpandable=Playlist.isExpandable(this,R.array.Audio158744_track_types,R.array.Audio158744_track_files);
         if (playlistExpandable) 
         {
            needRefreshAction=true;
            // A saved playlist up to one day old is accepted, as 24*60*60*1000 = 86,400,000 ms,
            // but 0 is passed while the info dialog was showing or loading.
            loadPlaylist(displayedTrackInfo || showingTrackInfo ? 0 : 24*60*60*1000);
         } 
         else 
         {
            // Non-expandable tracks come straight from the parallel resource arrays of files,
            // titles, descriptions and types, with the class name as the playlist id.
            Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
            builder.name="Audio158744/playlist_623573_341420_158744";
            Playlist.PlaylistBuilder tracksBuilder=builder.fromResources(this,R.array.Audio158744_track_files,R.array.Audio158744_track_titles,R.array.Audio158744_track_descriptions,R.array.Audio158744_track_types);
            tracksBuilder.source=Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode=getShuffleMode();
            tracksBuilder.repeatMode=getRepeatMode();
            tracksBuilder.id=getClass().getName();
            playlist=tracksBuilder.build();
            refreshPlaylistAdapter();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

      Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display!=null) 
      {
         lastRotation=display.getRotation();
      }

      // -1 tells applyThemeColor to read the foreground colour from the toolbar theme.
      applyThemeColor(-1);
   }

   /**
    * -1 means no swatch and leaves the controls background unchanged. The desaturated colour then
    * re-tints the controls, and a -1 there falls back to the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch,int desaturatedColor) 
   {
      if (swatch!=-1) 
      {
         controlsBackgroundColor=swatch;
         LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
         if (controls!=null) 
         {
            controls.setBackgroundColor(controlsBackgroundColor);
         }
      }
      applyThemeColor(desaturatedColor);
   }

   @Override
   protected void setContentView() 
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Play, pause, previous, next, the title and both times take themeColor; shuffle and repeat
    * start with the inactive tint, which the indicator methods swap for themeColor when a mode is
    * on. With -1 and no toolbar theme, themeColor keeps its previous value.
    */
   private void applyThemeColor(int tintSource) 
   {
      if (tintSource==-1) 
      {
         int selectorTheme=ThemeAttrs.resolveResourceId(this,R.attr.toolbar_theme);
         if (selectorTheme!=0) 
         {
            tintSource=ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this,selectorTheme));
            themeColor=tintSource;
         }
      }
      else
      {
         themeColor=tintSource;
      }
      inactiveTint=themeColor;
      int selectorTheme=ThemeAttrs.resolveResourceId(this,R.attr.toolbar_theme);
      if (selectorTheme!=0) 
      {
         inactiveTint=ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this,selectorTheme),themeColor);
      }
      ImageView icon=(ImageView)findViewById(R.id.play);
      if (icon!=null) 
      {
         icon.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
      }
      icon=(ImageView)findViewById(R.id.pause);
      if (icon!=null) 
      {
         icon.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
      }
      TextView tv=(TextView)findViewById(R.id.track_title);
      if (tv!=null) 
      {
         tv.setTextColor(themeColor);
      }
      tv=(TextView)findViewById(R.id.time_current);
      if (tv!=null) 
      {
         tv.setTextColor(themeColor);
      }
      icon=(ImageView)findViewById(R.id.prev);
      if (icon!=null) 
      {
         icon.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
      }
      icon=(ImageView)findViewById(R.id.next);
      if (icon!=null) 
      {
         icon.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
      }
      icon=(ImageView)findViewById(R.id.indicator_shuffle);
      if (icon!=null) 
      {
         icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
      }
      icon=(ImageView)findViewById(R.id.indicator_repeat);
      if (icon!=null) 
      {
         icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
      }
      tv=(TextView)findViewById(R.id.time_total);
      if (tv!=null) 
      {
         tv.setTextColor(themeColor);
      }
   }

   /**
    * Cancels a running track info lookup and drops the service reference; unbinding already
    * happened in onStop.
    */
   @Override
   protected void onDestroy() 
   {
      if (trackInfoTask!=null) 
      {
         trackInfoTask.cancel(true);
         trackInfoTask=null;
      }
      trackInfoItem=null;
      audioService=null;
      super.onDestroy();
   }

   /**
    * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and telephony
    * for ringtones, with a long toast for each failure. On success the item, playlist folder and
    * type go to SetRingtoneService.
    */
   private void setAsSound(int itemIndex,int ringtoneType) 
   {
      String state=Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) 
      {
         if (playlist!=null) 
         {
            AudioItem item=null;
            if (playlist.isValidIndex(itemIndex)) 
            {
               item=playlist.getItem(itemIndex);
            }
            if (item!=null) 
            {
               if (item.type.isLiveStream()) 
               {
                  Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
               }
               else 
               {
                  if (!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) 
                  {
                     Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                  }
                  else 
                  {
                     Intent intent=new Intent(this,SetRingtoneService.class);
                     intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM",item);
                     intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                     intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
         }
         else 
         {
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
         }
      } 
      else 
      {
         Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types used here are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType) 
   {
      String soundTypeName;
      switch (ringtoneType) 
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            soundTypeName=getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            soundTypeName=getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            soundTypeName=getString(R.string.alarm_sound);
            break;
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: "+ringtoneType);
         }
      }
      return soundTypeName;
   }

   /**
    * Looks the view up once and keeps it; does nothing if the layout lacks it.
    */
   private void setTotalTimeText(String text) 
   {
      if (totalTimeView==null) 
      {
         totalTimeView=(TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView!=null) 
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Moves the playlist's current index, hands the playlist to the service and sends the play
    * action with the track index. Nothing is sent when the adapter has no item at that position or
    * the service is not connected, though the index still moves.
    */
   private void playTrack(int track) 
   {
      if (playlist!=null) 
      {
         playlist.setCurrentIndex(track);
      }
      PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item=(adapter==null ? null : (AudioItem)adapter.getItem(track));
      if (item!=null && audioService!=null) 
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition=0;
         audioService.setAutoStart(false);
         Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
         intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",track);
         startService(intent);
         // Dropped so the next setTrackTitle looks the view up again.
         trackTitleView=null;
         // When not bound, the play intent is reused to bind; otherwise the controls are refreshed
         // at once.
         if (!serviceBound) 
         {
            serviceBindRequested=true;
            bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
         } 
         else 
         {
            refreshPlaybackUi();
         }
      }
   }

   private void setCurrentTimeText(String text) 
   {
      if (currentTimeView==null) 
      {
         currentTimeView=(TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView!=null) 
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * statusText changes even when the view is missing, so saved state and title comparisons follow
    * the last title set.
    */
   private void setTrackTitle(String title) 
   {
      statusText=title;
      if (trackTitleView==null) 
      {
         trackTitleView=(TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView!=null) 
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Seeds the manager with a playlist carrying this screen's name, id and modes but no tracks
    * added, then asks it to expand the resource-array tracks and save the result.
    * PLAYLIST_EXPANDED or an expansion error ends the spinner started here.
    */
   private void expandPlaylist() 
   {
      Intent intent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio158744_PlaylistManager.class);
      Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
      builder.name="Audio158744/playlist_623573_341420_158744";
      builder.source=Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode=getShuffleMode();
      builder.repeatMode=getRepeatMode();
      builder.id=getClass().getName();
      Audio158744_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",R.array.Audio158744_track_files);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio158744_track_titles);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio158744_track_descriptions);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio158744_track_types);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME","Audio158744_playlist.json");
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
      startService(intent);
      startRefreshSpinner();
   }

   /**
    * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
    * consumes one pending auto-play request. Without a playlist or service it returns early,
    * leaving the requests for onServiceConnected.
    */
   private void refreshPlaylistAdapter() 
   {
      if (recyclerView==null) 
      {
         return;
      }
      if (recyclerView.getAdapter()==null) 
      {
         recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio158744));
      } 
      else 
      {
         PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
         if (adapter!=null) 
         {
            adapter.setPlaylist(playlist);
         }
      }
      // Restore the saved placement of the list.
      SharedPreferences prefs=getPreferences(MODE_PRIVATE);
      if (prefs!=null) 
      {
         int listIndex=prefs.getInt("listIndex",0);
         if (layoutManager!=null) 
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if (playlist==null || audioService==null) 
      {
         return;
      }
      if (autoPlayTrack>=0) 
      {
         boolean samePlaylist=playlist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) 
         {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack=-1;
      }
      else if (startPlaybackOnLoad) 
      {
         boolean samePlaylist=playlist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) 
         {
            playTrack(0);
         }
      } 
      else 
      {
         return;
      }
      startPlaybackOnLoad=false;
   }

   private SharedPreferences getPrefs() 
   {
      return getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
   }

   /**
    * SHUFFLE tints the icon with themeColor and keeps its drawable; SEQUENTIAL and any other mode
    * reset the plain shuffle drawable with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) 
   {
      ImageButton icon=(ImageButton)findViewById(R.id.indicator_shuffle);
      if (icon!=null) 
      {
         int color;
         switch (mode) 
         {
            case SEQUENTIAL:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color=inactiveTint;
               break;
            }
            case SHUFFLE:
            {
               color=themeColor;
               break;
            }
            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         icon.setColorFilter(color,PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, stores it and
    * optionally toasts. hasSameOrder skips a second shuffle when the service playlist already has
    * this playlist's order.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode,String messageText) 
   {
      if (playlist!=null) 
      {
         playlist.shuffleMode=mode;
         if (mode==Playlist.ShuffleMode.SHUFFLE) 
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist=null;
      if (audioService!=null) 
      {
         servicePlaylist=audioService.getPlaylist();
      }
      if (servicePlaylist!=null) 
      {
         servicePlaylist.shuffleMode=mode;
         if (mode==Playlist.ShuffleMode.SHUFFLE) 
         {
            boolean shuffleNeeded=true;
            if (playlist!=null) 
            {
               shuffleNeeded=(!servicePlaylist.hasSameOrder(playlist));
            }
            if (shuffleNeeded) 
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs=getPrefs();
      if (prefs!=null) 
      {
         SharedPreferences.Editor editor=prefs.edit();
         if (editor!=null) 
         {
            editor.putString(KEY_SHUFFLE_MODE,mode.name());
            editor.commit();
         }
      }
      if (messageText!=null && messageText.length()>0) 
      {
         showToast(messageText);
      }
   }

   /**
    * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with
    * themeColor, and ALL_TRACKS the plain icon with themeColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) 
   {
      ImageView icon=(ImageView)findViewById(R.id.indicator_repeat);
      if (icon!=null) 
      {
         int color=inactiveTint;
         switch (mode) 
         {
            case OFF:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color=inactiveTint;
               break;
            }
            case ONE_TRACK:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color=themeColor;
               break;
            }
            case ALL_TRACKS:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int secondaryColor=ThemeAttrs.resolveColor(this,R.attr.colorPrimary);
               icon.setColorFilter(secondaryColor);
               color=themeColor;
               break;
            }
            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         icon.setColorFilter(color,PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
    * playlist; the stored mode is what getRepeatMode returns afterwards.
    */
   private void setRepeatMode(Playlist.RepeatMode mode,String messageText) 
   {
      if (audioService!=null) 
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist!=null) 
      {
         playlist.repeatMode=mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs=getPrefs();
      if (prefs!=null) 
      {
         SharedPreferences.Editor editor=prefs.edit();
         if (editor!=null) 
         {
            editor.putString(KEY_REPEAT_MODE,mode.name());
            editor.commit();
         }
      }
      if (messageText!=null && messageText.length()>0) 
      {
         showToast(messageText);
      }
   }

   /**
    * One reused Toast, so quick mode changes replace the message instead of queuing toasts.
    */
   private Toast toast=null;

   private void showToast(String message) 
   {
      if (message!=null && message.length()>0) 
      {
         if (toast==null) 
         {
            toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
         }
         if (toast!=null) 
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by its which argument; back or an
    * outside touch goes to cancelListener.
    */
   private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener) 
   {
      Dialog dialog=new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,listener).setNegativeButton(android.R.string.cancel,listener).setOnCancelListener(cancelListener).create();
      dialog.show();
   }

   /**
    * Exactly one of play and pause is visible; pause shows only when playing is requested and the
    * service holds this playlist.
    */
   private void updatePlayPauseButtons(boolean playing) 
   {
      if (playing && isPlayingPlaylist()) 
      {
         playing=true;
      }
      else 
      {
         playing=false;
      }
      if (playButton==null) 
      {
         playButton=(ImageButton)findViewById(R.id.play);
      }
      if (playButton!=null) 
      {
         if (playing) 
         {
            playButton.setVisibility(View.GONE);
         }
         else 
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton==null) 
      {
         pauseButton=(ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton!=null) 
      {
         if (playing) 
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else 
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Play resumes from the playlist's current index, or 0 without a playlist, after handing the
    * playlist to the service. Previous and next go through the service while it holds this
    * playlist; otherwise they only move the local index and redraw the rows.
    */
   @Override
   public void onClick(View view) 
   {
      if (view!=null) 
      {
         int id=view.getId();
         if (id==R.id.play) 
         {
            if (audioService!=null) 
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition=0;
               Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
               intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",(playlist!=null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id==R.id.pause) 
         {
            if (audioService!=null) 
            {
               // Pause and stop are sent even when the service holds another playlist.
               startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
            }
         } 
         else if (id==R.id.stop) 
         {
            if (audioService!=null) 
            {
               startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
            }
         }
         else if (id==R.id.prev) 
         {
            if (isPlayingPlaylist()) 
            {
               startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
            }
            else 
            {
               if (playlist!=null) 
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter=recyclerView.getAdapter();
                  if (adapter!=null) 
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else 
               {
                  Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id==R.id.next) 
         {
            if (isPlayingPlaylist()) 
            {
               startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
            }
            else 
            {
               if (playlist!=null) 
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter=recyclerView.getAdapter();
                  if (adapter!=null) 
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else 
               {
                  Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id==R.id.indicator_shuffle) 
         {
            // Toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode=getShuffleMode();
            if (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL) 
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else 
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id==R.id.indicator_repeat) 
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
            Playlist.RepeatMode repeatMode=getRepeatMode();
            switch (repeatMode) 
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                  break;
               }
               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * Group ids carry the action and item ids the row index, both read back in
    * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
    * entry is offered only on devices with telephony.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu,int itemIndex) 
   {
      if (playlist!=null && playlist.isValidIndex(itemIndex)) 
      {
         AudioItem item=playlist.getItem(itemIndex);
         if (item!=null) 
         {
            menu.setHeaderTitle(item.title);
            menu.add(6,itemIndex,0,R.string.audio_context_menu_track_info);
         } 
         else 
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasTelephony()) 
         {
            menu.add(1,itemIndex,0,R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) 
         {
            menu.add(2,itemIndex,0,R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) 
         {
            menu.add(3,itemIndex,0,R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) 
         {
            menu.add(4,itemIndex,0,R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * An item id of -1 means no row. Groups 11 to 19, which onCreateContextMenu does not add, cover
    * playing, pausing, stopping, rewinding, downloading and deleting a track.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) 
   {
      int itemIndex=item.getItemId();
      if (itemIndex!=-1) 
      {
         switch (item.getGroupId()) 
         {
            // The lookup itself starts in onPrepareDialog of the progress dialog, which reads
            // trackInfoItem.
            case 6:
            {
               // The show-info feature.
               if (playlist!=null) 
               {
                  AudioItem audioItem=playlist.getItem(itemIndex);
                  if (audioItem!=null) 
                  {
                     audioItem.type.isLiveStream();
                     trackInfoItem=audioItem;
                     showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
               return true;
            }
            case 1:
            {
               if (ringtoneMenuEnabled) 
               {
                  // Write-settings access is checked before the storage permission; without it the
                  // user is first sent to the system screen.
                  if (canWriteSettings()) 
                  {
                     setAsSoundWithPermission(1,itemIndex);
                  } 
                  else 
                  {
                     requestWriteSettingsAndSet(1,itemIndex);
                  }
               }
               return true;
            }
            case 2:
            {
               if (notificationMenuEnabled) 
               {
                  if (canWriteSettings()) 
                  {
                     setAsSoundWithPermission(2,itemIndex);
                  } 
                  else 
                  {
                     requestWriteSettingsAndSet(2,itemIndex);
                  }
               }
               return true;
            }
            case 3:
            {
               if (alarmMenuEnabled) 
               {
                  if (canWriteSettings()) 
                  {
                     setAsSoundWithPermission(3,itemIndex);
                  } 
                  else 
                  {
                     requestWriteSettingsAndSet(3,itemIndex);
                  }
               }
               return true;
            }
            case 4:
            {
               if (shareMenuEnabled) 
               {
                  Intent intent=null;
                  if (playlist!=null) 
                  {
                     AudioItem audioItem=playlist.getItem(itemIndex);
                     if (audioItem!=null) 
                     {
                        String text=formatNowPlaying(audioItem);
                        if (text.length()==0) 
                        {
                           text=getString(R.string.listening_to,ThemeColors.getLabel(Audio158744.this,defaultColor));
                        }
                        intent=new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,text);
                     }
                     else 
                     {
                        Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                     }
                  }
                  else 
                  {
                     Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                  }
                  if (intent!=null) 
                  {
                     startActivity(intent);
                  }
               }
               return true;
            }
            // Both groups simply play the row.
            case 14:
            case 15:
            {
               playTrack(itemIndex);
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            case 16:
            {
               if (audioService!=null && playlist!=null) 
               {
                  // Pause and stop act only when the row is the current track of the playlist the
                  // service holds; otherwise nothing is sent.
                  boolean switching=(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                  if (switching) 
                  {
                     audioService.startPosition=0;
                     audioService.setAutoStart(false);
                     Intent intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                     startService(intent);
                  }
               }
               return true;
            }
            case 17:
            {
               if (audioService!=null && playlist!=null) 
               {
                  boolean switching=(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                  if (switching) 
                  {
                     audioService.startPosition=0;
                     audioService.setAutoStart(false);
                     Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                     startService(intent);
                  }
               }
               return true;
            }
            // Rewind seeks the current track to 0 in the service, resets the cache service's
            // stored progress for the uri when it is connected, and redraws the rows if either
            // happened.
            case 18:
            {
               boolean changed=false;
               if (audioService!=null && playlist!=null) 
               {
                  boolean switching=(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                  if (switching) 
                  {
                     audioService.startPosition=0;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);
                     if (audioCacheService!=null) 
                     {
                        audioCacheService.setProgress2(playlist.getUri(itemIndex),0);
                     }
                     changed=true;
                  } 
                  else if (audioCacheService!=null) 
                  {
                     audioCacheService.setProgress2(playlist.getUri(itemIndex),0);
                     changed=true;
                  }
                  if (changed) 
                  {
                     RecyclerView.Adapter adapter=recyclerView.getAdapter();
                     if (adapter!=null) 
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               return true;
            }
            // Download then play: a pending play intent for this row, carrying the playlist id and
            // a pending manager load intent, goes to the cache service with the download request.
            case 11:
            {
               if (playlist!=null) 
               {
                  AudioItem audioItem=playlist.getItem(itemIndex);
                  if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                  {
                     // Each PendingIntent gets a fresh request code from IdGenerator, so intents
                     // for different rows do not replace one another.
                     int autoPlayIntentId=IdGenerator.next();
                     Playlist plist=playlist;
                     String title=audioItem.title;
                     Intent autoPlayIntent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",null,this,AudioService.class);
                     autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",itemIndex);
                     autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",0);
                     if (plist!=null) 
                     {
                        autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",plist.id);
                     }
                     autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",Audio158744_PlaylistManager.getActionPrefix());
                     if (title!=null && !title.isEmpty()) 
                     {
                        autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE",title);
                     }
                     Intent loadIntent=Audio158744_PlaylistManager.createLoadIntent(this,"Audio158744_playlist.json");
                     autoPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));
                     PendingIntent autoPlayPendingIntent=PendingIntent.getService(this,autoPlayIntentId,autoPlayIntent,0);
                     if (autoPlayPendingIntent!=null) 
                     {
                        final String url=audioItem.uri;
                        if (audioCacheService!=null) 
                        {
                           audioCacheService.download(url,false,true,autoPlayPendingIntent);
                        }
                        else 
                        {
                           Intent cacheintent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                           cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",url);
                           cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY",true);
                           cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT",autoPlayPendingIntent);
                           startService(cacheintent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                     Toast.makeText(Audio158744.this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                  }
               }
               return true;
            }
            // A plain download without playback; live streams and non-downloadable items are
            // skipped.
            case 12:
            {
               if (playlist!=null) 
               {
                  AudioItem audioItem=playlist.getItem(itemIndex);
                  if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                  {
                     if (audioCacheService!=null) 
                     {
                        audioCacheService.startDownload(audioItem.uri);
                     }
                     else 
                     {
                        final String url=audioItem.uri;
                        Intent cacheintent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                        cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",url);
                        cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY",false);
                        startService(cacheintent);
                     }
                  }
               }
               return true;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
            {
               if (playlist!=null && audioCacheService!=null) 
               {
                  AudioItem audioItem=playlist.getItem(itemIndex);
                  if (audioItem!=null) 
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               return true;
            }
            // Deletes the cached file through the bound service or, without it, through a DELETE
            // intent.
            case 19:
            {
               if (playlist!=null) 
               {
                  AudioItem audioItem=playlist.getItem(itemIndex);
                  if (audioItem!=null) 
                  {
                     if (audioCacheService!=null) 
                     {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else 
                     {
                        final String url=audioItem.uri;
                        Intent cacheintent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                        cacheintent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",url);
                        startService(cacheintent);
                     }
                  }
               }
               return true;
            }
            default:
            {
               return super.onContextItemSelected(item);
            }
         }
      }
      else 
      {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Lowercases the type to form the event name audio_event.
    */
   private static String getEventName() 
   {
      return "Audio".toLowerCase()+"_event";
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
    * row.
    */
   @Override
   public final void onItemClick(int pos) 
   {
      if (pos<0) 
      {
         return;
      }
      playTrack(pos);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Managed dialogs are created once per id and refilled in onPrepareDialog each time they show;
    * removeDialog discards the progress dialog so its lookup runs again next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) 
   {
      Dialog dialog=null;
      switch (id) 
      {
         case TRACK_INFO_DIALOG_ID:
         {
            LayoutInflater inflater=LayoutInflater.from(this);
            // Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
            // position.
            trackInfoView=inflater.inflate(R.layout.audio_track_info,null);
            DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() 
            {
               @Override
               public final void onClick(DialogInterface arg0,int arg1) 
               {
                  Audio158744.this.showingTrackInfo=false;
               }
            };
            DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() 
            {
               @Override
               public final void onCancel(DialogInterface arg0) 
               {
                  Audio158744.this.showingTrackInfo=false;
               }
            };
            dialog=new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,listener).setOnCancelListener(cancelListener).create();
            break;
         }
         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            ProgressDialog progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and clears the item, so the lookup
            // is not saved for a restart.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
               @Override
               public final void onCancel(DialogInterface arg0) 
               {
                  if (trackInfoTask!=null) 
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask=null;
                     trackInfoItem=null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
            dialog=progressDialog;
            break;
         }
         default:
         {
            dialog=super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   private View trackInfoView;

   /**
    * For the info dialog, each optional section shows its heading, divider and text only when its
    * field is non-empty. For the progress dialog, preparing it starts the lookup that suits the
    * item: stream metadata, asset tags or cached-file tags.
    */
   @Override
   protected void onPrepareDialog(int id,Dialog dialog) 
   {
      super.onPrepareDialog(id,dialog);
      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            final View view=trackInfoView;
            if (showingTrackInfo && view!=null) 
            {
               TextView tv=(TextView)view.findViewById(R.id.title_text);
               if (tv!=null) 
               {
                  // A missing or empty title shows the track_has_no_title text.
                  tv.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : Audio158744.this.getString(R.string.track_has_no_title));
               }
               View heading=view.findViewById(R.id.artist_heading);
               View line=view.findViewById(R.id.artist_line);
               TextView text=(TextView)view.findViewById(R.id.artist_text);
               if (trackInfoArtist!=null && trackInfoArtist.length()>0) 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text!=null) 
                  {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text!=null) 
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               heading=view.findViewById(R.id.album_heading);
               line=view.findViewById(R.id.album_line);
               text=(TextView)view.findViewById(R.id.album_text);
               if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text!=null) 
                  {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text!=null) 
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               heading=view.findViewById(R.id.year_heading);
               line=view.findViewById(R.id.year_line);
               text=(TextView)view.findViewById(R.id.year_text);
               if (trackInfoYear!=null && trackInfoYear.length()>0) 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text!=null) 
                  {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text!=null) 
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               heading=view.findViewById(R.id.shoutcast_heading);
               line=view.findViewById(R.id.shoutcast_line);
               text=(TextView)view.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text!=null) 
                  {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text!=null) 
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               heading=view.findViewById(R.id.description_heading);
               line=view.findViewById(R.id.description_line);
               text=(TextView)view.findViewById(R.id.description_text);
               if (trackInfoDescription!=null && trackInfoDescription.length()>0) 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text!=null) 
                  {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);
                     // Restore the saved scroll position.
                     final ScrollView scrollView=(ScrollView)view.findViewById(R.id.scrollview);
                     if (scrollView!=null) 
                     {
                        // Posted so the scroll runs after layout, when the description's height is
                        // known.
                        scrollView.post(new Runnable() 
                        {
                           @Override
                           public final void run() 
                           {
                              scrollView.scrollTo(0,trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else 
               {
                  if (heading!=null) 
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line!=null) 
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text!=null) 
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            final AudioItem item=trackInfoItem;
            // No item means the lookup was cancelled or has finished; removal is posted so it runs
            // after this prepare call returns.
            if (item==null) 
            {
               if (handler!=null) 
               {
                  handler.post(new Runnable() 
                  {
                     @Override
                     public final void run() 
                     {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                     }
                  });
               }
            } 
            else if (item.type.isLiveStream()) 
            {
               // A stream whose last lookup came back empty is not queried again; the dialog opens
               // with the title alone.
               if (isDifferentFromLastBad(item.uri)) 
               {
                  trackInfoItem=item;
                  StreamInfoTask task=new StreamInfoTask(new TrackInfoTask.Callback() 
                  {
                     @Override
                     public void onMetadataLoaded(DownloadResult result) 
                     {
                        // Remembers an empty result by uri so the next request for that stream
                        // skips the lookup.
                        if (result==null || result==DownloadResult.empty()) 
                        {
                           lastBadHtml=item.uri;
                        }
                        else 
                        {
                           lastBadHtml=null;
                        }
                        showTrackInfo(item,result);
                     }
                  });
                  trackInfoTask=task;
                  task.execute(new String[]{item.uri});
               }
               else 
               {
                  showTrackInfo(item,DownloadResult.empty());
               }
            } 
            else 
            {
               trackInfoItem=item;
               TrackInfoTask.Callback callback=new TrackInfoTask.Callback() 
               {
                  @Override
                  public void onTrackInfo(final TrackInfo info) 
                  {
                     trackInfoTask=null;
                     trackInfoItem=null;
                     if (handler!=null) 
                     {
                        handler.post(new Runnable() 
                        {
                           @Override
                           public final void run() 
                           {
                              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                              // Tag data is used only when it has a title; otherwise the item's
                              // own title, artist, album and year fill the dialog. The description
                              // always comes from the item.
                              AudioItem source=(info!=null && info.title!=null ? info : item);
                              trackInfoTitle=source.title;
                              trackInfoArtist=source.artist;
                              trackInfoAlbum=source.album;
                              trackInfoYear=source.year;
                              trackInfoShoutcast="";
                              trackInfoDescription=item.description;
                              trackInfoScrollY=0;
                              showingTrackInfo=true;
                              showDialog(TRACK_INFO_DIALOG_ID);
                           }
                        });
                     }
                  }
               };
               // Assets are opened through the AssetManager, prefixed by the playlist folder when
               // one is set; for example folder sounds and file a.mp3 give sounds/a.mp3.
               if (item.isAsset()) 
               {
                  AssetInfoTask assetInfoTask=new AssetInfoTask(callback);
                  trackInfoTask=assetInfoTask;
                  try 
                  {
                     String uri=item.uri;
                     String folder=playlist!=null ? playlist.folder : null;
                     if (folder!=null && !"".equals(folder)) 
                     {
                        uri=folder+"/"+uri;
                     }
                     assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                  }
                  catch (IOException e2) 
                  {
                     // openFd throws for a missing or compressed asset; the lookup is dropped and
                     // the progress dialog removed, so no info dialog appears.
                     e2.printStackTrace();
                     trackInfoTask=null;
                     trackInfoItem=null;
                     if (handler!=null) 
                     {
                        handler.post(new Runnable() 
                        {
                           @Override
                           public final void run() 
                           {
                              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                           }
                        });
                     }
                  }
               } 
               else 
               {
                  // Other items are read by uri through the cache task.
                  CacheInfoTask cachedAssetInfoTask=new CacheInfoTask(callback);
                  trackInfoTask=cachedAssetInfoTask;
                  cachedAssetInfoTask.execute(new String[]{item.uri});
               }
            }
            break;
         }
         default:
         {
            break;
         }
      }
   }

   /**
    * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
    * the menu existed starts as soon as the item is found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menuToInflate) 
   {
      MenuInflater inflater=getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu,menuToInflate);
      if (shareIconEnabled) 
      {
         MenuItem shareItem=menuToInflate.findItem(R.id.share);
         if (shareItem!=null) 
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem!=null) 
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } 
      else 
      {
         menuToInflate.removeItem(R.id.share);
      }
      if (needRefreshAction) 
      {
         refreshMenuItem=menuToInflate.findItem(R.id.refresh);
         if (refreshSpinning) 
         {
            startRefreshSpinner();
         }
      } 
      else 
      {
         refreshMenuItem=null;
         menuToInflate.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater,menuToInflate,false);
   }

   @Override
   public void onDelayedAdLoad() 
   {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Items not handled here, and shuffle changes which are marked unhandled after being applied,
    * fall through to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      boolean handled=true;
      int id=item.getItemId();
      if (id==R.id.goto_current_track) 
      {
         Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
      }
      else if (id==R.id.refresh) 
      {
         // Saved before expanding, since the expanded playlist is loaded into the adapter and
         // refreshPlaylistAdapter restores the saved row.
         savePlaylistState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
      } 
      else if (id==R.id.repeat_mode_all) 
      {
         if (playlist!=null) 
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
         }
         else 
         {
            handled=false;
         }
      } 
      else if (id==R.id.repeat_mode_off) 
      {
         if (playlist!=null) 
         {
            setRepeatMode(Playlist.RepeatMode.OFF,null);
         }
         else 
         {
            handled=false;
         }
      } 
      else if (id==R.id.repeat_mode_single) 
      {
         if (playlist!=null) 
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
         }
         else 
         {
            handled=false;
         }
      } 
      else if (id==R.id.share) 
      {
         // Prefers the service's now-playing text, skipping the no-track text, and adds the uri
         // for remote items. Without a service track it formats the playlist's current item, and
         // an empty result uses a label from ThemeColors.
         String nowPlaying="";
         if (audioService!=null && audioService.hasTrack()) 
         {
            String trackTitle=audioService.getNowPlayingText();
            if (trackTitle!=null && trackTitle.length()>0) 
            {
               if (!trackTitle.equals(getString(R.string.no_track))) 
               {
                  nowPlaying=getString(R.string.listening_to,trackTitle);
               }
            }
            AudioItem currentItem=audioService.getCurrentItem();
            if (currentItem!=null && currentItem.isRemote()) 
            {
               if (nowPlaying.length()>0) 
               {
                  nowPlaying+=" ";
               }
               nowPlaying+=currentItem.uri;
            }
         } 
         else 
         {
            if (playlist!=null && playlist.getCurrentIndex()!=-1) 
            {
               nowPlaying=formatNowPlaying(playlist.getCurrentItem());
            }
         }
         if (nowPlaying.length()==0) 
         {
            nowPlaying=getString(R.string.listening_to,ThemeColors.getLabel(Audio158744.this,defaultColor));
         }
         Intent intent=new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT,nowPlaying);
         startActivity(intent);
      } 
      else if (id==R.id.shuffle_mode_off) 
      {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
         handled=false;
      } 
      else if (id==R.id.shuffle_mode_on) 
      {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
         handled=false;
      }
      else if (id==R.id.stop) 
      {
         if (audioService!=null) 
         {
            startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
         }
      } 
      else 
      {
         handled=false;
      }
      if (!handled) 
      {
         handled=super.onOptionsItemSelected(item);
      }
      return handled;
   }	

   /**
    * Checks the radio item that matches the stored modes each time the menu opens; any shuffle
    * mode other than SEQUENTIAL checks the on item, and unlisted repeat modes check off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) 
   {
      MenuItem shuffleParentItem=menu.findItem(R.id.shuffle_mode);
      if (shuffleParentItem!=null) 
      {
         SubMenu shuffleMenu=shuffleParentItem.getSubMenu();
         if (shuffleMenu!=null) 
         {
            Playlist.ShuffleMode mode=getShuffleMode();
            int radioButtonId=mode==Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem radioButton=shuffleMenu.findItem(radioButtonId);
            if (radioButton!=null) 
            {
               radioButton.setChecked(true);
            }
         }
      }
      MenuItem repeatParentItem=menu.findItem(R.id.repeat_mode);
      if (repeatParentItem!=null) 
      {
         SubMenu repeatMenu=repeatParentItem.getSubMenu();
         if (repeatMenu!=null) 
         {
            Playlist.RepeatMode mode=getRepeatMode();
            int radioButtonId=R.id.repeat_mode_off;
            switch (mode) 
            {
               case ONE_TRACK:
               {
                  radioButtonId=R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  radioButtonId=R.id.repeat_mode_all;
                  break;
               }
               default:
               {
                  break;
               }
            }
            MenuItem radioButton=repeatMenu.findItem(radioButtonId);
            if (radioButton!=null) 
            {
               radioButton.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 are this class's sound requests; the row comes from pendingItemId because the
    * callback carries only the code. An empty grantResults, as for an interrupted request, counts
    * as denied.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) 
   {
      switch (requestCode) 
      {
         case 1:
         {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
            {
               setAsSound(pendingItemId,RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2:
         {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
            {
               setAsSound(pendingItemId,RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3:
         {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
            {
               setAsSound(pendingItemId,RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            break;
         }
      }
      // Cleared whatever the outcome, so a later grant cannot reuse an old row.
      pendingRequestCode=-1;
      pendingItemId=-1;
   }

   /**
    * The scroll row and current track are saved on every pause, so returning restores the list
    * position.
    */
   @Override
   protected void onPause() 
   {
      super.onPause();
      savePlaylistState();
      retainingInstance=false;
   }

   @Override
   protected void onResume() 
   {
      super.onResume();
   }

   /**
    * Keys here must match the reads in onCreate; the dialog scroll position is read live only
    * while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) 
   {
      super.onSaveInstanceState(outState);
      if (trackInfoItem!=null) 
      {
         outState.putParcelable("GettingTrackInfo",trackInfoItem);
      }
      outState.putString("LastBad7Html",lastBadHtml);
      outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
      if (showingTrackInfo && trackInfoView!=null) 
      {
         View scrollView=trackInfoView.findViewById(R.id.scrollview);
         if (scrollView!=null) 
         {
            trackInfoScrollY=scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY",trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle",trackInfoTitle);
      outState.putString("TrackInfoAlbum",trackInfoAlbum);
      outState.putString("TrackInfoArtist",trackInfoArtist);
      outState.putString("TrackInfoYear",trackInfoYear);
      outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
      outState.putString("TrackInfoDescription",trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady",refreshSpinning);
      outState.putBoolean("NeedRefreshAction",needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
      outState.putString("StatusText",statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) 
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * For expandable playlists, coming back re-expands when the manager last expanded, or reloads a
    * saved copy up to one day old when it last saved.
    */
   @Override
   protected void onRestart() 
   {
      super.onRestart();
      if (playlistExpandable) 
      {
         AdHelper.refresh();
         PlaylistStatus status=Audio158744_PlaylistManager.getStatus(this);
         if (status==PlaylistStatus.EXPANDED) 
         {
            expandPlaylist();
         } 
         else if (status==PlaylistStatus.SAVED) 
         {
            loadPlaylist(24*60*60*1000);
         }
      }
   }

   /**
    * Marks a configuration change in progress; retainingInstance is cleared on the next onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() 
   {
      retainingInstance=true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds once per start cycle, registers the three receivers and refreshes the controls. The
    * null checks keep receivers from being registered twice before onStop clears them.
    */
   @Override
   protected void onStart() 
   {
      super.onStart();
      playerType=PodcastPreferences.getPlayerType(this);
      if (!serviceBound) 
      {
         if (!serviceBindRequested) 
         {
            serviceBindRequested=true;
            // bindService does not call onStartCommand, so this action only names the binding
            // intent.
            Intent serviceIntent=new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",null,this,AudioService.class);
            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",0);
            bindService(serviceIntent,playerConnection,Context.BIND_AUTO_CREATE);
         }
      }
      if (audioServiceReceiver==null) 
      {
         IntentFilter filter=new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver=new AudioServiceReceiver();
         if (audioServiceReceiver!=null) 
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
         }
      }
      if (setRingtoneReceiver==null) 
      {
         IntentFilter filter=new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver=new SetRingtoneReceiver();
         if (setRingtoneReceiver!=null) 
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver,filter);
         }
      }
      if (playlistManagerReceiver==null) 
      {
         IntentFilter filter=new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158744.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver=new PlaylistManagerReceiver();
         if (playlistManagerReceiver!=null) 
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
         }
      }
      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
    * the cache scan, unbinds, unregisters, and drops cached views so they are looked up again on
    * return.
    */
   @Override
   protected void onStop() 
   {
      super.onStop();
      if (playlistExpandable) 
      {
         if (!Audio158744_PlaylistManager.isSavingOrExpanding(this)) 
         {
            savePlaylist();
         }
      }
      if (cacheUpdateTask!=null) 
      {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask=null;
      }
      if (serviceBound) 
      {
         // Clearing serviceBindRequested lets the next onStart bind again; audioService keeps its
         // reference until onDestroy.
         unbindService(playerConnection);
         serviceBound=false;
         serviceBindRequested=false;
      }
      if (audioServiceReceiver!=null) 
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver=null;
      }
      if (setRingtoneReceiver!=null) 
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver=null;
      }
      if (playlistManagerReceiver!=null) 
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver=null;
      }
      trackTitleView=null;
      seekBar=null;
      stopRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint() 
   {
   }	

   /**
    * On return from the write-settings screen the grant is rechecked with canWriteSettings rather
    * than read from resultCode; a granted request continues to the storage-permission step.
    */
   @Override
   protected void onActivityResult(int requestCode,int resultCode,Intent intent) 
   {
      if (requestCode==WRITE_SETTINGS_REQUEST_CODE) 
      {
         if (canWriteSettings()) 
         {
            if (pendingRequestCode!=-1 && pendingItemId!=-1) 
            {
               setAsSoundWithPermission(pendingRequestCode,pendingItemId);
            }
         }
         else 
         {
            pendingRequestCode=-1;
            pendingItemId=-1;
         }
      }
      super.onActivityResult(requestCode,resultCode,intent);
   }

   @Override
   public void onBackPressed() 
   {
      super.onBackPressed();
   }

}
