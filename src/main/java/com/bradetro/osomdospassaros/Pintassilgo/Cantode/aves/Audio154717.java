/*
 * Drives one audio screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and uses AudioCacheService for downloads, and mirrors the service in a bar of play,
 * pause, previous, next, seek, shuffle and repeat controls. The playlist is built directly from
 * string-array resources. When those resources mark it expandable, Audio154717_PlaylistManager
 * loads, expands and saves it in the background and answers through local broadcasts that
 * PlaylistManagerReceiver handles. Commands reach the service as intents sent with startService,
 * while onServiceConnected and AudioServiceReceiver feed its state back into the controls. Shuffle
 * and repeat choices are stored in shared preferences, and the stored values take precedence over
 * the playlist's own. onStart binds the service and registers the three receivers; onStop saves an
 * expandable playlist, unbinds and unregisters them.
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

/**
 * Acts as its own click, row-click and row-context-menu listener, so the control buttons wired in
 * onCreate and every PlaylistAdapter row route back into onClick, onItemClick and
 * onCreateContextMenu in this class.
 */
public class Audio154717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent color, which is passed
     * to ThemeColors.getLabel to build fallback share text.
     */
    int accentColor = -1;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * and onStart test it so they do not bind a second time.
     */
    private boolean serviceBound = false;
    /**
     * Bound playback service, taken from the binder's serviceRef. It is not cleared on unbind,
     * only in onDestroy, so code here tests it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Reconciles this screen with the playback service each time a bind completes: refreshes
     * controls, shares one playlist object with the service, runs any pending auto-play once and
     * redraws the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder whose serviceRef holds an
            // AudioService; the reference may be null, which the checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls right away from whatever the service is already doing, before the
            // playlist reconciliation below.
            updateControls();
            // A service paused on this screen's playlist gets the blinking time label at once
            // instead of a steady label until the next state broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // When the service already holds a non-empty playlist matching ours, its instance is
            // adopted so the activity, the adapter and the service share one object; otherwise our
            // playlist is pushed into the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Replacing the local copy with the service's object means changes the
                        // service makes to it, such as the current index, are seen by the adapter
                        // as well.
                        playlist = servicePlaylist;
                        // The hand-off pattern used throughout this class: reset the start
                        // position to 0 and turn autostart off before any play command is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // An absent or empty service playlist is replaced with ours, so later play
                    // intents can address this screen's tracks by index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play may only take over a stopped service, or a paused one holding a
                // different playlist. Example: paused on another screen's list gives true; paused
                // on this list, or playing anything, gives false.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the generic first-launch
                // auto-play. Both flags are cleared whether or not playback started, so
                // refreshList and later connections do not retry it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored modes after the reconciliation, because
            // getShuffleMode and getRepeatMode read preferences before the playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference, so callers keep
            // null-checking it rather than trusting this callback.
            serviceBound = false;
        }
    };
    /**
     * Set in onCreate for a fresh launch not opened from a notification, then consumed by
     * onServiceConnected or refreshList, whichever first has both a playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * Row to play once the service and playlist are ready, read from the launch intent's
     * AutoPlayTrack extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the material
     * theme.
     */
    private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();
    /**
     * Together with permissionTrackIndex this remembers which sound kind (1 ringtone, 2
     * notification, 3 alarm) and which row a permission flow started for, surviving the rationale
     * dialog, the system prompt and the write-settings screen; -1 means no flow is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * All three receivers register on this LocalBroadcastManager, so the service and manager
     * broadcasts they handle must be sent in-process through it.
     */
    private LocalBroadcastManager localBroadcast;
    private int lastRotation = -1;
    /**
     * Marks a bind that has been requested but may not have connected yet; with serviceBound it
     * stops onStart from binding twice, and onStop clears both.
     */
    private boolean serviceStarted = false;
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Connection for a bind to AudioCacheService; once connected, the service is pointed at the
     * shared cache file and this screen's cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected before Audio154717_cache.dat is merged, so
            // the merge lands in the shared file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio154717_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any queued cache task is dropped together with the lost connection.
            pendingCacheTask = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Applies a shuffle mode to both playlist copies, redraws the icon, stores it under
     * PLAYLIST_MODE and optionally toasts. SHUFFLE reshuffles the local copy; the service copy is
     * shuffled only when it does not already have the same order, so a shared or identically
     * ordered list is not shuffled a second time into a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the new mode is already stored when getShuffleMode next
        // reads it, for example in onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null to change the mode silently; the shuffle indicator passes a
        // message to show.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * SEQUENTIAL and any unknown value restore the shuffle image tinted inactiveColor; SHUFFLE
     * keeps the current image and tints it activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Unlike shuffle, the repeat mode goes to the service through its own setter rather than onto
     * the service's playlist, is then copied to the local playlist, drawn, and stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * OFF shows the plain repeat image in inactiveColor, ONE_TRACK the repeat-one image in
     * activeColor, ALL_TRACKS the plain image in activeColor; unknown values fall back to the OFF
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Asks Audio154717_PlaylistManager to load the saved Audio154717_playlist.json, passing maxAge
     * as MAX_AGE_MILLISECS; the result comes back through the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.action.LOAD", null, this, Audio154717_PlaylistManager.class);
        loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154717_playlist.json");
        loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Last toolbar swatch color, also painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track resources call for the playlist manager; it decides between loading
     * through the manager and building in place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is open; saved so a recreated activity loads the stored
     * playlist at any age and prepares the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be replaced by the service's instance in onServiceConnected
     * or by the manager's shared playlist on load or expand.
     */
    private Playlist playlist;
    /**
     * statusText is kept even when the view is missing, because updateControls, the receivers and
     * onSaveInstanceState compare against or save it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    @Override
    protected boolean isParentReachable() {
        // Defers to the static checker with the material theme name.
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    private AudioCacheApi pendingCacheTask;
    /**
     * One Toast is reused so rapid shuffle or repeat taps replace the message on screen instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColor in onCreate and again whenever the toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Feature switches checked both when building a row's context menu and when handling its
     * selection; shareMenuEnabled separately controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Moves the seek bar and current time to the service's position, then reposts itself every
     * 1000 ms while the service reports playing; once playback stops the chain ends and
     * updateControls must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // onStop clears seekBar, so a run that fires after stopping fails the check above
                // and the chain ends there.
                boolean is_playing = audioService.isPlaying();
                if (is_playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Toggles the current time label on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // timeVisible starts false, so the first tick hides the label and the next shows it again,
        // alternating while the blinker runs.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState, reapplied after layout
     * in onPrepareDialog, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Play, pause and stop become intents to the service; previous and next either command the
     * service, when it is on this playlist, or only move the local selection; the shuffle and
     * repeat indicators cycle their modes.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed over before the play intent so TRACK_INDEX
                    // addresses this list; with no playlist index 0 is sent. Without a service
                    // reference the press does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, previous only moves the local current
                // index and redraws the rows; nothing plays until play is pressed.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // only the local selection moves.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Gate for service-driven UI here and in AudioServiceReceiver: true only when the service
     * exists and holds a playlist matching this screen's, so playback started from another screen
     * does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * The pause button shows only when the argument is true and the service is on this playlist;
     * otherwise play shows. Example: the service plays another screen's list, so play is shown
     * even when called with true. The two buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean forcePlayButton) {
        boolean playing = false;
        if (forcePlayButton && isPlayingPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Selects a row locally, then, if the adapter has an item at that index and the service
     * reference exists, hands over the playlist and sends a play intent for that index. With no
     * service reference only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = index;
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateControls treat the title as unset and
                // take the service's now-playing text.
                trackTitleView = null;
                // If not bound yet, the same intent is used to bind, and onServiceConnected draws
                // the controls; otherwise they are drawn now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                    // Updates will be done as part of the onServiceConnected() callback
                    // when it connects the service
                }
                else {
                    updateControls();
                }
            }
        }
    }
    /**
     * Checks in order for mounted external storage, a valid row, a non-live item and, for
     * ringtones, a phone radio, showing a toast for each failure. On success SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (! hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to display names for the toasts in setAsSound; any
     * other value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * The playlist is not put in the intent; it goes through the manager's static shared slot
     * before the service starts, and the manager writes it to Audio154717_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.action.SAVE", null, this, Audio154717_PlaylistManager.class);
        saveIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154717_playlist.json");
        Audio154717_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Starts a rebuild from resources: a playlist carrying only name, source, modes and id goes
     * into the shared slot, the four resource array ids go in the intent, and the manager is asked
     * to expand and then save. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intentPlaylistAction = new Intent(
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio154717_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154717/playlist_623573_341420_154717";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio154717_PlaylistManager.setSharedPlaylist(tempPlaylist);
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154717_track_files);
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154717_track_titles);
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154717_track_descriptions);
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154717_track_types);
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154717_playlist.json");
        intentPlaylistAction.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentPlaylistAction);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position savePreferences stored under listIndex, then runs the same one-shot
     * auto-play check as onServiceConnected, clearing the flags whether or not a track started.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154717));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF; the fallbacks to the playlist, then the service, then
     * OFF apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException if a stored name matches no enum constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        else
            repeatMode = null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default and
     * the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        else
            shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    /**
     * The file is named after AudioActivity rather than this class, so the stored shuffle and
     * repeat modes are shared with any other code that opens the same file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
        return preferences;
    }
    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * plus the player state and current track when a playlist exists. Runs in onPause and before a
     * manual refresh so refreshList can scroll back there.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view if the menu exists; if not, refreshAnimating records
     * the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshAnimating = (refreshItem == null);
    }
    /**
     * Always clears the pending request, so a later menu creation does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }
    /**
     * Redraws the control bar from the service. When the service is on this playlist it sets the
     * seek range to the duration, the position, both times, the title, the seek listener and the
     * buttons, and restarts the progress loop if playing. Otherwise it disables the bar, zeroes
     * the times, shows no_track, stops the blink and redraws the rows. Nothing happens if the
     * layout has no seek bar.
     */
    private void updateControls() {
        boolean controlsUpdated = false;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no_track placeholder, so a more specific text from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean is_playing = audioService.isPlaying();
                    // Restarts the one-second progress loop, which stops by itself once the
                    // service no longer reports playing.
                    if (is_playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only touch changes seek, and only while the service plays this playlist;
                // setProgress calls from the code arrive with fromTouch false and are ignored. The
                // time label follows the finger either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                controlsUpdated = true;
            }
            if (!controlsUpdated) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned;
     * from M on the user's grant is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Storage stage of the set-as-sound flow, with kind 1, 2 or 3 for ringtone, notification or
     * alarm. If WRITE_EXTERNAL_STORAGE is already granted it calls setAsSound at once and clears
     * the pending fields; otherwise it asks, first showing a rationale dialog when the system says
     * one is due, and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermission(int kind, int index) {
        permissionRequestCode = kind;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored kind, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio154717.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        }
        else {
            // A kind outside 1 to 3 does nothing here but still clears the pending fields.
            switch (kind) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    /**
     * Write-settings stage, used when canWriteSettings is false: after OK the system
     * write-settings screen opens for this package with request code 50, and onActivityResult
     * continues to requestSoundPermission if writing became allowed. Cancel or back clears the
     * pending kind and row.
     */
    private void requestWriteSettingsPermission(int kind, int index) {
        permissionRequestCode = kind;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }
    /**
     * Reports false only when TelephonyManager says PHONE_TYPE_NONE; with no TelephonyManager at
     * all the device counts as having a phone. Used to hide and refuse the ringtone option.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }
        return hasPhone;
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; cancelListener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * False without a cache service or with an empty name; otherwise asks the service for the full
     * path and checks the file on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }
    // Points the loaded playlist at the track the service is currently playing, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from our old copy, the new list's current
                // index has to be recovered from the service before the hand-off.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that does not match the new one belongs elsewhere, so the
                    // new list is neither indexed nor handed to the service.
                    if (! servicePlaylist.matches(newPlaylist))
                        return;
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on; otherwise the new list is searched for that item, then for its
                    // URI. Example: the service item now sits at row 5 after expansion, so
                    // position becomes 5; found by neither, it stays -1 and the index is left
                    // alone.
                    if (position == -1 || ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // Whenever the service had a playlist, the new list takes over its playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new list is installed in the
            // service in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, and
     * saved so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewHtml and saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True for any non-null value differing from lastBadHtml; the field is read but not changed
     * here.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && ! html.equals(lastBadHtml))
            isNew = true;
        return isNew;
    }
    /**
     * Loader callback: clears the pending task and item at once, then on the main thread removes
     * progress dialog 3, fills the track info fields and shows dialog 2. Artist, album and year
     * are set to empty strings, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // A result that is non-null and not the DownloadResult.empty() instance,
                    // compared by reference, adds the song title under the item title and builds a
                    // stream status block; otherwise only the item title and description are used.
                    if (result != null && result != DownloadResult.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // Example: item title Morning and song title Track A give Morning, two
                        // line separators, then Track A.
                        if (result.getSongTitle().length() > 0)
                            trackTitle = item.title + separator + separator + result.getSongTitle();
                        else
                            trackTitle = item.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by current and unique listeners, peak, maximum and bitrate lines.
                        shoutcast = ((result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Managed dialogs: id 2 is the track info alert built around the inflated audio_track_info
     * view, id 3 the indeterminate progress shown while metadata loads, and other ids go to the
     * superclass. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader, forgets the item and removes
                // the dialog so a later request builds a fresh one; nothing happens if no loader
                // is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Runs on each showDialog. For id 2 it fills the dialog from the track fields, showing each
     * heading, divider and text only when its value is non-empty. For id 3 it starts the loader
     * that fits pendingTrackItem, or removes the progress dialog when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask on the URI only when isNewHtml accepts it; otherwise
            // the dialog opens at once with an empty result, giving title and description only.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void onMetadataLoaded(DownloadResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // Asset items are read from a file descriptor opened here; with a playlist folder
                // the path is folder/uri, otherwise just uri. Example: folder sounds and uri a.mp3
                // open sounds/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read by CacheInfoTask from its URI.
                CacheInfoTask uriTask = new CacheInfoTask(listener);
                trackInfoLoader = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as after a cancel, the progress dialog is removed on the
            // next pass of the main loop.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    private static String getEventName() {
        // Lower-cases the type name and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154717_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Builds share text: the title, then album, artist and year in parentheses when any exist,
     * then the URI for remote items; without a title, the URI alone. Example: title Dawn, artist
     * Bird and year 2010 give Dawn (Bird, 2010), and with album Songs too it becomes Dawn (Songs,
     * Bird, 2010).
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else
                    s = title;
                // Remote items append their URI after a space so the shared text points at the
                // stream or file.
                if (item.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    s = item.uri;
            }
        }
        // The text is wrapped in the listening_to format string even when item is null and s is
        // empty.
        s = getString(R.string.listening_to, s);
        return s;
    }
    /**
     * Row actions carry the row index as the item id and the action as the group id: 6 opens track
     * info, 1 to 3 start the set-as-sound flow, 4 shares, 11 and 12 download with or without
     * playing, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop, 18 rewinds, and 19
     * deletes the cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        final int MENU_TRACK_INFO = 6;
        if (index != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            if (groupId == MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog, which starts the metadata fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
            }
            else if (groupId != MENU_TRACK_INFO) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // When system settings are not writable the write-settings screen
                            // comes first, and the storage step follows from onActivityResult.
                            if (canWriteSettings()) {
                                requestSoundPermission(1, index);
                            }
                            else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, index);
                            }
                            else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, index);
                            }
                            else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String text = getNowPlayingText(audioItem);
                                    // An empty text falls back to the listening_to string filled
                                    // with the label ThemeColors gives for the accent color.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11: {
                        if (playlist != null) {
                            // Download this item so that it can be played
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // The play request is wrapped in a PendingIntent for the cache
                                // service to fire as its auto-play intent; it carries the row
                                // index, playlist id, manager action prefix, title, and a second
                                // PendingIntent that loads Audio154717_playlist.json. Fresh
                                // IdGenerator request codes keep each PendingIntent distinct from
                                // earlier ones with equal intents.
                                int requestCode = IdGenerator.next();
                                Playlist sharedPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, Audio154717.this, AudioService.class);
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                                if (sharedPlaylist != null) {
                                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", sharedPlaylist.id);
                                }
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154717_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && ! trackTitle.isEmpty())
                                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", trackTitle);
                                Intent loadPlaylistIntent = Audio154717_PlaylistManager.buildLoadIntent(this, "Audio154717_playlist.json");
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(Audio154717.this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes to
                                    // AudioCacheService as a DOWNLOAD intent with AUTOPLAY and the
                                    // pending play.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingPlay);
                                    }
                                    else {
                                        intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            // Download this item in the background, without playing it
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Same two routes as the play-after-download case, but with
                                // AUTOPLAY false and no play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause, and stop below, apply only when the service is on this playlist
                        // and the chosen row is its current track; other rows are ignored.
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Rewinds a row: the current track of the active playlist is also sought to 0
                    // in the player, and the cache service's stored progress for that URI is set
                    // to 0 when the cache is bound. The list redraws only when one of these
                    // happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean reloadList = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress2(playlist.getUri(index), 0);
                                reloadList = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(index), 0);
                                    reloadList = true;
                                }
                            }
                            if (reloadList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Delete this audio file from persistent storage
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds the UI, restores saved state, then picks a playlist source. With no manager work in
     * flight, an expandable playlist is loaded from the saved file and a plain one is built from
     * resources at once; if the manager is already busy its broadcast will deliver the playlist,
     * so only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154717_activity_title);
        // The controls are inflated from a ViewStub; with the inflated id set to NO_ID the
        // inflated root keeps the id from the music_controls layout, which onToolbarSwatchReady
        // later looks up.
        ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(View.NO_ID);
            View inflatedContent = stubControls.inflate();
            if (inflatedContent == null) {
                stubControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The layout must contain R.id.recycler, since recyclerView is used without null checks in
        // several methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);
        // Restored fields let a recreated activity reopen track info or resume a fetch; a non-null
        // saved item marks a fetch in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay
            // it.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play is requested only for a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null && ! fromNotification);
        // A load or expansion already running will broadcast its result, so none is started again.
        if (!Audio154717_PlaylistManager.isLoadingOrExpanding(Audio154717.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154717_track_types, R.array.Audio154717_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000;  // 86,400,000 millisecs = 24 hours
                // The saved file normally counts only if it is under 24 hours old; while track
                // info is shown or being fetched any age is accepted.
                if (showingTrackInfo || gettingTrackInfo) {
                    // Allow the saved playlist to be loaded no matter how old it is
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable tracks come straight from the four string arrays, so the playlist
                // is ready now and refreshList shows it without waiting for the service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154717/playlist_623573_341420_154717";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio154717_track_files,
                        R.array.Audio154717_track_titles,
                        R.array.Audio154717_track_descriptions,
                        R.array.Audio154717_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio154717_track_types, R.array.Audio154717_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio154717_PlaylistManager.isExpanding(Audio154717.this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no forced toolbar foreground, so colors come from the toolbar theme.
        applyThemeColor(-1);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Saves the track info state, including the live scroll position read from the dialog's scroll
     * view, the refresh flags and the status text for onCreate to read back; the pending item is
     * saved only while a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Returning to a stopped screen resyncs an expandable playlist: status EXPANDED rebuilds it
     * through expandPlaylist, SAVED reloads the file if under 24 hours old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154717_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;  // 86,400,000 millisecs = 24 hours
                startPlaylistLoad(maxAge);
            }
        }
    }
    /**
     * Binds to AudioService with a START action unless a bind is active or pending, registers the
     * three local receivers if absent, and draws the controls from what is known now;
     * onServiceConnected redraws them when the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // Updates will be done as part of the onServiceConnected() callback
            // when it connects the service
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
        }
        updateControls();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds, unregisters every receiver and drops cached views. Clearing
     * serviceStarted lets the next onStart bind again, and clearing seekBar ends any pending
     * progress chain.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio154717_PlaylistManager.isSavingOrExpanding(Audio154717.this))
            savePlaylist();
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
        stopRefreshAnimation();
    }
    /**
     * Stores the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }
    /**
     * Cancels any running metadata task and drops the service reference; the bind itself was
     * already released in onStop.
     */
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
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Shows share as an always-visible action when enabled, keeps the refresh item only when
     * refreshNeeded is set, and starts a refresh animation that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes: shuffle on
     * for anything but SEQUENTIAL, and repeat off for OFF or any unlisted value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        sub = (item != null) ? item.getSubMenu() : null;
        if (sub != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int index = R.id.shuffle_mode_off;
            if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                index = R.id.shuffle_mode_on;
            item = sub.findItem(index);
            if (item != null)
                item.setChecked(true);
        }
        item = menu.findItem(R.id.repeat_mode);
        sub = (item != null) ? item.getSubMenu() : null;
        if (sub != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int index = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    index = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    index = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            item = sub.findItem(index);
            if (item != null)
                item.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Shuffle entries set the mode silently and still defer to the superclass; repeat entries need
     * a playlist and otherwise fall through too. goto_current_track only toasts no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saves the scroll position before expanding so refreshList can return to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                String title;
                // Prefers the service's current track; the no_track placeholder is never used as a
                // title. Example: now-playing text Dawn for a remote item gives the listening_to
                // text, a space and its URI. Without a service track the playlist's current row is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        if (handled)
            return true;
        return false;
    }
    /**
     * A toolbarColor of -1 means no swatch color, so only the foreground tints are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int forcedToolbarForegroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(forcedToolbarForegroundColor);
    }
    /**
     * The active color is the forced foreground or, given -1, the toolbar theme's foreground, left
     * unchanged if no toolbar theme resolves. The inactive color is derived from it by the theme
     * or equals it. Play, pause, previous, next and the time and title texts take the active tint;
     * shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyThemeColor(int forcedToolbarForeground) {
        if (forcedToolbarForeground == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = forcedToolbarForeground;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate once the base class signals a
        // delayed load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's item id is the row index and its group id the action that onContextItemSelected
     * decodes. Track info appears only when the row has an item, the ringtone entry also needs a
     * phone radio, and invalid rows get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                final int MENU_TRACK_INFO = 6;
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The request code is the kind from requestSoundPermission; on a grant the row in
     * permissionTrackIndex is set as that sound. The pending fields are cleared for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    /**
     * Request 50 returns from the write-settings screen: if writing is now allowed and a flow is
     * pending, it continues to the storage permission step; otherwise the pending flow is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is on
     * this playlist. State changes reset or redraw the bar and the rows, position changes move the
     * seek bar, and text changes and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist())
                return;
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so STATE must carry a PlaybackState
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped clears the position and blink and blanks a real title, while the
                    // no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and a zero position before the track is
                    // ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused switches to the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek_position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter.format(seek_position));
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, incoming text blanks
                // a real title instead, matching the Stopped branch. Example: stopped service,
                // Dawn shown, new text Dusk gives an empty title.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio154717.this.statusText != null && ! Audio154717.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED both adopt the shared
     * playlist, keep the stored modes, sync it into the service and redraw; LOADED also saves it
     * back and refreshes the controls, while EXPANDED stops the refresh spinner. NOT_LOADED falls
     * back to expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist = false;
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service counts as
                // on the same list when it has none or its list matches ours, and then it receives
                // the new object directly.
                isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The modes are read before the replacement and written onto the loaded list, so
                // the stored choices override any modes in the file.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist playlist = Audio154717_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio154717.this.playlist = playlist;
                    Audio154717.this.playlist.repeatMode = prevRepeatMode;
                    Audio154717.this.playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(Audio154717.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio154717.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist playlist = Audio154717_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio154717.this.playlist = playlist;
                    Audio154717.this.playlist.repeatMode = prevRepeatMode;
                    Audio154717.this.playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(Audio154717.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio154717.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154717.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if STATUS holds a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * the player state, returning whether anything changed so onPostExecute can redraw the list.
     * The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio154717 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFile = CacheSettings.isCacheEnabled();
                boolean queueNextDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // A row counts as the current track only when the service plays this playlist
                    // and the row matches its current item.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String fromUriString = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(fromUriString)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUriString);
                            // A row marked downloaded loses the mark unless caching is enabled and
                            // its file still exists; a row in DOWNLOADED state without the mark
                            // gains it in that case, or is reset to NONE.
                            if (cacheItem.downloaded) {
                                if (! (keepFile && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(fromUriString, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFile && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(fromUriString, true);
                                else
                                    activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED row starts downloading if it is
                            // downloadable and not a live stream; PLAYING or STREAMING rows that
                            // are not the service's current track are set to STOPPED.
                            if (queueNextDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream())
                                    activity.cacheService.startDownload(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (! isSamePlaylist || ! isCurrentTrack)) {
                                activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row is then set to STREAMING, PLAYING or PAUSED to
                        // match the service; a stopped service leaves it unchanged.
                        if (isSamePlaylist && isCurrentTrack) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                cacheState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            activity.cacheService.setItemStatus(fromUriString, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String fromUriString = item.uri;
                        if (activity.cacheService.hasItem(fromUriString)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUriString);
                            if (cacheItem.downloaded) {
                                if (keepFile && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(fromUriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (keepFile && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(fromUriString, true);
                                else
                                    activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Stops the blinker and forces the time label visible, since blinking may have left it hidden;
     * does nothing before the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
