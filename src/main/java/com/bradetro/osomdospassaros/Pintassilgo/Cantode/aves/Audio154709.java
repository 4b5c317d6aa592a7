/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, driving a bound AudioService through intents and redrawing itself
 * from that service's local broadcasts. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by the Audio154709_PlaylistManager service,
 * which hands it back through a static slot and PlaylistManagerReceiver. onStart binds the player
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so every UI
 * update depends on that pairing. Long-pressing a track offers info dialogs, sharing, cache
 * downloads and setting it as ringtone, notification or alarm sound after a two-step permission
 * flow.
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

public class Audio154709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one checker is shared by every instance; it is consulted only by isParentReachable
   * with the "material" key.
   */
  private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

  private static boolean enabled = true;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * All three receivers below are registered on this in-process manager in onStart and removed in
   * onStop, so they hear only broadcasts sent through LocalBroadcastManager inside this app
   * process.
   */
  private LocalBroadcastManager localBroadcast;
  /**
   * Each receiver field is null while unregistered; onStart creates and registers one only when
   * its field is null, so the fields double as registration flags and prevent registering twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * One Toast is reused by showToast so quick mode changes replace its text instead of queueing a
   * stack of toasts.
   */
  private Toast toast = null;
  /**
   * Looked up lazily; onClick wiring in onCreate and updatePlayPauseButtons fill this field only
   * when it is still null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Last text written to the track title view, kept even when the view is missing so it can be
   * saved in the bundle; several paths compare it with the R.string.no_track placeholder to decide
   * whether to overwrite it.
   */
  private String statusText;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi cacheCallback;
  /**
   * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It is also passed
   * as the runtime permission request code, so onRequestPermissionsResult switches on the same 1,
   * 2, 3.
   */
  private int permissionRequestCode = -1;
  /**
   * Track index that goes with permissionRequestCode; both are reset to -1 together whenever the
   * request finishes, is refused or is cancelled.
   */
  private int permissionTrackIndex = -1;
  /**
   * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Tint for controls and for shuffle or repeat when on; replaced by applyToolbarColor, which
   * onCreate calls with -1 and onToolbarSwatchReady calls again.
   */
  private int activeColor = -536870913;
  /**
   * Tint for shuffle and repeat when off; derived from activeColor in applyToolbarColor.
   */
  private int inactiveColor = -536870913;
  /**
   * Feature switches: the ringtone, notification, alarm and share flags decide which context-menu
   * rows onCreateContextMenu adds and whether onContextItemSelected acts; shareMenuEnabled keeps
   * or removes the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blinker tick to alternate the current-time view between visible and invisible
   * while paused.
   */
  private boolean timeVisible = false;
  /**
   * Set in playerConnection.onServiceConnected and nulled only in onDestroy; almost every control
   * checks it for null because clicks can arrive before the bind completes.
   */
  private AudioService audioService;
  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound = false;
  /**
   * Marks that a bind has been requested; together with serviceBound it stops onStart and playItem
   * from binding again while a connection is still pending.
   */
  private boolean serviceStarted = false;
  /**
   * Set only by cacheConnection; when null, download and delete actions fall back to sending
   * intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Created with the activity, so it posts to the main thread's looper; dialog work from loader
   * callbacks is posted through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Refresh toolbar item captured in onCreateOptionsMenu, or null when the menu has no refresh
   * item.
   */
  private MenuItem refreshItem;
  /**
   * A refresh animation was requested before the menu item existed; onCreateOptionsMenu starts it
   * once the item appears, and it is saved as "StartProgressWhenActionReady" so a rotation keeps
   * the request.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh item stays in the menu; set only on the expandable-playlist paths of
   * onCreate.
   */
  private boolean refreshNeeded;
  /**
   * Expandable playlists come from the playlist manager; this flag gates saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Track index to start from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed
   * by setupList or onServiceConnected, whichever first sees both a playlist and the service.
   */
  private int autoPlayTrack = -1;
  /**
   * Start track 0 automatically; consumed in the same two places as autoPlayTrack, which takes
   * priority over it.
   */
  private boolean autoPlayPending;
  /**
   * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share fallback text
   * uses its label.
   */
  int accentColor = -1;

  // For track info
  private View trackInfoView;
  /**
   * True while the track info dialog (id 2) is on screen; both of its buttons and cancelling clear
   * it.
   */
  boolean showingTrackInfo;
  /**
   * Texts shown by the info dialog; showTrackInfo fills them and they go through the instance
   * bundle so the dialog can be refilled after recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll of the info dialog, read in onSaveInstanceState and reapplied by
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Track whose info is being fetched while progress dialog 3 is up; parcelled into the bundle so
   * onCreate knows a fetch was interrupted.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * A live stream whose URI equals this value skips the metadata fetch in onPrepareDialog and gets
   * empty info; volatile makes writes from any thread visible to the main thread.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    // Inflates audio_main, which must hold the recycler, the music_controls stub and the content
    // ad layout looked up in onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * Wires the controls, restores saved state, then either starts a playlist load or builds the
   * fixed playlist; the service bind comes later in onStart, so autoplay may finish there instead
   * of in setupList.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent;
    Display display;
    boolean restoredTrackInfo;
    boolean restartedFromNotification;

    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio154709_activity_title);

    // The music controls arrive through a ViewStub; NO_ID as inflated id leaves the inflated root
    // with the id from its own layout, and a failed inflate hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain the recycler: it is used without a null check here and in many
    // handlers.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ThemeColors.getAccentColor(this);
    }

    // Restore the instance state from any saved bundle
    restoredTrackInfo = false;
    // Keys here must match onSaveInstanceState; a non-null parcelled item means a track info fetch
    // was interrupted by recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) restoredTrackInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Writes the restored text straight into the title view as well as the field.
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      // Restored so that when the manager is busy below, a recreated activity keeps its earlier
      // expandable decision instead of recomputing it.
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    intent = getIntent();
    restartedFromNotification = false;
    if (intent != null) {
      // Default -1 leaves autoplay of a specific track off.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      restartedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Start playing automatically only on a fresh start that did not come from the notification
    autoPlayPending = savedInstanceState == null && !restartedFromNotification;

    // Expandable playlists are loaded from the saved file, fixed ones are built from the resources
    if (!Audio154709_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio154709_track_types, R.array.Audio154709_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Passes a maximum age of 0 instead of 86400000 ms (24 × 60 × 60 × 1000) when a track info
        // dialog is shown or was being fetched.
        loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : 86400000/* 24 hours */);
      }
      else {
        // Same name, source, id and saved modes as the skeleton built in expandPlaylist, so both
        // paths describe the playlist the same way; id is the class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154709/playlist_623573_341420_154709";
        builder = builder.fromResources(
            this,
            R.array.Audio154709_track_files,
            R.array.Audio154709_track_titles,
            R.array.Audio154709_track_descriptions,
            R.array.Audio154709_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        // Fixed playlists are ready at once, so the adapter and autoplay are handled right away.
        setupList();
      }
    }
    else {
      // The manager is already working, so its result will arrive through PlaylistManagerReceiver;
      // only a fresh start recomputes the expandable flags.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio154709_track_types, R.array.Audio154709_track_files);
      }
      // Shows the refresh animation, or queues it until the menu exists, while an expansion is
      // under way.
      if (Audio154709_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Let the volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the screen rotation at creation time.
    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the colours from the toolbar theme until a swatch arrives.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Save the instance state into a bundle.
   * @param outState The bundle in which to store the current instance state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Mirrors the keys read in onCreate; the parcel is written only when a fetch is pending, so a
    // missing key means no fetch to resume.
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is stored and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // Nothing extra is restored here; all saved state is read back in onCreate.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    // Coming back from the stopped state: an expandable playlist is expanded again if the manager
    // reports EXPANDED, or reloaded with the 24-hour window if it reports SAVED; other statuses
    // leave it alone.
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus playlistStatus = Audio154709_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000/* 24 hours */);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Persists the list scroll position, player state and current track every time the screen
    // leaves the foreground.
    super.onPause();

    savePosition();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set before delegating so code running during the configuration change can tell the activity
    // is being kept across it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code of the system write-settings screen opened by
    // requestWriteSettingsPermission; if access is now granted and a sound request is pending, the
    // flow continues to the storage permission step, otherwise the request is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
            setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
          }
        }
        else {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service is given this screen's playlist and told to start at its current index, or 0
        // when there is none; startPosition is reset to 0 first.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      switch (repeatMode()) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int ixItem = item.getItemId();
    if (ixItem == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the loader for
      // it.
      case 6:
        // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(ixItem);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;

      // Groups 1, 2 and 3 are ringtone, notification and alarm and become the pending request
      // code; where system settings cannot yet be written the user is first sent to the settings
      // screen, otherwise the flow goes straight to the storage permission step.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, ixItem);
          }
          else {
            requestWriteSettingsPermission(1, ixItem);
          }
        }
        return true;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, ixItem);
          }
          else {
            requestWriteSettingsPermission(2, ixItem);
          }
        }
        return true;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, ixItem);
          }
          else {
            requestWriteSettingsPermission(3, ixItem);
          }
        }
        return true;

      // Shares the track description as plain text through a chooser-less ACTION_SEND; missing
      // playlist or item only shows an error toast.
      case 4:
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(ixItem);
            if (audioItem != null) {
              String text = describeTrack(audioItem);
              if (text.length() == 0) text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;

      // Download, then play once done: the play request carries track, playlist id, manager
      // prefix, title and a pending intent that makes the manager reload the saved playlist JSON,
      // then travels inside the download request.
      case 11:
        // Download the track and play it when done
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(ixItem);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // A fresh request code per PendingIntent keeps it distinct, because PendingIntents
            // that differ only in extras are otherwise treated as the same one and would overwrite
            // each other's extras.
            int requestCode = IdGenerator.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", ixItem);
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154709_PlaylistManager.getNamePrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
            }
            Intent loadIntent = Audio154709_PlaylistManager.createLoadIntent(this, "Audio154709_playlist.json");
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service gets the call directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true starts the service with the same pending play intent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
              return true;
            }
            // Reached only when PendingIntent.getService returned null.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        return true;

      // Plain download without autoplay, for downloadable tracks that are not live streams.
      case 12:
        // Download the track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(ixItem);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;

      // Cancelling needs the bound cache service; with no binding nothing happens.
      case 13:
        // Cancel the download
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(ixItem);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;

      // Both groups play the chosen track.
      case 14:
      case 15:
        playItem(ixItem);
        eventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when the chosen row is the current track of the playlist the
      // service is playing; autostart is turned off and startPosition reset first.
      case 16:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ixItem)) {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;

      case 17:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ixItem)) {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;

      // Rewind: on the playing track the service seeks to 0 and the cached progress is zeroed; on
      // any other track only the cached progress is zeroed, which needs the cache service. Rows
      // redraw only if something changed.
      case 18:
        // Rewind the track to the start
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ixItem)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(ixItem), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(ixItem), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Deletes the cached file through the bound service or, failing that, a DELETE intent.
      case 19:
        // Delete the downloaded file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(ixItem);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarted) {
      Intent intent;

      serviceStarted = true;
      intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // All receivers are registered before refreshPlayback so no broadcast sent after the controls
    // are drawn is missed.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    refreshPlayback();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio154709_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding clears both flags so the next onStart binds again; audioService itself is kept
    // until onDestroy.
    if (serviceBound) {
      unbindService(playerConnection);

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

    // Dropped so setStatusText and refreshPlayback look them up again after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running metadata fetch and forgets its item.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    switch (id) {
      case 2:
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        return builder.create();
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the loader and discards the dialog only when a
            // loader is running.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;

    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          // Set the strings
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // Falls back to the no-title string when the title is null or empty.
            titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section (artist, album, year, shoutcast, description) shows its heading, rule and
          // text only when its string is non-empty; showTrackInfo sets artist, album and year to
          // "", so those sections are hidden after a fresh fetch.
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
            if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
            if (artistView != null) { artistView.setText(trackArtist); artistView.setVisibility(View.VISIBLE); }
          }
          else {
            if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
            if (artistLine != null) { artistLine.setVisibility(View.GONE); }
            if (artistView != null) { artistView.setVisibility(View.GONE); }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
            if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
            if (albumView != null) { albumView.setText(trackAlbum); albumView.setVisibility(View.VISIBLE); }
          }
          else {
            if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
            if (albumLine != null) { albumLine.setVisibility(View.GONE); }
            if (albumView != null) { albumView.setVisibility(View.GONE); }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
            if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
            if (yearView != null) { yearView.setText(trackYear); yearView.setVisibility(View.VISIBLE); }
          }
          else {
            if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
            if (yearLine != null) { yearLine.setVisibility(View.GONE); }
            if (yearView != null) { yearView.setVisibility(View.GONE); }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
            if (shoutcastView != null) { shoutcastView.setText(trackShoutcast); shoutcastView.setVisibility(View.VISIBLE); }
          }
          else {
            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
            if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
            if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
            if (descriptionView != null) {
              descriptionView.setText(trackDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted so the scroll is applied after the dialog has laid out; trackInfoScrollY
                // is 0 after a fresh fetch and the saved offset after recreation.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
            if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
            if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
          }
        }
        break;
      case 3:
        // Loader choice: a live stream with a new URI gets StreamInfoTask; one matching
        // lastBadHtml gets empty info at once; an asset gets AssetInfoTask; anything else gets
        // CacheInfoTask keyed by URI. Every result ends in showTrackInfo.
        final AudioItem getTrackItem = pendingTrackItem;
        if (getTrackItem != null) {
          if (getTrackItem.type.isLiveStream()) {
            if (isNewUrl(getTrackItem.uri)) {

              pendingTrackItem = getTrackItem;

              TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                @Override
                public void onMetadataLoaded(final DownloadResult result) {
                  showTrackInfo(getTrackItem, result);
                }
              };
              trackInfoLoader = new StreamInfoTask(listener);
              ((StreamInfoTask)trackInfoLoader).execute(getTrackItem.uri);
            }
            else {
              DownloadResult result = DownloadResult.empty();
              showTrackInfo(getTrackItem, result);
            }
          }
          else {
            this.pendingTrackItem = getTrackItem;
            TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
              @Override
              public void onMetadataLoaded(final DownloadResult result) {
                showTrackInfo(getTrackItem, result);
              }
            };
            if (getTrackItem.isAsset()) {
              trackInfoLoader = new AssetInfoTask(listener);
              try {
                String streamUrl = getTrackItem.uri;
                // Asset paths are prefixed with the playlist folder when it is non-empty, for
                // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  streamUrl = folder + "/" + streamUrl;
                }
                AssetFileDescriptor fd = getAssets().openFd(streamUrl);
                ((AssetInfoTask)trackInfoLoader).execute(fd);
              }
              catch (IOException e) {
                // An unopenable asset clears the fetch and posts empty info, so the progress
                // dialog is still replaced by the info dialog.
                e.printStackTrace();
                trackInfoLoader = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(getTrackItem, DownloadResult.empty());
                    }
                  });
                }
              }
            }
            else {
              trackInfoLoader = new CacheInfoTask(listener);
              ((CacheInfoTask)trackInfoLoader).execute(getTrackItem.uri);
            }
          }
        } else {
          // Without a pending item there is nothing to load; removal is posted so it runs after
          // this prepare pass rather than during it.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;

    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      MenuItem menuItem = menu.findItem(R.id.refresh);
      refreshItem = menuItem;

      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem shuffleItem = subMenu.findItem(shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        switch (repeatMode()) {
          case OFF: id = R.id.repeat_mode_off; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
        }
        MenuItem repeatItem = subMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        // Only shows a toast; the list is not scrolled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position, then rebuilds the playlist through the manager with the
        // refresh animation running.
        savePosition();
        expandPlaylist();

        eventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.share:
        // Share what is playing
        String text = "";
        // With a track loaded in the service the text is "listening to" plus the now-playing text,
        // skipping the no-track placeholder, then a space and the URI for remote items; otherwise
        // the playlist's current item is described.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentTrackItem = audioService.getCurrentItem();
          if (currentTrackItem != null && currentTrackItem.isRemote()) {
            if (text.length() > 0) text += " ";
            text += currentTrackItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeTrack(playlist.getCurrentItem());
        }
        // Last fallback: "listening to" with the label derived from the accent colour.
        if (text.length() == 0) text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);

        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the player state name
   * and current index when a playlist exists, in this activity's private preferences; setupList
   * reads listIndex back. commit writes synchronously.
   */
  private void savePosition() {
    int firstVisibleItem;
    if (layoutManager != null) {
      firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) firstVisibleItem = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist() {
    // True only while the bound service's playlist matches this screen's; broadcast handling and
    // control updates are gated on it.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Writing system settings needs no special permission before M
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From Android M the app must hold the user-granted write-settings access; earlier versions
      // return true.
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isPhoneDevice() {
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a non-phone device.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * May be called from a loader callback, so the clearing happens at once and the UI work is
   * posted to the main thread: the progress dialog is dropped, the strings stored and dialog 2
   * shown.
   */
  private void showTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoLoader = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Remove the "Getting info" progress dialog
          removeDialog(3);

          String title;
          String shoutcast;
          // No result means only the item title and an empty shoutcast block.
          if (result == null || result == DownloadResult.empty()) {
            title = item.title;
            shoutcast = "";
          }
          else {
            // With metadata the song title follows the item title after a blank line, for example
            // "Radio", separator, separator, "Tune"; the shoutcast block lists online or offline
            // (status non-zero means online), current and unique listeners, peak, maximum and
            // bitrate, one per line.
            String cr = System.getProperty("line.separator");
            title = result.getSongTitle().length() > 0 ?
                item.title + cr + cr + result.getSongTitle() :
                item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + cr + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + cr + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + cr + getString(R.string.metadata_max_listeners, result.maxListeners)
                + cr + getString(R.string.metadata_bitrate, result.bitrate);
          }

          // Store the strings in the activity so they survive a restart
          trackTitle = title;
          trackShoutcast = shoutcast;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // Display the info
          showDialog(2);

          isNewUrl(item.uri);
        }
      });
    }
  }

  private boolean isNewUrl(String url) {
    // A null URL is never new; while lastBadHtml is null every non-null URL is new.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // True only with a bound cache service, a non-empty name, and a file on disk at the path the
    // service gives for it.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and a ringtone is only set on a phone; then SetRingtoneService
   * does the work and replies through SetRingtoneReceiver.
   */
  private void setSoundFromItem(int ixItem, int soundKind) {
    String externalStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, typeLabel(soundKind)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(ixItem)) {
      item = playlist.getItem(ixItem);
    }
    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(
            this,
            getString(R.string.unable_to_set_live_stream, typeLabel(soundKind)),
            Toast.LENGTH_LONG).show();
        return;
      }

      if (!isPhoneDevice() && soundKind == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(
            this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        return;
      }

      // Let SetRingtoneService set the file as the specified sound
      Intent msgIntent = new Intent(this, SetRingtoneService.class);
      msgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
      msgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      msgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", soundKind);
      startService(msgIntent);
    }
    else {
      Toast.makeText(
          this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Second step of setting a sound: records the request, then asks for storage permission, showing
   * an explanation first when the platform suggests one. The answer arrives in
   * onRequestPermissionsResult under the same code; with permission already held the sound is set
   * at once.
   */
  private void setSoundWithPermission(int soundKind, int ixItem) {
    permissionRequestCode = soundKind;
    permissionTrackIndex = ixItem;
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK asks for the permission; Cancel or any other button forgets the pending
                // request.
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio154709.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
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
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestCode);
      }
    }
    else {
      // We have permission, so set the sound now
      switch (permissionRequestCode) {
        // Maps request codes 1, 2, 3 to the RingtoneManager types; any other value does nothing
        // before the reset.
        case 1:
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Reset the original request code
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * First step on Android M and later: after the explanation, OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult checks again when the user
   * returns.
   */
  private void requestWriteSettingsPermission(int soundKind, int ixItem) {
    permissionRequestCode = soundKind;
    permissionTrackIndex = ixItem;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent grantIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                grantIntent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                startActivityForResult(grantIntent, 50);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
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

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles OK and Cancel, telling them apart by the which argument;
    // back-button dismissal goes to the cancel listener.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /*
   * Called with the result of the storage permission request.
   * If it was granted, the requested sound is set now.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // A cancelled request delivers an empty results array, which is treated as refused; codes
    // other than 1, 2, 3 go to the superclass, and the pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  //region · Toolbar color ·

  private void applyToolbarColor(int textColor) {

    // Without a given color, take it from the toolbar theme
    if (textColor == -1) {
      // With -1 the foreground colour of the toolbar theme is used; if that theme attribute is
      // missing activeColor keeps its previous value. The inactive colour is then derived from the
      // active one.
      int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
        activeColor = textColor;
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
    }

    // Playback buttons, title and times take the active colour; shuffle and repeat start inactive
    // until updateShuffleIcon or updateRepeatIcon recolour them for their mode.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) titleView.setTextColor(activeColor);
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
  }

  //endregion

  private void startRefreshAnimation() {
    // Expands the refresh item's action view; without the item the request is queued in
    // refreshAnimating for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    }
    else {
      // Start it once the menu item exists
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    // Always clears the queued request, even when there is no item to collapse.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }

  //region · Playlist ·

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio154709_activity_title); }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  private static String eventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to load the saved playlist JSON with the given maximum age in milliseconds;
   * PLAYLIST_LOADED delivers it and PLAYLIST_NOT_LOADED makes the receiver expand instead.
   */
  private void loadPlaylist(long timeWindowMillisecs) {
    Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.LOAD", null, this, Audio154709_PlaylistManager.class);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154709_playlist.json");
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", timeWindowMillisecs);
    startService(intent);
  }

  /**
   * Puts a skeleton playlist (name, source, saved modes, class-name id) into the manager's static
   * current slot before the EXPAND request, which carries the resource array ids and asks for a
   * save afterwards; the animation stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154709_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio154709/playlist_623573_341420_154709";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = shuffleMode();
    builder.repeatMode = repeatMode();
    builder.id = getClass().getName();
    Audio154709_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154709_track_files);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154709_track_titles);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154709_track_descriptions);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154709_track_types);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154709_playlist.json");
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
   * request is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.action.SAVE", null, this, Audio154709_PlaylistManager.class);
    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154709_playlist.json");
    Audio154709_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, restores the saved scroll
   * row, then handles autoplay. Autoplay happens only when the service is stopped, or paused on
   * another playlist; for example AutoPlayTrack 3 with a stopped service plays track 3 and resets
   * the index to -1. Both flags clear once playlist and service exist.
   */
  private void setupList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio154709));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrentPlaylist)) {
          playItem(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrentPlaylist)) {
          playItem(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences prefs() {
    // A named preferences file shared by activities, unlike the activity-private preferences used
    // by savePosition.
    return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored name under REPEAT_MODE, default OFF; Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode repeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      repeat = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeat == null) {
      if (playlist != null) repeat = playlist.repeatMode;
      else if (audioService != null) repeat = audioService.getRepeatMode();
      else repeat = Playlist.RepeatMode.OFF;
    }
    return repeat;
  }

  /**
   * Same pattern as repeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
   */
  private Playlist.ShuffleMode shuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      shuffle = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffle == null) {
      if (playlist != null) shuffle = playlist.shuffleMode;
      else if (audioService != null) shuffle = audioService.getShuffleMode();
      else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffle;
  }

  /**
   * Applies the mode to the service and local playlist, updates the icon, stores it synchronously,
   * and toasts only when a message is given; menu callers pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    if (audioService != null) { audioService.setRepeatMode(repeat); }
    if (playlist != null) { playlist.repeatMode = repeat; }

    updateRepeatIcon(repeat);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Turning shuffle on reshuffles the local list, and reshuffles the service's list only when its
   * order differs from the local one, so a list the service shares with this screen is not
   * shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffle);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    // Empty or null messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setStatusText(String s) {
    // The field is updated even if the view is missing, so saving and later comparisons still see
    // the text.
    statusText = s;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(s);
  }

  /**
   * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; both branches take no
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the playlist manager's results; LOADED and EXPANDED both adopt the manager's current
   * playlist, reapply the saved modes, pass it to the service and rebuild the list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist.RepeatMode audioServiceListRepeat;
        Playlist.ShuffleMode audioServiceListShuffle;
        // Computed before the field is replaced, since it compares the service's list with the old
        // local playlist; a service without a playlist also counts.
        boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist newList;
        audioServiceListRepeat = repeatMode();
        audioServiceListShuffle = shuffleMode();
        if ((newList = Audio154709_PlaylistManager.getCurrentPlaylist()) != null) {
          playlist = newList;
          playlist.repeatMode = audioServiceListRepeat;
          playlist.shuffleMode = audioServiceListShuffle;
          setAudioServiceList(playlist);
          setupList();
          updateShuffleIcon(shuffleMode());
          updateRepeatIcon(repeatMode());
          // Saved after loading so the copy on disk reflects the reapplied modes.
          savePlaylist();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlayback();
          // If the service is paused on this playlist, the time starts blinking at once.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy, so the playlist is built again from the resources.
        expandPlaylist();
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode audioServiceListRepeat;
        Playlist.ShuffleMode audioServiceListShuffle;
        boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist newList;
        audioServiceListRepeat = repeatMode();
        audioServiceListShuffle = shuffleMode();
        if ((newList = Audio154709_PlaylistManager.getCurrentPlaylist()) != null) {
          playlist = newList;
          playlist.repeatMode = audioServiceListRepeat;
          playlist.shuffleMode = audioServiceListShuffle;
          setAudioServiceList(playlist);
          setupList();
          updateShuffleIcon(shuffleMode());
          updateRepeatIcon(repeatMode());

          // No save here, since the expand request already asked the manager to save; the refresh
          // animation stops whether or not a playlist arrived.
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154709.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status string is parsed into a PlaylistStatus; only ERROR_EXPANDING has an effect,
        // stopping the animation.
        String statusCode = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the bound service is playing this screen's playlist.
      if (!isPlayingPlaylist()) return;
      if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
        String playbackState = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
        intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws NullPointerException when the state extra is missing and
        // IllegalArgumentException for an unknown name.
        switch (AudioService.PlaybackState.valueOf(playbackState)) {
          // Paused shows play and starts blinking; Preparing shows the new title with the bar and
          // time reset; Playing redraws from the service; Stopped resets everything and blanks the
          // title unless it shows the no-track placeholder.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) blinker.start();
            break;

          case Preparing:
            String nowPlaying;
            if (audioService != null) {
              nowPlaying = audioService.getNowPlayingText();
              setStatusText(nowPlaying);
            }
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            refreshPlayback();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          default:
            break;
        }
        // After any state change the rows redraw so per-track indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
        // Updates only when the seek bar is cached, so position broadcasts are dropped after
        // onStop clears it.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the placeholder; a new text while stopped blanks the title
        // instead, unless the placeholder is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setStatusText(nowPlayingText);
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private void updatePlayPauseButtons(boolean play) {
    // Exactly one button shows: pause when playing this playlist, play otherwise.
    boolean isCurrentPlaylist = play && isPlayingPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shuffle on gets the active tint; off or unknown resets the drawable with the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain drawable like OFF and is
      // told apart by the active tint.
      switch (repeat) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Builds a title with optional details, for example title "Song", artist "A", year "1999" gives
   * "Song (A, 1999)"; remote items append a space and the URI; without a title the URI alone is
   * used. The result is wrapped in the listening_to string, so a null item gives that string with
   * an empty track.
   */
  private String describeTrack(AudioItem audioItem) {
    String track = "";

    if (audioItem != null) {
      String name = audioItem.title;
      if (name != null && name.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          name += " (";
          if (hasArtist) {
            name += artist;
            if (hasAlbum) name += ", " + album;
            if (hasYear) name += ", " + year;
          }
          else if (hasAlbum) {
            name += album;
            if (hasYear) name += ", " + year;
          }
          else if (hasYear) {
            name += year;
          }
          name += ")";
        }
        if (audioItem.isRemote()) {
          if (name.length() > 0) name += " ";
          name += audioItem.uri;
        }
        track = name;
      }
      else {
        String path = audioItem.uri;
        if (path != null && path.length() > 0) {
          track = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, track);
  }

  /**
   * Label used in storage and live-stream error messages; any kind other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String typeLabel(int soundKind) {
    int id;
    switch (soundKind) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundKind);
    }
    return getString(id);
  }

  /**
   * Moves the playlist's current index, takes the item from the adapter, and asks the service to
   * play that index; nothing plays while the service is unbound, as audioService is then null.
   */
  private void playItem(int ixItem) {
    if (playlist != null) {
      playlist.setCurrentIndex(ixItem);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(ixItem);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", ixItem);
        startService(intent);

        // Cleared so the next status update looks the title view up again.
        trackTitleView = null;
        // If the connection was lost the same play intent is used to bind again; otherwise the
        // controls redraw at once.
        if (!serviceBound) {
          serviceStarted = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlayback();
        }
      }
    }
  }

  @Override
  public final void onItemClick(int ixItem) {
    // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (ixItem < 0) return;
    playItem(ixItem);
    eventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int ixItem) {
    if (playlist != null && playlist.isValidIndex(ixItem)) {
      AudioItem audioItem = playlist.getItem(ixItem);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, ixItem, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, ixItem, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, ixItem, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, ixItem, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, ixItem, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Hands the playlist to the audio service. When the service already
   * has the same playlist, its current track is kept selected in the new one.
   * @param list The playlist to hand over.
   */
  private void setAudioServiceList(Playlist list) {
    // If the service holds a list that is not equal to but matches the new one, its current track
    // is located in the new list, by the old index when that still points to the service's current
    // item, else by item, else by URI, e.g. current item moved from index 4 to 6 gives 6. A
    // non-matching service list makes it return without handing over.
    if (audioService != null && list != null) {
      Playlist currentServiceList = audioService.getPlaylist();
      if (currentServiceList != null) {
        Playlist.checkState();
        if (!currentServiceList.isEqualTo(playlist)) {
          if (!currentServiceList.matches(list)) {
            return;
          }
          int currentIndexInList = currentServiceList.getCurrentIndex();
          if (currentIndexInList == -1 || !AudioItem.areSame(currentServiceList.getItem(currentIndexInList), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndexInList = list.indexOf(currentItem);
              if (currentIndexInList == -1) {
                currentIndexInList = list.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndexInList = -1;
            }
          }
          if (list.isValidIndex(currentIndexInList)) {
            list.setCurrentIndex(currentIndexInList);
          }
        }
        // The service's playback state is copied into the list before the handover.
        list.playerState = audioService.getState();
      }
      audioService.setPlaylist(list);
      audioService.startPosition = 0;
    }
  }

  //endregion

  //region · Media playback ·

  private ServiceConnection playerConnection = new ServiceConnection() {
    // Once bound: redraw the controls, blink if paused on this playlist, then share playlists. A
    // matching service list replaces the local one, so both refer to the same object; an empty or
    // missing one receives the local list. Autoplay is then decided as in setupList.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Update the controls with now playing, position, etc.
      refreshPlayback();

      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.matches(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        }

        // playlist is non-null here, guaranteed by the enclosing check; autoplay only starts when
        // the service is stopped or paused on another playlist.
        boolean canAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playItem(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (canAutoPlay) playItem(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIcon(shuffleMode());
      updateRepeatIcon(repeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // On connection the service switches to the shared cache file and merges this screen's cache
      // file into it.
      cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeCache("Audio154709_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheCallback = null;
    }
  };

  /**
   * Cancelled and nulled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Reconciles cache records with the playlist off the main thread; owner must be set before
   * execute. It returns whether any record changed, and onPostExecute redraws the rows on the main
   * thread unless cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio154709 owner;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist ownerPlaylist = owner.playlist;
      boolean itemUpdated = false;
      if (ownerPlaylist != null && owner.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem currentTrackItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() :
              AudioItem.empty();
          int n = owner.playlist.size();
          // isCancelled is checked per track so cancel(true) from onStop ends the loop early.
          for (int ixItem = 0; !isCancelled() && ixItem < n; ixItem++) {
            AudioItem audioItem = owner.playlist.getItem(ixItem);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameAs(currentTrackItem);
              if (owner.cacheService.hasItem(url)) {
                CacheItem cacheItem = owner.cacheService.getItem(url);
                // A record marked downloaded loses the mark when caching is off or its file is
                // gone; a record in DOWNLOADED state gains the mark if the file exists, else drops
                // to NONE.
                if (cacheItem.downloaded) {
                  // Drop the saved flag when the file is no longer usable
                  if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                    owner.cacheService.setDownloaded(url, false);
                    itemUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(url, true);
                  }
                  else {
                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  itemUpdated = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-stream tracks are queued again;
                // PLAYING or STREAMING records of tracks that are no longer current become
                // STOPPED.
                if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
                  // Queue the download again
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    owner.cacheService.startDownload(audioItem.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    // The track is no longer playing
                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    itemUpdated = true;
                  }
                }
              }
              // Mirror the playback state of the current track
              if (isCurrentPlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  CacheItem.CacheState state = owner.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  owner.cacheService.setItemStatus(url, state);
                  itemUpdated = true;
                }
                else if (owner.audioService.isPaused()) {
                  CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                  owner.cacheService.setItemStatus(url, state);
                  itemUpdated = true;
                }
              }
            }
          }
        }
        else {
          // Without the player service only the downloaded flags and DOWNLOADED states are
          // reconciled.
          int n = owner.playlist.size();
          for (int ixItem = 0; !isCancelled() && ixItem < n; ixItem++) {
            AudioItem audioItem = owner.playlist.getItem(ixItem);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (owner.cacheService.hasItem(url)) {
                CacheItem cacheItem = owner.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                    owner.cacheService.setDownloaded(url, false);
                    itemUpdated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(url, true);
                  }
                  else {
                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  itemUpdated = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }

      return new Boolean(itemUpdated);
    }

    @Override
    protected void onPostExecute(Object genericResult) {
      Boolean itemUpdated = (Boolean)genericResult;
      if (isCancelled()) return;

      if (itemUpdated) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  // Blinks the current time while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    // Each tick alternates the current-time view between visible and invisible while paused.
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  private void resetTimeBlink() {
    // Only acts once the time view has been looked up; it stops blinking and leaves the time
    // visible.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTimeText(String t) {
    // Lazy lookup so these can be called before or after onStop clears other cached views.
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(t);
  }

  private void setTotalTimeText(String t) {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(t);
  }

  private void refreshPlayback() {
    // Looked up fresh each time because onStop clears it; with no service, or the service on
    // another playlist, the bar is disabled and the idle texts and no-track placeholder are shown.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setStatusText(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        // The bar's range is the duration; a position or duration of -1 shows "0:00".
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when no view is cached, no text is set, or the placeholder
        // shows, so a newer now-playing text is not overwritten.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setStatusText(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        }
        else {
          setTotalTimeText("0:00");
        }
        // Keep updating the position while playing
        if (audioService.isPlaying()) {
          // Starts the one-second position updater while playing.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      // Seek when the user drags the bar
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Runnable to handle progress updates.
   */
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms while playing; it stops when playback stops or seekBar is null,
    // so the loop ends after onStop clears the bar. A -1 position is clamped by the SeekBar to its
    // minimum and shows "0:00".
    @Override
    public void run() {
      if (audioService != null) {
        // Update the seek bar
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Run again if still playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  //endregion

}
