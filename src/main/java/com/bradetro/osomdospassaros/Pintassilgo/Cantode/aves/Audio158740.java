/*
 * Runs a playlist-style audio player screen. It builds the track list from resource arrays, or
 * gets it loaded or expanded by a separate playlist manager service, and shows it in a
 * RecyclerView. It drives a bound AudioService with intents, and the service reports back through
 * local broadcasts. Inner receivers turn those broadcasts into seek bar, time, title and
 * play/pause updates, and adopt newly loaded playlists by syncing them into the service. The
 * service binding, the receivers and cached views such as seekBar and trackTitleView exist only
 * between onStart and onStop, so most methods check them for null. Shuffle and repeat modes
 * persist in a private preferences file, and context-menu actions cover track info dialogs,
 * sharing, cache downloads and setting a track as a ringtone, notification or alarm sound.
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
import android.support.v7.app.AlertDialog;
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

public class Audio158740 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Receives the audio service's local broadcasts while the activity is started; onStart
    * registers it and onStop unregisters it and drops the reference. Every action is ignored
    * unless the service is playing the same playlist as this screen, so a service busy with
    * another playlist never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // isPlayingCurrentPlaylist is false when the service isn't bound yet or no playlist
         // exists, so early broadcasts during startup are dropped too; updateControls brings the
         // screen up to date once the connection arrives.
         if (!isPlayingCurrentPlaylist()) return;
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
            intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // and NullPointerException when the state extra is missing, so the sender must always
            // include a valid state name.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
               // A new track is starting: take the title from the service, show the pause button,
               // stop any paused-time blinking and reset the position display to the start before
               // position broadcasts arrive.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) seekBar.setProgress(0);
                  String timeString = "0:00";
                  setCurrentTimeText(timeString);
                  break;
               case Playing:
                  // updateControls reloads the duration, position and title and restarts the
                  // once-a-second seek polling, which stops by itself whenever the service is not
                  // playing.
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  // While paused the current-time label blinks; every other state calls
                  // stopTimeBlink, which also forces the label visible so it can't be left hidden
                  // mid-blink.
                  if (blinker != null) blinker.start();
                  break;
               case Stopped:
                  // seekBar is set to null in onStop, so a Stopped broadcast after a restart must
                  // look the view up again before resetting it.
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  String timeString2 = "0:00";
                  setCurrentTimeText(timeString2);
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  // The title is blanked only when it shows something other than the no-track
                  // placeholder, so the placeholder text survives a stop.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
            // The field is read once into a local so the null check below stays valid for the rest
            // of this branch.
            SeekBar seekBar = Audio158740.this.seekBar;
            if (seekBar == null) return;
            int pos = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            // The same value drives both the seek bar and the text, so the bar's max must be in
            // the same units; updateControls sets it from getDuration.
            String timeString = TimeFormatter.format(pos);
            setCurrentTimeText(timeString);
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the no-track placeholder; a real text is replaced by
            // a blank when the service is stopped and the title isn't the placeholder, which
            // mirrors the Stopped branch so a late text broadcast can't bring back a stopped
            // track's title.
            if (s == null || s.length() == 0) {
               s = getString(R.string.no_track);
            } else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
               s = "";
            }
            setTrackTitle(s);
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
            // A service error message replaces the track title; a missing message leaves the title
            // unchanged.
            String s = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
            if (s != null) {
               setTrackTitle(s);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives results from the playlist manager service. LOADED and EXPANDED both adopt the
    * manager's current playlist, keep the stored shuffle and repeat modes, sync it into the audio
    * service and rebind the adapter; NOT_LOADED falls back to expanding from resources, and only
    * an expansion error ends the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it tests the old playlist; it is
            // also true when the service has no playlist at all, letting a fresh service take the
            // new one.
            boolean wasPlayingPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches(playlist));
            // The modes are read before playlist is replaced because, when no preferences file is
            // available, getRepeatMode and getShuffleMode fall back to the playlist field.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio158740_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist keeps the service's current track where possible;
               // setupAdapter then shows the new list and may consume a pending auto-play.
               syncServicePlaylist(playlist);
               setupAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A freshly loaded playlist is written back through the manager; the EXPANDED
               // branch skips this step.
               saveCurrentPlaylist();
               // The service gets the new playlist object only when it was playing this playlist
               // or had none, so a service busy with another playlist is left alone.
               if (wasPlayingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateControls();
               // After a reload the paused-time blink is restarted if the service is paused on
               // this playlist, because updateControls only resets the controls.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) blinker.start();
               }
            }
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so the list is rebuilt from the resource arrays;
            // expandPlaylist also starts the refresh animation that the EXPANDED or ERROR
            // broadcast later ends.
            expandPlaylist();
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlayingPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio158740_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               setupAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (wasPlayingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The animation ends even when the manager returned no playlist, so the spinner can't
            // stay on after an empty expansion.
            endRefreshAnimation();
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.ERROR".equals(action)) {
            String s = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
            // Only an ERROR_EXPANDING status stops the animation; valueOf throws if the status
            // extra names no PlaylistStatus.
            if (s != null && PlaylistStatus.valueOf(s) == PlaylistStatus.ERROR_EXPANDING) {
               endRefreshAnimation();
            }
         }
      }
   }

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume a
    * pending ringtone, notification or alarm request.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * File name given to the playlist manager for load, save and expand, so all three work on the
    * same stored playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio158740_playlist.json";
   /**
    * Name given to every playlist this screen builds, whether from resources or by expansion.
    */
   private static final String PLAYLIST_ID = "Audio158740/playlist_623573_341420_158740";

   /**
    * Intent extras read in onCreate: a track index to auto-play, and a flag that suppresses
    * auto-play when the screen is opened from a notification.
    */
   private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
   private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
   private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or pending
    * track info dialog and the refresh state survive recreation.
    */
   private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String EXTRA_STATUS_TEXT = "StatusText";
   private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
   private static final String EXTRA_TRACK_TITLE = "TrackInfoTitle";
   private static final String EXTRA_TRACK_ALBUM = "TrackInfoAlbum";
   private static final String EXTRA_TRACK_ARTIST = "TrackInfoArtist";
   private static final String EXTRA_TRACK_YEAR = "TrackInfoYear";
   private static final String EXTRA_TRACK_SHOUTCAST = "TrackInfoShoutcast";
   private static final String EXTRA_TRACK_DESCRIPTION = "TrackInfoDescription";
   private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

   private static final String EXTRA_SPINNING = "StartProgressWhenActionReady";

   /**
    * Keys in the activity's own preferences, written by savePlaybackState; LAST_POSITION is read
    * back by setupAdapter to restore the list scroll.
    */
   private static final String LAST_POSITION = "listIndex";
   private static final String LIST_POSITION = "currentTrack";
   private static final String PLAYER_STATE = "playerState";

   /**
    * Keys in the shared preferences file from getPrefs that hold the chosen shuffle and repeat
    * modes by enum name.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   private static boolean firstRun = true;
   /**
    * Shared by all instances; only isParentReachable uses it.
    */
   private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

   /**
    * -1 means not yet resolved; onCreate fills it from the theme, and sharing uses it to pick a
    * fallback label.
    */
   int accentColor = -1;

   /**
    * Tint for the play, pause, previous and next buttons, the time and title texts and active
    * indicators; applyAccentColor overwrites it from the toolbar title color or theme.
    */
   private int activeColor = -536870913;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Binding callback for the audio service. On connect it stores the service, refreshes the
    * controls, reconciles the service's playlist with this screen's, and consumes any pending
    * auto-play request.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // Later code checks audioService for null, so a binder whose service reference yields
         // null is tolerated rather than assumed present.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updateControls();
         if (audioService != null && isPlayingCurrentPlaylist() &&
               audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
         }
         // Three cases: a service with no or an empty playlist takes this one without starting; a
         // service holding a matching playlist is kept and its instance replaces ours, so indexes
         // and state are shared; a service on a different playlist is left alone.
         if (playlist != null && audioService != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl == null || pl.size() == 0) { // No current playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
            } else if (playlist.matches(pl)) {
               playlist = pl;
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(pl);
               }
            }
            // Auto-play may start only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback nor resumes this list from its paused
            // spot. Example: launched with autoPlayTrack 3 and a stopped service, track 3 plays;
            // if the service is playing, the request is dropped.
            boolean canAutoPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (canAutoPlay) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };
   /**
    * Text last shown as the track title; setTrackTitle keeps it in step, it is saved in the
    * bundle, and several checks compare it against the no-track placeholder.
    */
   private String statusText;
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is requested, before the connection arrives, so a second onStart
    * doesn't bind again; onStop clears both flags after unbinding.
    */
   private boolean serviceStarted = false;
   private boolean retainingConfig;
   private LocalBroadcastManager localBroadcast;

   private int lastRotation = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Visibility to apply on the blinker's next tick.
    */
   private boolean timeVisible = false;
   // Toggles the current time view while playback is paused
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each tick applies and then flips the flag, so the label alternates between visible and
         // invisible while paused.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });
   /**
    * Polls the service position once a second while playing and reposts itself; it stops on its
    * own once the service is no longer playing, and updateControls posts it again.
    */
   private Runnable seekRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null && seekBar != null) {
            int pos = audioService.getPosition();
            // A position of -1 means the service has none yet, so the time text shows the start
            // instead of formatting -1.
            if (pos != -1) {
               seekBar.setProgress(pos);
               String timeString = TimeFormatter.format(pos);
               setCurrentTimeText(timeString);
            } else {
               seekBar.setProgress(pos);
               String timeString = "0:00";
               setCurrentTimeText(timeString);
            }
            if (audioService.isPlaying()) seekBar.postDelayed(seekRunnable, 1000);
         }
      }
   };

   /**
    * A pending auto-play needs both a playlist and a bound service, so setupAdapter and
    * onServiceConnected each try to consume it, whichever runs last with both present.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * The running metadata fetch for the track info dialog; cancelled when the progress dialog is
    * cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoLoader;

   /**
    * Track info texts filled by setTrackInfo, shown by onPrepareDialog and saved in the bundle so
    * the dialog reopens with the same content.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose info is being fetched; fetch callbacks compare it by identity and drop results
    * for an item that is no longer pending.
    */
   AudioItem pendingTrackItem;
   int trackInfoScrollY;
   boolean showingTrackInfo;
   /**
    * A live-stream URL recorded as failing; isNewBadHtml skips the stream metadata fetch for it.
    * Saved and restored with the instance state.
    */
   volatile String lastBadHtml;
   private View trackInfoView;

   /**
    * Remembers a requested refresh animation when the menu item doesn't exist yet;
    * onCreateOptionsMenu starts it once the menu is built.
    */
   private boolean refreshAnimating;
   /**
    * Decides whether the refresh menu item is kept; set when the playlist is expandable.
    */
   private boolean refreshNeeded;
   private MenuItem refreshItem;
   private Toast toast = null;
   private boolean playlistExpandable;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * With a preferences file the stored name always wins, defaulting to OFF, because getString
    * never returns null when given a default; the playlist, service and OFF fallbacks apply only
    * when no preferences file is returned. An unknown stored name makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(
               prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }
   /**
    * Same lookup order as getRepeatMode: stored name first, defaulting to SEQUENTIAL, then the
    * playlist, the service and finally SEQUENTIAL when no preferences file is available.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(
               prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }
   /**
    * Tint for indicators that are off; applyAccentColor derives it from the active color.
    */
   private int inactiveColor = -536870913;
   /**
    * These flags decide which sound items the context menu offers and whether the matching
    * selections act.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private Playlist playlist;

   /**
    * Uses matches rather than identity, so a reloaded copy of the same playlist still counts as
    * the one the service is playing.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null &&
         playlist.matches(audioService.getPlaylist());
   }

   /**
    * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
    * none, which hides the ringtone option and blocks setting a ringtone.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expanding the refresh item's action view serves as the spinning indicator.
    */
   private void beginRefreshAnimation() {
      // Without a menu item yet, the animation is started once the options menu is created
      if (refreshItem != null) {
         // The flag is cleared because the animation is now running; it only stays true while it
         // waits for the menu.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      } else {
         refreshAnimating = true;
      }
   }

   private void endRefreshAnimation() {
      if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      refreshAnimating = false;
   }
   /**
    * The argument means the service is playing; the pause button is shown only when that holds and
    * the service's playlist is this one, and otherwise the play button is shown, so exactly one of
    * the two is visible.
    */
   private void updatePlayPauseButtons(boolean show) {
      int playing = show && isPlayingCurrentPlaylist() ? View.VISIBLE : View.GONE;
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         if (playing == View.VISIBLE) playButton.setVisibility(View.GONE);
         else playButton.setVisibility(View.VISIBLE);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (playing == View.VISIBLE) pauseButton.setVisibility(View.VISIBLE);
         else pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * The SAVE intent carries only the file name, so the playlist is handed over through the
    * manager's current-playlist holder, which must be set before the service starts.
    */
   private void saveCurrentPlaylist() {
      Intent savePlaylistIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.SAVE",
            null, Audio158740.this, Audio158740_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio158740_PlaylistManager.setCurrentPlaylist(playlist);
      startService(savePlaylistIntent);
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
    * player state and current index; commit writes synchronously, so the values are on disk before
    * onPause returns.
    */
   private void savePlaybackState() {
      if (layoutManager == null) return;
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
      if (savedValues == null) return;
      SharedPreferences.Editor prefsEditor = savedValues.edit();
      if (prefsEditor == null) return;
      prefsEditor.putInt(LAST_POSITION, listIndex);
      if (playlist != null) {
         prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
         prefsEditor.putInt(LIST_POSITION, playlist.getCurrentIndex());
      }
      prefsEditor.commit();
   }

   /**
    * A named preferences file, separate from the activity-scoped getPreferences used for scroll
    * and playback state.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The manager loads the saved playlist file; a saved copy older than maxAgeMillis is handled by
    * the manager, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent refreshIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.LOAD",
            null, Audio158740.this, Audio158740_PlaylistManager.class);
      refreshIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      refreshIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(refreshIntent);
   }

   /**
    * Builds an empty automatic playlist with the current modes and the class name as id, stores it
    * as the manager's current playlist, and asks the manager to fill it from the four resource
    * arrays and save it; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
    */
   private void expandPlaylist() {
      final Intent expandIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio158740_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio158740.this);
      builder.name = PLAYLIST_ID;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio158740_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158740_track_files);
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158740_track_titles);
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158740_track_descriptions);
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158740_track_types);
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      beginRefreshAnimation();
   }

   /**
    * statusText is updated even when the view can't be found, so the text is still saved with the
    * instance state.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) trackTitleView.setText(title);
   }

   private void setCurrentTimeText(String s) {
      if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) currentTimeView.setText(s);
   }

   private void setTotalTimeText(String s) {
      if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) totalTimeView.setText(s);
   }

   /**
    * The playlist's current index is set first, then the item is fetched from the adapter; nothing
    * is sent when the adapter has no item at that index or the service isn't bound.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) playlist.setCurrentIndex(trackIndex);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem playItem = (AudioItem) (adapter != null ? adapter.getItem(trackIndex) : null);
      if (playItem != null && audioService != null) {
         // Ensure the current playlist in the service is synced with the activity's version
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoStart(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio158740.this, audioService.getClass());
         playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
         startService(playIntent);
         // Clearing the cached view makes updateControls treat the title as unset and reload it
         // from the service for the new track.
         trackTitleView = null;
         // Binding with the play intent lets onServiceConnected refresh the controls once the
         // connection arrives; when already bound they are refreshed right away.
         if (!serviceBound) {
            serviceStarted = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
         } else updateControls();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name, reusing the parameter to hold the string
    * resource id; any other type throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            type = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            type = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            type = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(type);
   }
   /**
    * Shuffles this screen's playlist when turning shuffle on, then updates the service's playlist;
    * that one is shuffled only when its order differs from ours, so one shared order isn't
    * shuffled twice. The mode is persisted and the optional message shown as a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String statusMsg) {
      Playlist pl;
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
      }
      if (audioService != null) {
         pl = audioService.getPlaylist();
      } else pl = null;
      if (pl != null) {
         pl.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true)) {
            pl.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(PLAYLIST_MODE, mode.name());
            prefsEditor.commit();
         }
      }
      if (statusMsg != null && statusMsg.length() > 0) {
         showToast(statusMsg);
      }
   }

   /**
    * SHUFFLE keeps the current drawable and only applies the active tint; other modes reset the
    * drawable and apply the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator == null) return;
      switch (mode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service and this playlist, updates the indicator and persists the
    * mode name; the message is shown only when non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(REPEAT_MODE, mode.name());
            prefsEditor.commit();
         }
      }
      if (statusMsg != null && statusMsg.length() > 0) {
         showToast(statusMsg);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
    * apart only by the inactive or active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator == null) return;
      switch (mode) {
         case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeAttrs.resolveColor(Audio158740.this, R.attr.colorPrimary));
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * A single Toast is reused, so rapid toggles replace the text shown instead of queuing a new
    * toast for each tap.
    */
   private void showToast(String message) {
      if (message == null || message.length() <= 0) return;
      if (toast == null) {
         // First time through, create a Toast
         toast = Toast.makeText(Audio158740.this, "", Toast.LENGTH_SHORT);
      }
      // Set the status message in the Toast
      if (toast != null) {
         toast.setText(message);
         toast.show();
      }
   }

   /**
    * The same listener receives both buttons, so callers switch on the button id; the cancel
    * listener covers back-press and outside taps.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
   }

   private int toolbarColor;

   /**
    * A titleColor of -1 means none was supplied, so the toolbar theme's foreground color is used
    * when that theme exists; otherwise activeColor keeps its previous value. The inactive color is
    * derived from the active one, then every control is re-tinted.
    */
   private void applyAccentColor(int titleColor) {
      // Get the color to use for the play, pause, and track title controls
      int toolbarTheme;
      if (titleColor != -1) {
         activeColor = titleColor;
      } else {
         toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeAttrs.getForegroundColor(
                  ThemeAttrs.getThemedContext(this, toolbarTheme));
         }
      }
      // The shuffle and repeat indicators use the inactive color
      inactiveColor = activeColor;
      toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeAttrs.getInactiveColor(
               ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
      }
      // Update the view colors
      ImageView playControl = (ImageView) findViewById(R.id.play);
      if (playControl != null) { playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
      ImageView pauseControl = (ImageView) findViewById(R.id.pause);
      if (pauseControl != null) { pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) { title.setTextColor(activeColor); }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) { currentTime.setTextColor(activeColor); }
      ImageView prevControl = (ImageView) findViewById(R.id.prev);
      if (prevControl != null) { prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
      ImageView nextControl = (ImageView) findViewById(R.id.next);
      if (nextControl != null) { nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) { shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) { repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) { totalTime.setTextColor(activeColor); }
   }

   /**
    * Menu item ids carry the track index and group ids pick the action handled in
    * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
    * share; the ringtone item also needs telephony.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int viewIndex) {
      if (playlist == null || !playlist.isValidIndex(viewIndex)) return;
      final AudioItem item = playlist.getItem(viewIndex);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, viewIndex, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
         menu.add(1, viewIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, viewIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, viewIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, viewIndex, 0, R.string.audio_context_menu_share);
      }
   }

   private AudioCacheService cacheService;

   /**
    * Background pass that reconciles the cache service's records with files on disk and with the
    * player's state, returning true when any record changed so onPostExecute redraws the list;
    * activity is read without a null check and must be assigned before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio158740 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean notify = false;
         // Without a playlist or a bound cache service there is nothing to reconcile and no redraw
         // is requested.
         if (activity.playlist == null || activity.cacheService == null) {
            if (activity.playlist != null) {
               AudioCacheService service = activity.cacheService;
            }
            return new Boolean(false);
         }
         // When caching is disabled the file-exists checks below are false, so pinned items are
         // unpinned and DOWNLOADED items reset to NONE.
         boolean recheckCache = CacheSettings.isCacheEnabled();
         boolean manageDownloads = CacheSettings.isAutoDownloadEnabled();
         if (activity.audioService != null) {
            // The player's current item counts only when the service is on this playlist;
            // otherwise the empty item makes every isCurrent false.
            boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem currentAudioItem = samePlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
               // Cancellation is checked per item, so the cancel in onStop ends the pass early and
               // returns what has changed so far.
               if (isCancelled()) return new Boolean(notify);
               AudioItem item = activity.playlist.getItem(i);
               if (item == null) {
                  continue;
               }
               String uri = item.uri;
               boolean isCurrent = item.isSameAs(currentAudioItem);
               if (activity.cacheService.hasItem(uri)) {
                  CacheItem cacheItem = activity.cacheService.getItem(uri);
                  if (cacheItem.downloaded) {
                     // Item is pinned, unpin it if the cached file is missing
                     boolean cacheFileExists = recheckCache &&
                        activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (!cacheFileExists) {
                        activity.cacheService.setDownloaded(uri, false); // Unpin the file
                        notify = true;
                     }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     // Cached file exists, check if it still exists
                     boolean cachedFileExists = recheckCache && activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (cachedFileExists) { // Mark as pinned
                        activity.cacheService.setDownloaded(uri, true);
                     } else { // Item has a cached file but the file no longer exists
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                     }
                     notify = true;
                  }
                  CacheItem.CacheState state = cacheItem.state;
                  // Queued items start downloading only when auto-download is on and the item is
                  // downloadable and not a live stream.
                  if (manageDownloads && state == CacheItem.CacheState.QUEUED) {
                     if (item.isDownloadable() && !item.type.isLiveStream()) {
                        activity.cacheService.startDownload(item.uri);
                     }
                  } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                     // Any item still marked PLAYING or STREAMING that is not the player's current
                     // item is marked STOPPED.
                     if (!samePlaylist || !isCurrent) {
                        // Item is listed as playing but it has been stopped
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        notify = true;
                     }
                  }
               }

               // The current item's record follows the player: STREAMING or PLAYING while playing,
               // PAUSED while paused.
               if (samePlaylist && isCurrent) {
                  // Mirror the player state of the current item
                  if (activity.audioService.isPlaying()) {
                     if (activity.audioService.isStreaming()) {
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                     } else {
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                     }
                     notify = true;
                  } else if (activity.audioService.isPaused()) {
                     activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                     notify = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            // Look for cached files that no longer exist
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
               if (isCancelled()) return new Boolean(notify);
               AudioItem item = activity.playlist.getItem(i);
               if (item == null) {
                  continue;
               }
               String uri = item.uri;
               if (activity.cacheService.hasItem(uri)) {
                  CacheItem cacheItem = activity.cacheService.getItem(uri);
                  if (cacheItem.downloaded) {
                     // Item is pinned, unpin it if the cached file is missing
                     boolean cacheFileExists = recheckCache &&
                           activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                           new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (!cacheFileExists) {
                        activity.cacheService.setDownloaded(uri, false); // Unpin the file
                        notify = true;
                     }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     // Cached file exists, check if it still exists
                     boolean cachedFileExists = recheckCache && activity.cacheService != null &&
                           cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                           new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (cachedFileExists) { // Mark as pinned
                        activity.cacheService.setDownloaded(uri, true);
                     } else { // Item has a cached file but the file no longer exists
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                     }
                     notify = true;
                  }
               }
            }
         }
         return new Boolean(notify);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The list is redrawn only when the pass finished uncancelled and reported a change.
         Boolean b = (Boolean) result;
         if (!isCancelled() && b &&
               activity.recyclerView != null) {
            // Refresh to update the status icons
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private CacheSyncTask cacheSyncTask;
   private boolean cacheBound;
   /**
    * Binding callback for the cache service; on connect it selects the shared cache file and
    * merges this screen's own cache file, in that order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeCache("Audio158740_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         // Disconnecting drops any queued cache request along with the binding flag.
         pendingCacheTask = null;
      }
   };
   private AudioCacheApi pendingCacheTask;

   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored; other positions go through playTrack, which also does
      // nothing when the adapter has no item there.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * With a real result the title gets the song title appended after a blank line, e.g. title
    * "Intro" and song "Live set" give "Intro", an empty line, then "Live set". The stream status
    * block lists state, listeners, peak, maximum and bitrate; artist, album and year are always
    * cleared.
    */
   private void setTrackInfo(AudioItem item, DownloadResult result) {
      String shoutcast;
      // The result is compared with DownloadResult.empty() by reference, so only that value counts
      // as having no metadata.
      if (result != null && result != DownloadResult.empty()) {
         String separator = System.getProperty("line.separator");
         trackTitle = result.getSongTitle().length() > 0 ?
            item.title + separator + separator + result.getSongTitle() : item.title;
         StringBuilder builder = new StringBuilder()
            .append(getString(result.status != 0 ?
               R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(separator)
            .append(getString(R.string.metadata_current_listeners,
               result.currentListeners, result.uniqueListeners))
            .append(separator)
            .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
            .append(separator)
            .append(getString(R.string.metadata_max_listeners, result.maxListeners))
            .append(separator)
            .append(getString(R.string.metadata_bitrate, result.bitrate));
         shoutcast = builder.toString();
      } else {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackShoutcast = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * May be called from a fetch callback, so the loader and pending item are cleared right away
    * and the dialog work is posted to the main thread: drop the progress dialog, fill the fields,
    * show the info dialog from the top.
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult result) {
      trackInfoLoader = null;
      pendingTrackItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(item, result);
               trackInfoScrollY = 0; // Don't scroll initially
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Created when the activity is constructed, so its posts run on the main thread.
    */
   private final Handler mainHandler = new Handler();

   /**
    * True for any non-null URL other than the one last recorded as failing; a null URL returns
    * false.
    */
   private boolean isNewBadHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   // Brings the service's playlist in line with a newly loaded one, keeping the current track where possible
   private void syncServicePlaylist(Playlist updatedPlaylist) {
      // Needs both a service and a new playlist; a service without a playlist simply takes the new
      // one below.
      if (audioService == null || updatedPlaylist == null) return;
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
         Playlist.checkState();
         // When the service's playlist already equals ours nothing needs remapping; a different
         // playlist that doesn't match the update is left untouched by returning early.
         if (!oldPlaylist.isEqualTo(playlist)) {
            if (!oldPlaylist.matches(updatedPlaylist)) return;
            // The old index is kept when it still points at the service's current item; otherwise
            // the item is looked up in the update by identity, then by URI. Example: old index 2
            // while the service plays an item now at position 5 of the update, so the index
            // becomes 5.
            int trackIndex = oldPlaylist.getCurrentIndex();
            if (trackIndex == -1 ||
                  !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
               // Track index not valid, or points to a different track
               AudioItem track = audioService.getCurrentItem();
               if (track != null) {
                  trackIndex = updatedPlaylist.indexOf(track);
                  if (trackIndex == -1) {
                     trackIndex = updatedPlaylist.indexOfUri(track.uri); // Match URL
                  }
               } else {
                  trackIndex = -1;
               }
            }
            // An index not found in the update leaves the update's own current index unchanged.
            if (updatedPlaylist.isValidIndex(trackIndex)) {
               updatedPlaylist.setCurrentIndex(trackIndex);
            }
         }
         // The service's playback state is copied so the new playlist reports the same state once
         // installed.
         updatedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(updatedPlaylist);
      audioService.startPosition = 0;
   }

   /**
    * Managed dialogs are built once per id and reused; onPrepareDialog fills them on each show.
    * The info view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
    * children.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface d, int which) {
                     // Both closing paths clear the flag, so a closed dialog isn't reopened after
                     // recreation.
                     showingTrackInfo = false;
                  }
               })
            .setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface d) {
                     showingTrackInfo = false;
                  }
               })
            .create();
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds a fresh one; when no loader is running nothing is removed.
            progress.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               });
            return progress;
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (title != null) {
                  title.setText(
                     trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (artist != null) {
                     artist.setText(trackArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (artist != null) artist.setVisibility(View.GONE);
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (album != null) {
                     album.setText(trackAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (album != null) album.setVisibility(View.GONE);
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0) {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (year != null) {
                     year.setText(trackYear);
                     year.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (year != null) year.setVisibility(View.GONE);
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcast != null) {
                     shoutcast.setText(trackShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if (shoutcast != null) shoutcast.setVisibility(View.GONE);
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if (description != null) {
                     description.setText(trackDescription);
                     description.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posting lets the scroll apply after layout; trackInfoScrollY is 0 for a
                        // fresh show and the saved value after recreation.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if (description != null) description.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            AudioItem item = pendingTrackItem;
            if (item != null) {
               // Live streams get a stream metadata fetch unless their URL is the recorded failing
               // one, in which case the info is shown at once without metadata.
               if (item.type.isLiveStream()) {
                  if (isNewBadHtml(item.uri)) {
                     pendingTrackItem = item;
                     final AudioItem item1 = item;
                     TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onMetadataLoaded(DownloadResult result) {
                           // Make sure this item is still the one that is pending
                           if (item1 == pendingTrackItem) {
                              showTrackInfo(item1, result);
                           }
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(callback);
                     trackInfoLoader = task;
                     task.execute(new String[] { item.uri });
                  } else {
                     showTrackInfo(item, DownloadResult.empty());
                  }
               } else {
                  pendingTrackItem = item;
                  final AudioItem item1 = item;
                  TrackInfoTask.Callback callback =
                  new TrackInfoTask.Callback() {
                     @Override
                     public void onMetadataLoaded(DownloadResult result) {
                        // Make sure this item is still the one that is pending
                        if (item1 == pendingTrackItem) {
                           showTrackInfo(item1, result);
                        }
                     }
                  };
                  // Asset tracks are read through a file descriptor from the app's assets, others
                  // through the cache lookup task; both report through the same callback.
                  if (item.isAsset()) {
                     AssetInfoTask task2 = new AssetInfoTask(callback);
                     trackInfoLoader = task2;
                     try {
                        AssetFileDescriptor afd;
                        String folder = playlist != null ? playlist.folder : null;
                        String filename = item.uri;
                        // A non-empty playlist folder is prefixed to the asset path, e.g. folder
                        // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           filename = folder + "/" + filename;
                        }
                        afd = getAssets().openFd(filename);
                        task2.execute(new AssetFileDescriptor[] { afd });
                     } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                           mainHandler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 showTrackInfo(item1, DownloadResult.empty());
                              }
                           });
                        }
                     }
                  } else {
                     CacheInfoTask task = new CacheInfoTask(callback);
                     trackInfoLoader = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            } else {
               // With no pending item, such as after recreation without one, the progress dialog
               // is removed in a later main-thread step.
               if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   @Override
   public void onClick(View view) {
      if (view == null) return;
      int id = view.getId();
      // Play hands this playlist to the service and plays its current index, or index 0 with no
      // playlist; nothing happens until the service is bound.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio158740.this, audioService.getClass());
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, Audio158740.this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, Audio158740.this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // When the service plays this playlist, previous and next go to the service; otherwise
         // only the list's own current index moves and the rows are redrawn.
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, Audio158740.this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(Audio158740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, Audio158740.this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(Audio158740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
         // back to OFF, each with a toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         switch (getRepeatMode()) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * The item id is the track index set in onCreateContextMenu and the group id picks the action.
    * Groups 1 to 3 double as permission request codes, matched again in onRequestPermissionsResult
    * and onActivityResult.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int trackIndex = item.getItemId();
      if (trackIndex == -1) return super.onContextItemSelected(item);
      Audio158740 activity = Audio158740.this;
      switch (item.getGroupId()) {
         case 6:
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null) {
                  trackItem.type.isLiveStream();
                  // pendingTrackItem must be set before showDialog, because preparing the progress
                  // dialog reads it to start the fetch.
                  pendingTrackItem = trackItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         case 1:
            if (ringtoneEnabled) {
               // Setting a system sound needs the write-settings grant first and then storage
               // permission; without the grant the user is asked first and the request resumes in
               // onActivityResult.
               if (canWriteSettings()) {
                  setSoundWithPermission(1, trackIndex);
               } else {
                  requestWriteSettingsAndSet(1, trackIndex);
               }
               return true;
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(2, trackIndex);
               } else {
                  requestWriteSettingsAndSet(2, trackIndex);
               }
               return true;
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(3, trackIndex);
               } else {
                  requestWriteSettingsAndSet(3, trackIndex);
               }
               return true;
            }
            break;
         case 4:
            Intent shareIntent = null;
            if (shareEnabled) {
               String dialogText = null;
               if (playlist != null) {
                  AudioItem listItem = activity.playlist.getItem(trackIndex); // Returns null if index is invalid
                  if (listItem != null) {
                     dialogText = activity.getNowPlayingText(listItem);
                  } else {
                     Toast.makeText(Audio158740.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio158740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               // An empty text falls back to the listening-to message with the accent color's
               // label, and the text is shared as plain text.
               if (dialogText != null) {
                  if (dialogText.length() == 0) {
                     dialogText = activity.getString(R.string.listening_to, ThemeColors.getLabel(activity, accentColor));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, dialogText);
               }
               if (shareIntent != null) {
                  activity.startActivity(shareIntent);
                  return true;
               }
            }
            break;
         // Download and then play: the play intent carries the track index, playlist id, manager
         // prefix, title and a pending intent that reloads the playlist. Fresh request codes keep
         // each track's pending intents distinct, since pending intents that differ only in extras
         // would otherwise be treated as the same one.
         case 11:
            if (playlist != null) {
               AudioItem item1 = activity.playlist.getItem(trackIndex);
               if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                  int requestCode = IdGenerator.next();
                  final Playlist queuePlaylist = playlist;
                  String tempTitle = item1.title;
                  Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                        null, Audio158740.this, AudioService.class);
                  serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
                  serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                  if (queuePlaylist != null) {
                     serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", queuePlaylist.id);
                  }
                  serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio158740_PlaylistManager.getActionPrefix());
                  if (tempTitle != null && !tempTitle.isEmpty()) {
                     serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", tempTitle);
                  }
                  Intent loadIntent = Audio158740_PlaylistManager.createLoadIntent(Audio158740.this, PLAYLIST_FILENAME);
                  PendingIntent loadPendingIntent = PendingIntent.getService(Audio158740.this,
                     IdGenerator.next(), loadIntent, 0);
                  serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  PendingIntent playPendingIntent = PendingIntent.getService(Audio158740.this,
                     requestCode, serviceIntent, 0);
                  // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
                  // with autoplay asks the service to start.
                  if (playPendingIntent != null) {
                     if (cacheService != null) {
                        cacheService.download(item1.uri, false, true, playPendingIntent);
                     } else {
                        Intent cacheIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                        cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(cacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(Audio158740.this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                  }
                  return true; // Handled
               }
            }
            break;
         // Download without playing, through the bound cache service or a DOWNLOAD intent with
         // autoplay off; live streams and non-downloadable items are skipped.
         case 12:
            if (playlist != null) {
               AudioItem item1 = activity.playlist.getItem(trackIndex);
               if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.startDownload(item1.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                     cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  return true; // Handled
               }
            }
            break;
         // Cancelling needs a bound cache service; otherwise the selection falls through
         // unhandled.
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem item1 = activity.playlist.getItem(trackIndex);
               if (item1 != null) {
                  cacheService.cancelDownload(item1.uri);
                  return true; // Handled
               }
            }
            break;
         case 14:
         case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            if (audioService != null &&
                  playlist != null && playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
               return true; // Handled
            }
            break;
         case 17:
            if (audioService != null &&
                  playlist != null && playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
               return true; // Handled
            }
            break;
         // Resetting progress seeks the playing track to the start and clears its stored progress;
         // for a track not playing only the stored progress is cleared, which needs the cache
         // service.
         case 18:
            if (audioService != null && playlist != null) {
               boolean progressReset = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                  }
                  progressReset = true;
               } else if (cacheService != null) {
                  // Not currently playing, but there is a cache service, so reset the progress
                  cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                  progressReset = true;
               }
               if (progressReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true; // Handled
                  }
               }
            }
            break;
         // Deletes the cached file, through the bound cache service or a DELETE intent when
         // unbound.
         case 19:
            if (playlist != null) {
               AudioItem item1 = activity.playlist.getItem(trackIndex);
               if (item1 != null) {
                  if (cacheService != null) {
                     cacheService.deleteFile(item1.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                     startService(cacheIntent);
                  }
                  return true; // Handled
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      // Cases that break out of the switch end here and report the item as consumed.
      return true;
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      localBroadcast = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio158740_activity_title);
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id declared in the inflated layout instead of overriding it.
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) repeatButton.setOnClickListener(this);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (accentColor == -1) {
         accentColor = ThemeColors.getAccentColor(this);
      }
      boolean trackInfoPending;
      if (bundle != null) {
         trackInfoPending = bundle.getBoolean(EXTRA_SHOWING_TRACK_INFO);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = bundle.getString(EXTRA_LAST_BAD_HTML);
         // A saved pending item means a fetch was running, which counts as a pending info dialog
         // too.
         pendingTrackItem = (AudioItem) bundle.getParcelable(EXTRA_GETTING_TRACK_INFO);
         if (pendingTrackItem != null) {
            trackInfoPending = true;
         }
         trackTitle = bundle.getString(EXTRA_TRACK_TITLE);
         trackAlbum = bundle.getString(EXTRA_TRACK_ALBUM);
         trackArtist = bundle.getString(EXTRA_TRACK_ARTIST);
         trackYear = bundle.getString(EXTRA_TRACK_YEAR);
         trackShoutcast = bundle.getString(EXTRA_TRACK_SHOUTCAST);
         trackDescription = bundle.getString(EXTRA_TRACK_DESCRIPTION);
         trackInfoScrollY = bundle.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
         statusText = bundle.getString(EXTRA_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshAnimating = bundle.getBoolean(EXTRA_SPINNING);
         refreshNeeded = bundle.getBoolean(EXTRA_REFRESH_NEEDED);
         playlistExpandable = bundle.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
      } else {
         trackInfoPending = false;
      }
      Intent intent = getIntent();
      boolean fromNotification;
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
         fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      } else {
         fromNotification = false;
      }
      // Only a fresh launch that didn't come from a notification auto-plays; recreation never
      // does.
      autoPlayPending = bundle == null && !fromNotification;
      // When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
      // broadcast, while a fixed one is built from the resource arrays right here.
      if (!Audio158740_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio158740_track_types, R.array.Audio158740_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // A saved playlist up to one day old is accepted unless track info is being restored
            startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = PLAYLIST_ID;
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio158740_track_files,
                  R.array.Audio158740_track_titles,
                  R.array.Audio158740_track_descriptions,
                  R.array.Audio158740_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            setupAdapter();
         }
      } else {
         // When the manager is already busy, expandability is computed only on a fresh start,
         // since recreation restores both flags from the bundle; a running expansion resumes the
         // spinner.
         if (bundle == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio158740_track_types, R.array.Audio158740_track_files);
         }
         if (Audio158740_PlaylistManager.isExpanding(this)) {
            beginRefreshAnimation();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      applyAccentColor(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) beginRefreshAnimation();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      Audio158740 activity = Audio158740.this;
      switch (item.getItemId()) {
         case R.id.share:
            String shareString = "";
            String title = "";
            AudioItem currentItem;
            if (audioService != null && audioService.hasTrack()) {
               title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track))) {
                  shareString = getString(R.string.listening_to, title);
               }
               currentItem = audioService.getCurrentItem();
               if (currentItem == null) {
               } else if (currentItem.isRemote()) {
                  if (shareString.length() > 0) shareString += " ";
                  shareString += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareString = activity.getNowPlayingText(playlist.getCurrentItem());
            }
            if (shareString.length() == 0) {
               shareString = activity.getString(R.string.listening_to, ThemeColors.getLabel(activity, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio158740.this, audioService.getClass()));
            }
            break;
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // These shuffle entries leave handled false, so the item also goes to the superclass
         // handler.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat entries need a playlist; without one they are left to the superclass handler.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(Audio158740.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         default:
            handled = false;
      }
      // Handled items return at once; the rest count as handled only if the superclass also
      // reports them handled.
      if (handled == true) return true; // Handled
      if (!super.onOptionsItemSelected(item)) handled = false;
      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Runs on every pause, so scroll position and playback state are stored before the activity
      // may be killed.
      savePlaybackState();
      retainingConfig = false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio158740_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (pendingTrackItem != null) {
         bundle.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
      }
      bundle.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
      bundle.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }
      bundle.putString(EXTRA_TRACK_TITLE, trackTitle);
      bundle.putString(EXTRA_TRACK_ALBUM, trackAlbum);
      bundle.putString(EXTRA_TRACK_ARTIST, trackArtist);
      bundle.putString(EXTRA_TRACK_YEAR, trackYear);
      bundle.putString(EXTRA_TRACK_SHOUTCAST, trackShoutcast);
      bundle.putString(EXTRA_TRACK_DESCRIPTION, trackDescription);
      bundle.putBoolean(EXTRA_SPINNING, refreshAnimating);
      bundle.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
      bundle.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      bundle.putString(EXTRA_STATUS_TEXT, statusText);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio158740_activity_title);
   }
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_REQUEST) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
               setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }


   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceStarted) {
         serviceStarted = true;
         Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
               null, Audio158740.this, AudioService.class);
         playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
         bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // Create and register the broadcast receiver to get messages from the media player
      if (audioReceiver == null) {

         IntentFilter audioServiceIntentFilter =
               new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
         audioServiceIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
         audioServiceIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
         audioServiceIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
         audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, audioServiceIntentFilter);
      }
      if (ringtoneReceiver == null) {
         IntentFilter setRingtoneIntentFilter =
               new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
         setRingtoneIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
         setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
      }

      if (playlistReceiver == null) {
         IntentFilter playlistManagerIntentFilter =
               new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerIntentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158740.PlaylistManager.broadcast.ERROR");
         playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
      }

      updateControls();
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio158740_PlaylistManager.isSavingOrExpanding(this)) {
         saveCurrentPlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarted = false;
      }
      if (audioReceiver != null) {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      trackTitleView = null;
      seekBar = null;
      endRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyAccentColor(titleColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   private void updateControls() {
      // The seek bar is looked up on every call, since onStop clears it and the layout may have
      // changed.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) return;
      // Controls are live only when the service plays this playlist; otherwise everything resets
      // to the no-track state and the list is redrawn.
      if (audioService != null && isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when its view isn't cached, there is no text, or the text
            // is the placeholder, so an error message or blank set by a broadcast stays.
            if (trackTitleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int cp = audioService.getPosition();
            if (cp != -1) {
               seekBar.setProgress(cp);
               String timeString = TimeFormatter.format(cp);
               setCurrentTimeText(timeString);
            } else {
               seekBar.setProgress(0);
               String timeString = "0:00";
               setCurrentTimeText(timeString);
            }
            int dp = audioService.getDuration();
            if (dp != -1) {
               String timeString = TimeFormatter.format(dp);
               setTotalTimeText(timeString);
            } else setTotalTimeText("0:00");
            if (audioService.isPlaying()) seekBar.postDelayed(seekRunnable, 1000);
         } else {
            seekBar.setProgress(0);
         }
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only user drags seek, so setProgress calls from polling and broadcasts don't feed
               // back into the player; the time text follows the drag even when the service plays
               // another playlist.
               if (fromUser && audioService != null) {
                  if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                  String timeString = TimeFormatter.format(progress);
                  setCurrentTimeText(timeString);
               }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
         });
         updatePlayPauseButtons(audioService.isPlaying());
      } else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTimeBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void stopTimeBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Builds the share text as title plus a bracketed list of album, artist and year; e.g. title
    * "Song", album "A", artist "B", no year gives "Song (A, B)". Remote items append their URI,
    * items without a title use the URI alone, and a null item yields the message with an empty
    * name.
    */
   private String getNowPlayingText(AudioItem item) {
      String s = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            s = title;
            String album = item.album;
            String by = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveBy = by != null && by.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveBy || haveYear) {
               s += " (";
               if (haveAlbum) {
                  s += album;
                  if (haveBy) { s += ", " + by; }
                  if (haveYear) { s += ", " + year; }
               } else if (haveBy) {
                  s += by;
                  if (haveYear) { s += ", " + year; }
               } else if (haveYear) {
                  s += year;
               }
               s += ")";
            }
            if (item.isRemote()) {
               if (s.length() > 0) s += " ";
               s += item.uri;
            }
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) s = item.uri;
         }
      }
      return getString(R.string.listening_to, s);
   }

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Returns "audio_event"; callers discard the result.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   /**
    * Before API 23 no grant is needed to write system settings, so the check always passes there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
         Settings.System.canWrite(this) : true;
   }

   /**
    * Stores the pending code and track before asking; OK opens the system write-settings page for
    * this package and the flow resumes in onActivityResult, while Cancel, any other button or
    * dismissal drop the request.
    */
   private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
   }

   /**
    * Second gate after the write-settings grant: without storage permission it either shows a
    * rationale dialog first or requests at once, with the result in onRequestPermissionsResult.
    * With permission the sound is set immediately, codes 1, 2 and 3 mapping to ringtone,
    * notification and alarm.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio158740.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                              break;
                           default:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                     }
                  });
            return;
         }
         ActivityCompat.requestPermissions(
               this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      } else {
         switch (requestCode) {
            case 1:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * Checks in order that external storage is mounted, the index is valid, the item is not a live
    * stream and, for ringtones, that the device has telephony; only then is the item handed to
    * SetRingtoneService with its folder and sound type.
    */
   private void setTrackAsSound(int trackIndex, int ringtoneType) {
      String storageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
         Toast.makeText(Audio158740.this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist != null) {
         AudioItem item = null;
         if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
         }
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(Audio158740.this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(Audio158740.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            Intent ringtoneIntent = new Intent(Audio158740.this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
         } else {
            Toast.makeText(Audio158740.this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio158740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Creates the adapter once and only swaps its playlist afterwards, restores the saved scroll
    * row, then consumes a pending auto-play under the same stopped-or-paused-elsewhere rule as
    * onServiceConnected.
    */
   private void setupAdapter() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio158740));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt(LAST_POSITION, 0);
         if (layoutManager != null) layoutManager.scrollToPosition(position);
      }
      // Without a playlist or a bound service any pending auto-play is kept for onServiceConnected
      // to consume.
      if (playlist == null || audioService == null) return;
      if (autoPlayTrack >= 0) {
         Playlist audioPlaylist = audioService.getPlaylist();
         boolean playlistLoaded = playlist.matches(audioPlaylist);
         if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      } else {
         if (!autoPlayPending) return;
         Playlist audioPlaylist = audioService.getPlaylist();
         boolean playlistLoaded = playlist.matches(audioPlaylist);
         if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
            playTrack(0);
         }
      }
      // Both auto-play paths end here, so a pending request is cleared whether or not it started
      // playback.
      autoPlayPending = false;
   }
}
