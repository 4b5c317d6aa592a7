/*
 * Runs a playlist screen for one fixed set of audio tracks and drives a separate playback service
 * that it binds to. onCreate either builds the playlist straight from resource arrays or asks
 * Audio154704_PlaylistManager to load or expand it. The manager answers with local broadcasts that
 * PlaylistManagerReceiver handles: it takes the resulting playlist from the manager's static
 * holder, hands it to the list adapter and, when it fits, to the service. onStart binds the
 * service and registers the receivers, and onStop unregisters, unbinds and saves, so all broadcast
 * handling happens only while the screen is started. Playback broadcasts keep the seek bar, time
 * labels, title and play/pause buttons in step. Row context menus lead to ringtone saving behind
 * permission checks, sharing, a track info dialog, and cache download actions.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click handler for the control buttons and, through the PlaylistAdapter interfaces,
 * receives row clicks and row context-menu requests. refreshPlaylistAdapter passes this activity
 * into the adapter, so those callbacks arrive here without any separate registration step.
 */
public class Audio154704 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate without a null check. Many methods later call recyclerView.getAdapter()
     * directly, so they rely on onCreate having found R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. refreshPlaylistAdapter uses it to scroll to the saved row, and
     * savePlaybackState reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained once in onCreate. It registers receivers in onStart and unregisters them in onStop,
     * so broadcasts sent while the screen is stopped are not delivered here.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these receiver fields is non-null only between onStart and onStop. The null checks
     * in onStart use that to avoid registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Turns playback service broadcasts into UI updates. Every event is ignored unless the service
     * is playing a playlist that matches this screen's, so another screen's track never shows up
     * in these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the enum name of the new state. PlaybackState.valueOf throws
            // if the extra is missing or is not one of the enum's names.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(event)) {
                String state = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing rebuilds the whole control block, which also restarts the one-second
                    // seek ticker when the service reports playback. It then shows the pause
                    // button and makes sure the time label is no longer blinking.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track is shown by blinking the current-time label. The blinking
                    // goes on until a later Playing, Stopped or Preparing event calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    // onStop sets seekBar to null, so the view is looked up again here before it
                    // is reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it is showing real text. If it already
                        // shows the no-track placeholder, that placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While the next track is being prepared, the title is taken from the service
                    // and the pause button is shown at once, even before sound starts. The
                    // position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn, so the list reflects the new state
                // without tracking which row changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String text = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(event)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(event)) {
                String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }
    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The playlist itself is not inside these intents: it is read
     * from Audio154704_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or is playing one that matches the old field, so the service can be
                // moved onto the fresh copy after the swap.
                boolean reassignPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The repeat and shuffle modes saved in preferences override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio154704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        if (loadedPlaylist != null) {
                            // When the service holds a different but matching copy of this list,
                            // the new copy should keep pointing at the track the service is really
                            // on. The old index is kept if it still names the service's current
                            // item. Otherwise that item is searched in the new list, first by item
                            // and then by uri. For example, if the service is on item Y and Y now
                            // sits at position 5, the current index becomes 5.
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.checkState();
                                if (!oldPlaylist.isEqualTo(playlist)) {
                                    if (oldPlaylist.matches(loadedPlaylist)) {
                                        int trackIndex = oldPlaylist.getCurrentIndex();
                                        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                            trackIndex = -1;
                                            AudioItem trackItem = audioService.getCurrentItem();
                                            if (trackItem != null) {
                                                trackIndex = loadedPlaylist.indexOf(trackItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                                                }
                                            }
                                        }
                                        // A search that found nothing leaves trackIndex at -1.
                                        // isValidIndex then rejects it, so the loaded list keeps
                                        // whatever current index it already had.
                                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                                            loadedPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    }
                                }
                                // The loaded list takes over the service's playback state. This
                                // happens whenever the service already had a playlist, whether or
                                // not the two lists match.
                                loadedPlaylist.playerState = audioService.getState();
                            }
                            // The loaded list is given to the service only when the service had no
                            // playlist or its playlist matches this one. A service playing another
                            // screen's list keeps that list.
                            if (oldPlaylist == null || oldPlaylist.matches(loadedPlaylist)) {
                                audioService.setPlaylist(loadedPlaylist);
                                audioService.startPosition = 0;
                            }
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writing the list back right after a load stores the modes that were just
                    // applied. savePlaylist sends the playlist field through the manager's static
                    // holder.
                    savePlaylist();
                    // This uses the flag computed before the field was swapped. At this point
                    // playlist and loadedPlaylist are the same object.
                    if (reassignPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // Restores the blinking time label when the screen comes back to a paused
                    // track from this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // When there is no saved playlist to load, the list is rebuilt from resources
                // through the manager's expand action. The result arrives later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean reassignPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio154704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        if (loadedPlaylist != null) {
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.checkState();
                                if (!oldPlaylist.isEqualTo(playlist)) {
                                    if (oldPlaylist.matches(loadedPlaylist)) {
                                        int trackIndex = oldPlaylist.getCurrentIndex();
                                        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                            trackIndex = -1;
                                            AudioItem trackItem = audioService.getCurrentItem();
                                            if (trackItem != null) {
                                                trackIndex = loadedPlaylist.indexOf(trackItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                                                }
                                            }
                                        }
                                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                                            loadedPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    }
                                }
                                loadedPlaylist.playerState = audioService.getState();
                            }
                            if (oldPlaylist == null || oldPlaylist.matches(loadedPlaylist)) {
                                audioService.setPlaylist(loadedPlaylist);
                                audioService.startPosition = 0;
                            }
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (reassignPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over, so a
                // failed expand does not leave the refresh action spinning.
                stopRefreshAnimation();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.ERROR".equals(event)) {
                // The status extra is a PlaylistStatus name, and valueOf throws on any other
                // string. Of the error kinds, only a failed expand has a visible effect: it stops
                // the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * True when the track resources have to be expanded by the manager instead of being read
     * directly. It is kept across recreation and decides whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable = false;
    /**
     * Stays null until playerConnection connects, and is set back to null in onDestroy. Almost
     * every use is guarded by a null check for that reason.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarted is
     * set as soon as a bind is requested, so a second onStart or playTrack before the connection
     * arrives does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These feature switches all start as true. onCreateContextMenu and onContextItemSelected
     * check them before offering or running the ringtone, notification, alarm and share actions,
     * and shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These starting tints are replaced by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again once the toolbar colours are known.
     */
    private int activeColor = (-536870913);
    private int inactiveColor = (-536870913);
    private int toolbarColor;
    private Toast toast = null;
    /**
     * These two fields hold a pending save-as request while the permission dialogs or the system
     * settings screen are open. The code is one of the PERMISSIONS_REQUEST values, the index is a
     * playlist row, and -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * A one-shot request to start track 0 once both the playlist and the service are available.
     * refreshPlaylistAdapter or onServiceConnected clears it, whichever one can act first.
     */
    private boolean autoPlayPending;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. refreshSpinning
     * records that the spinner was asked for before that item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * Static, so every instance of this screen shares one state object. isParentReachable asks it
     * about the "material" check.
     */
    private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The seek bar
     * is looked up again on every call because onStop drops the cached reference. The full setup
     * runs only when the service is playing this screen's list; in every other case the controls
     * are reset to an idle, disabled state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when there is no title yet or
                    // the title shows the placeholder. A title set earlier by a broadcast, such as
                    // an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeLabel;
                    String totalTimeLabel;
                    // A position of -1 means the service has no position yet. The bar is put at 0
                    // and the label at 0:00. A duration of -1 is handled the same way for the
                    // total label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTime(timeLabel);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeLabel = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeLabel = "0:00";
                    }
                    setTotalTime(totalTimeLabel);
                    // This starts the ticker in seekProgressRunnable, which reposts itself every
                    // second only while the service reports playback. A pause or stop therefore
                    // ends the loop by itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only changes made by the user's drag
                // reach the service. If this playlist stopped being the service's list during the
                // drag, only the label moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Flipped by the blink runnable on each tick. It alternates the current-time label between
     * visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * The runnable wrapped here toggles the visibility of the current-time label. It does nothing
     * until that label has been found by setCurrentTime or a similar lookup.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * A polling loop that copies the service's position into the bar and label, then reposts
     * itself after 1000 ms only while the service is playing. If a position of -1 is reported, it
     * is passed straight to setProgress, which keeps progress within the bar's range, and the
     * label reads 0:00.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public void run() {
            String timeLabel;
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeLabel = "0:00";
                    }
                    setCurrentTime(timeLabel);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * These are context-menu group ids. Each menu item is added with one of these as its group and
     * the row position as its item id, so onContextItemSelected can recover both the action and
     * the row. onCreateContextMenu here adds only the ringtone, notification, alarm, share and
     * track info groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Returns "audio_event": the word Audio in lower case followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Request code for the system write-settings screen. onActivityResult matches it when that
     * screen closes.
     */
    private static final int RESULT_CODE_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Asks the manager service to read this screen's saved JSON playlist. The staleAgeMillis value
     * is sent as the maximum age, and 0 is the forced reload used when track info has to be
     * restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleAgeMillis) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.action.LOAD",
                null, this, Audio154704_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154704_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleAgeMillis);
        startService(intent);
    }
    /**
     * Asks the manager to build the playlist again from the four parallel resource arrays of
     * files, titles, descriptions and types. A named template, with the saved modes and this
     * class's name as its id, is first placed in the manager's static holder. The manager is told
     * to save the result, and the refresh spinner starts until PLAYLIST_EXPANDED or an ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio154704_PlaylistManager.class);
        // The name and id here are the same ones onCreate uses when it builds the list directly,
        // so both paths describe this screen's list the same way.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154704/playlist_623573_341420_154704";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio154704_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio154704_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio154704_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio154704_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio154704_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154704_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * The intent carries only the file name. The playlist is handed over through the static
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.action.SAVE",
                null, this, Audio154704_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154704_playlist.json");
        Audio154704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The stored name wins. valueOf throws if prefs hold a name that is not a ShuffleMode. Because
     * getString supplies SEQUENTIAL as the default, mode is never null here, so the fallbacks
     * below only apply if getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = null;
        Playlist.ShuffleMode mode = null;
        prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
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
     * Works like getSavedPlaylistMode, with OFF as the preference default. valueOf throws on a
     * stored name that is not a RepeatMode, and the fallbacks run only when getAudioPreferences
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = null;
        Playlist.RepeatMode mode = null;
        prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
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
     * Maps one of the three RingtoneManager types to its display label for toasts. Any other value
     * throws IllegalArgumentException, and the callers here pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResource);
    }
    /**
     * Checks, in order: external storage is mounted, there is a playlist, the index is valid with
     * an item, the item is not a live stream, and for a ringtone the device has phone service. The
     * first check that fails shows a long toast and ends the call. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void saveAsRingtone(int songIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(songIndex)) {
                item = playlist.getItem(songIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // hasPhoneService also returns true when no TelephonyManager is available. On that
                // path a ringtone request is let through.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService reports back with the RINGTONE_SET and ERROR broadcasts that
                // SetRingtoneReceiver is registered for in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * This screen's current list. It is replaced as a whole by the manager receivers, by
     * onCreate's direct build, and by onServiceConnected when the service's matching copy is taken
     * over.
     */
    private Playlist playlist;
    private AudioCacheApi playlistAdapterHolder;
    /**
     * Attaches the playlist to the list view. The first call creates the adapter, passing this
     * activity for the first three arguments along with the playlist and the row layout. Later
     * calls only swap in the new playlist. It then scrolls to the saved row and settles any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio154704);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int listIndex = 0;
        // listIndex comes from the activity's own preferences, written by savePlaybackState. That
        // is a different store from getAudioPreferences, which holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // When the service is not connected yet, nothing is used up here. autoPlayTrack and
        // autoPlayPending stay set so that onServiceConnected can act on them.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack from the launch intent wins over the default auto-play.
            // Playback starts only if the service is stopped, or paused on another list. For
            // example, a launch with AutoPlayTrack 4 while the service is stopped calls
            // playTrack(4), then the value is reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playingPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending == true) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playingPlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // With nothing queued, the method returns here and never reaches the line that
                // clears autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate
     * from the activity-private preferences used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Stores the first fully visible row, with 0 when none is fully visible. When a playlist
     * exists it also stores that list's player state name and current index. Nothing is written
     * while layoutManager is null. commit() writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * False when either the service or the playlist is missing. Otherwise it is whatever
     * Playlist.matches reports for the service's current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }
    /**
     * True only when the cache service is bound, the file name is non-empty, and a file exists at
     * the path the cache service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Starts the track at index through the service's play action. The playlist's index is set
     * first. The item is taken from the adapter, so nothing happens without an adapter or without
     * an item at that index, and nothing is sent while the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection is not bound yet, the same play intent is also used to bind,
                // and onServiceConnected refreshes the controls. When it is already bound, the
                // controls are refreshed at once.
                if (serviceBound == false) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }
    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant this ability through the
     * manifest alone, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Remembers the request, then asks the user through a confirm dialog whether to open the
     * system write-settings screen. Choosing OK opens it, and onActivityResult retries saveTrackAs
     * when the screen closes. Any other button or cancelling the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS uses a package: URI to open the settings
                        // page for one app.
                        intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                        startActivityForResult(intent, RESULT_CODE_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveClickListener, cancelListener);
    }
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    /**
     * Reuses a single Toast, so quick repeated taps replace its text instead of queueing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each one
     * when the mode is SHUFFLE. It then updates the indicator, commits PLAYLIST_MODE to
     * preferences and shows the toast. Turning shuffle off only changes the mode field, so this
     * method does not restore the original order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled separately only when its order differs from
                    // this screen's list. If its order already matches, for example when both
                    // fields hold the same object that was just shuffled, it is left alone.
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * These values do three jobs: the type passed to saveTrackAs, the requestCode given to
     * requestPermissions, and the case labels in onRequestPermissionsResult. They must stay
     * distinct from each other.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Makes sure the storage permission is granted before saving a track as a ringtone,
     * notification or alarm sound. If it is missing, the code either shows a rationale dialog
     * first or asks for it directly. The answer comes to onRequestPermissionsResult with the type
     * as the request code. If it is already granted, the type is mapped to a RingtoneManager type
     * and saved. A type outside the three does nothing, and the pending request is cleared either
     * way.
     */
    private void saveTrackAs(int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the user taps, not
                                // captured when the dialog was built.
                                ActivityCompat.requestPermissions(Audio154704.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            switch (type) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    /**
     * The same listener is used for both buttons, so it tells them apart by the which value.
     * Dismissing the dialog with back or an outside tap goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * The spinner is the refresh item's expanded action view. If the menu has not been built yet,
     * refreshSpinning stays true and onCreateOptionsMenu starts it again. For example, a call from
     * onCreate sets the flag, and the later menu build calls this method once more, which expands
     * the item and clears the flag.
     */
    private void startRefreshAnimation() {
        boolean needRetry = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRetry = false;
        }
        refreshSpinning = needRetry;
    }
    /**
     * Collapses the refresh action view if it exists and always clears the pending-spin flag, so a
     * later menu build does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    /**
     * The requested state is combined with isPlayingThisPlaylist, so another screen's playback
     * always shows the play button here. Exactly one of the two buttons is visible at any time,
     * and each is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean musicIsPlaying) {
        musicIsPlaying = musicIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(musicIsPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(musicIsPlaying ? View.VISIBLE : View.GONE);
        }
    }
    private int lastRotation = -1;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view was not found. It is
     * compared with the no-track placeholder in several places and kept across recreation as
     * StatusText.
     */
    private String statusText;
    /**
     * When the service connects, the controls are refreshed, a paused track starts blinking, and
     * the two playlists are reconciled. A matching playlist held by the service replaces the local
     * one, and an empty or missing one receives the local list. Then the pending auto-play runs
     * and the mode indicators are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty list that does not match, neither list is
                // changed, and the service keeps playing the other list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playlistsMatched = playlist.matches(servicePlaylist);
                    if (playlistsMatched) {
                        // Taking the service's object means this screen and the service share one
                        // current index and one player state from now on.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's list,
                    // with its start position reset and auto-start turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // This is the same one-shot auto-play rule used in refreshPlaylistAdapter, with
                // the same check of the service state.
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
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is stored, switched to the shared cache file, and merged
     * with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio154704_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistAdapterHolder = null;
        }
    };
    /**
     * statusText is updated before the view lookup, so the title survives recreation even if the
     * view was not available.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }
    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    int accentColor = -1;
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Does nothing until the time label has been found. When it stops the blinker, it forces the
     * label visible so it is not left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinkRunnable != null) {
            if (currentTimeView != null) {
                blinkRunnable.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * SEQUENTIAL and any unknown mode reset the icon and apply the inactive tint. SHUFFLE only
     * changes the tint and keeps whatever drawable is already there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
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
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable repeatOnDrawable;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode that uses the repeat-one drawable. ALL_TRACKS shows
                // the plain repeat icon in the active colour, and OFF shows it in the inactive
                // colour.
                case ONE_TRACK:
                    repeatOnDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOnDrawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatOnDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOnDrawable);
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatOnDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOnDrawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sends the mode to the service through setRepeatMode and sets it on the local playlist. It
     * then redraws the indicator, commits REPEAT_MODE to preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Non-null while a track info lookup is pending. It is saved in the instance state, so a
     * recreated activity knows to fetch again, and onCreate then forces a fresh playlist load.
     */
    AudioItem gettingTrackInfoItem = null;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared by isNewHtml. A live-stream item whose uri equals it skips the network
     * lookup. It is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread. That lets the lookup callbacks reach the dialogs from a background thread.
     */
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    /** Forgets the lookup that ran and the dialog's scroll, before the info fields are filled anew. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }
    /**
     * Clears the pending lookup at once on the calling thread, then posts the UI work: the
     * progress dialog is removed, the info fields are filled, and the info dialog is shown. A null
     * result, or the object returned by DownloadResult.empty(), gives a dialog with the item's
     * title and description only.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    if (result != null && result != DownloadResult.empty()) {
                        String trackInfoNewline = System.getProperty("line.separator");
                        // Example: an item titled "Radio A" with a song title "Song B" gives
                        // "Radio A", a blank line, then "Song B". With an empty song title only
                        // the item title is used.
                        trackInfoTitle = (result.getSongTitle().length() > 0
                                ? (item.title + trackInfoNewline + trackInfoNewline + result.getSongTitle())
                                : item.title);
                        // A non-zero status picks the online label and zero picks the offline one.
                        // The listener, peak, max and bitrate lines follow, each on its own line.
                        String trackInfo = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfo
                                + trackInfoNewline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + trackInfoNewline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + trackInfoNewline +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + trackInfoNewline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always set to empty here, so onPrepareDialog
                    // hides those three sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * True for any non-null uri that is not equal to lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * A background pass that brings each playlist item's cache record in line with the files on
     * disk and with the player's state. It checks cancellation between items. When it changed
     * anything, onPostExecute redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
        Audio154704 activity;
        @Override
        protected final Boolean doInBackground(String... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedRecyclerView = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another list, every item is compared with
                    // AudioItem.empty() instead of the real current item. That keeps thisPlaying
                    // false for all of them.
                    boolean specifiedPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = specifiedPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    updatedRecyclerView = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean thisPlaying = item.isSameAs(servicePlayingItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Two repairs happen here. A record marked downloaded loses that mark
                            // when caching is off or its file is gone. A record that is not marked
                            // but is in the DOWNLOADED state gains the mark if its file is there,
                            // and otherwise falls back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatedRecyclerView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updatedRecyclerView = true;
                            }
                            // Queued items are downloaded only when auto-download is on, and never
                            // for live streams. A record left as PLAYING or STREAMING for an item
                            // that is not the service's current one is reset to STOPPED.
                            CacheItem.CacheState playerCacheState = cacheItem.state;
                            if (autoDownload && playerCacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((playerCacheState == CacheItem.CacheState.PLAYING ||
                                    playerCacheState == CacheItem.CacheState.STREAMING)
                                    && (!specifiedPlaying || !thisPlaying)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updatedRecyclerView = true;
                            }
                        }
                        // The item the service is on gets STREAMING or PLAYING while sound plays,
                        // and PAUSED while paused. Any other service state leaves its record as it
                        // is.
                        if (specifiedPlaying && thisPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updatedRecyclerView = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updatedRecyclerView = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file repair runs, with the same rules
                    // as above. Records that were not touched are skipped with continue, so they
                    // do not count as changes.
                    int size = activity.playlist.size();
                    updatedRecyclerView = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.audioCacheService.hasItem(url)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updatedRecyclerView = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(updatedRecyclerView);
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * The list is redrawn only if the task was not cancelled and some record changed. A
         * cancelled task reaches onCancelled instead, which does nothing.
         */
        @Override
        protected final void onPostExecute(Boolean updatedRecyclerView) {
            if (isCancelled() == false && updatedRecyclerView &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private static boolean initialized = true;
    /**
     * A swatch of -1 means the toolbar theme's foreground colour is used as the active colour. If
     * that theme attribute is missing, activeColor keeps its previous value. The inactive colour
     * is derived from the active one through ThemeAttrs, or equals it when there is no toolbar
     * theme. Both colours then tint the buttons, labels and indicators.
     */
    private void applyThemeColors(int swatchColor) {
        int themeResourceId;
        if (swatchColor == -1) {
            themeResourceId = ThemeAttrs.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                int foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this,
                        themeResourceId));
                swatchColor = foregroundColor;
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        themeResourceId = ThemeAttrs.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            inactiveColor =
                    ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this,
                    themeResourceId), activeColor);
        }
        // These local views hide the playButton and pauseButton fields. Only the tint is applied
        // here, and the cached fields are not changed.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }
    /**
     * DIALOG_PROGRESS and DIALOG_TRACK_INFO are the ids passed to the platform's managed
     * showDialog and removeDialog calls, which then call onCreateDialog and onPrepareDialog below.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The track info dialog inflates its view into trackInfoView so onPrepareDialog can fill it
     * in, and OK or cancel clears showingTrackInfo. The progress dialog, when cancelled, aborts
     * the running lookup and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * For the info dialog, this fills the five sections from the trackInfo fields. For the
     * progress dialog, this is where the lookup really starts: a context-menu click sets
     * gettingTrackInfoItem and calls showDialog, which leads here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Each of artist, album, year, stream status and description has a heading, a
                // divider line and a text. All three are shown only when that field is non-empty
                // and hidden with GONE otherwise. The title falls back to a no-title label.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    line = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    line = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    line = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a posted runnable so it is
                            // applied after layout. trackInfoScrollY comes from
                            // onSaveInstanceState and is 0 for a freshly shown dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // With no pending item, an error runnable is posted. In every case the method returns
            // without going on to the switch's end.
            case DIALOG_PROGRESS: {
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams are looked up with StreamInfoTask on the item's uri. A uri
                    // equal to lastBadHtml skips the lookup and shows the dialog with an empty
                    // result.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackLoadCallback callback = new TrackLoadCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoResultListener(this, item);
                        // Asset items are opened with openFd, using the playlist folder as a
                        // prefix when there is one. For example, folder "sounds" and uri "a.mp3"
                        // give "sounds/a.mp3". If opening fails, the pending lookup is cleared and
                        // TrackSetupRunnable is posted.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                AssetFileDescriptor assetDescriptor =
                                        getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackSetupRunnable(this, item));
                                }
                            }
                        } else {
                            // Every other item goes to CacheInfoTask with its uri.
                            CacheInfoTask task = new CacheInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                return;
            }
        }
    }
    // Builds the "listening to" text: title (album, artist, year) followed by the URI for remote items
    private String describeItem(AudioItem item) {
        // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". A remote item adds
        // a space and its uri. An item without a title gives its uri alone, or an empty string if
        // there is no uri.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += (", " + artist);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, even when it is empty or
        // the item is null.
        text = getString(R.string.listening_to, text);
        return text;
    }
    @Override
    public void onItemClick(int songIndex) {
        if (songIndex < 0) {
            // No selection yet
            return;
        }
        playTrack(songIndex);

        String event = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }
    /**
     * Decides whether the parent screen can be reached, using the shared static themeChecker with
     * the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154704_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * When the write-settings screen closes, the pending save is retried if permission is now
     * granted. saveTrackAs then goes on to the storage permission check. If permission is still
     * missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_CODE_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveTrackAs(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Taken from the launch intent's AutoPlayTrack extra, and -1 when absent. It is reset to -1
     * once auto-play has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Pause and stop send the service's matching actions. Each of these does
     * nothing while the service is not connected.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it is playing this list.
                // Otherwise the local playlist index moves and the rows are redrawn, and with no
                // playlist a toast appears.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so the button and
                // the options menu always agree on the current mode.
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                String toastText;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastText = "";
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, toastText);
                } else {
                    toastText = "";
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, saving the new mode with a toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                String toastText = "";
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastText);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastText);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        String event = null;
        String eventLabel = null;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When settings can already be written, the code goes straight to the storage
                    // permission step. Otherwise it first detours through the write-settings
                    // screen and comes back via onActivityResult.
                    if (canWriteSettings()) {
                        saveTrackAs(PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(PERMISSIONS_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                // Shares the describeItem text as plain text through ACTION_SEND. A missing
                // playlist or item shows an error toast instead.
                Intent shareIntent = null;
                if (shareEnabled) {
                    int msg = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the real lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                                selectedItem.type.isLiveStream() == false) {
                            // Builds a play intent for the service carrying the row index,
                            // playlist id, manager prefix, title, and a pending intent that
                            // reloads this playlist. Both are wrapped as PendingIntents with fresh
                            // ids from IdGenerator, because PendingIntents that differ only in
                            // extras would otherwise be treated as the same one.
                            int intentId = IdGenerator.next();
                            Playlist listToQueue = playlist;
                            AudioItem itemToQueue = selectedItem;
                            String title = itemToQueue.title;
                            Intent playingIntent =
                                    new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", position);
                            playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                            if (listToQueue != null) {
                                playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",
                                        listToQueue.id);
                            }
                            playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio154704_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio154704_PlaylistManager.createLoadIntent(this, "Audio154704_playlist.json");
                            int loadIntentId = IdGenerator.next();
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
                            playingIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadIntent);
                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, intentId, playingIntent, 0);
                            if (autoPlayIntent != null) {
                                // The auto-play intent goes to the cache service directly when it
                                // is bound, and otherwise through a DOWNLOAD intent, so the track
                                // plays once it has been downloaded.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                event = getEventName();
                                eventLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Download without playing, and only for downloadable items that are not live
                // streams. A bound cache service is called directly, otherwise a DOWNLOAD intent
                // with AUTOPLAY false is sent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                                selectedItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback as there
                // is for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            // Removes the cached file for the row, directly through the bound service or with a
            // DELETE intent to AudioCacheService.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_PLAY_CACHED:
            // Both the play and the play-cached entries start the row through the same playTrack
            // path.
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                event = getEventName();
                eventLabel = getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of this list in the
                // service. Any other row is silently ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) == false
                            || playlist.isCurrentIndex(position) == false) {
                        return true;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) == false
                            || playlist.isCurrentIndex(position) == false) {
                        return true;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                // For the service's current row, this seeks to 0 and also stores a progress of 0
                // in the cache. For any other row, only the stored progress is reset, which needs
                // the cache service. The rows are redrawn when something was reset.
                boolean positionReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Sets up the controls and list, restores the saved state, reads the launch extras, then gets
     * the playlist. The list is loaded or expanded through the manager, built directly from
     * resources, or left to a manager operation that is already running. Binding and receiver
     * registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154704_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout. A null inflate
            // result hides the stub.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Set up the music controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check. Every later getAdapter call depends on this
        // lookup finding R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read from the theme once. It is later given to ThemeColors.getLabel for the share
        // fallback text.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        boolean getTrackInfo = false;
        if (savedState != null) {
            // Restore from saved instance state
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running before recreation is resumed when onCreateOptionsMenu
            // sees this flag.
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack picks a specific row, and fromNotification marks a launch from the
            // playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-play happens only on a fresh launch that did not come from the
        // notification. For example, a rotation has a saved state, so this is false.
        autoPlayPending = (savedState == null && fromNotification == false);

        // If the manager is idle, the list is loaded or expanded when the resources need it, and
        // otherwise built at once. If the manager is busy, only the flags are computed, on a fresh
        // start only, and the spinner is shown while it expands. The result then arrives through
        // the receivers registered in onStart.
        if (Audio154704_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154704_track_types, R.array.Audio154704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 milliseconds is 24 hours. A saved playlist older than that is treated
                // as stale by the load request.
                long staleItemCheckInterval = 86400000L;
                if (showingTrackInfo || getTrackInfo) {
                    staleItemCheckInterval = 0L; // Force reload
                }
                loadPlaylist(staleItemCheckInterval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154704/playlist_623573_341420_154704";
                builder = builder.fromResources(this, R.array.Audio154704_track_files,
                        R.array.Audio154704_track_titles, R.array.Audio154704_track_descriptions, R.array.Audio154704_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation these flags were already restored from the saved state, so they are
            // computed again only on a fresh start.
            if (savedState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio154704_track_types, R.array.Audio154704_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio154704_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // A first tint taken from the toolbar theme. onToolbarSwatchReady applies the real colours
        // later.
        applyThemeColors(-1);
    }
    /**
     * The same menu resource is used in both cases. With sharing on, the share item is forced to
     * show always with its icon, and with sharing off it is removed. The refresh item is kept only
     * when needRefreshAction is set, and then a spinner that was asked for earlier is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (shareMenuEnabled) {
            menuInflater.inflate(R.menu.audio_list_options_menu, menu);
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuInflater.inflate(R.menu.audio_list_options_menu, menu);
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Items that this method marks as handled return true. Everything else is passed to the
     * superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                String event = getEventName();
                String eventLabel = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Shares what the service is playing, which may belong to another list. The
            // now-playing text is used unless it is the placeholder, and a remote item's uri is
            // added. Without a track it falls back to this playlist's current item, and in the end
            // to a label built from accentColor.
            case R.id.share:
                handled = true;

                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            nowPlaying.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no current item, so the text stays empty and the
                    // fallback label is used.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        text = describeItem(item);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            // The repeat choices need a playlist and count as handled only then. The shuffle
            // choices below leave handled false, so the superclass also sees them.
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items matching the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                boolean isOff = (mode == Playlist.ShuffleMode.SEQUENTIAL);

                int subItemId = isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item !=  null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int subItemId;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The request code is the save type passed to saveTrackAs. When permission is granted, the
     * remembered row is saved with the matching RingtoneManager type. The pending request is
     * cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    /**
     * Cancels a running lookup and drops the service reference, so later callbacks find
     * audioService null.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * stored status. EXPANDED expands again, SAVED loads with a one-day limit, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154704_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * The info dialog's scroll position is read from its scroll view now, while the dialog is
     * still showing, and stored next to the other fields restored in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the service once, registers the three receivers if they are not registered yet, and
     * refreshes the controls. binding with BIND_AUTO_CREATE creates the service while the binding
     * lasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerControls();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds the service, and resets both flags so the next onStart binds again.
     * The receivers are unregistered, cached views dropped so they are looked up again, and the
     * spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Audio154704_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * A real swatch colour becomes the background of the control bar. The controls are then tinted
     * with the toolbar's text colour, not with the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
}
