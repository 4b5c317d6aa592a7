/*
 * Runs a screen that lists a set of audio tracks defined by resource arrays and plays them through
 * a bound AudioService, with play, pause, skip, seek, shuffle and repeat controls plus per-track
 * context actions. The track list lives in the playlist field. It is either built directly from
 * the resource arrays or, when the list is expandable, loaded, expanded and saved by
 * Audio154706_PlaylistManager, which is driven by service intents and answers with local
 * broadcasts. onStart binds the audio service and registers the broadcast receivers, and onStop
 * undoes both, so service and manager broadcasts only reach the screen between those two calls.
 * The service connection and the playlist receiver both reconcile the activity's playlist with the
 * service's one, and either may auto-play a track. Setting a track as a sound first asks for
 * write-settings access and then storage permission, keeping the request in pendingRequestCode and
 * pendingRequestArg until a callback resumes it.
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioService.PlaybackState;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.CacheItem.CacheState;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.PlaylistSource;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.RepeatMode;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the playback buttons and as the PlaylistAdapter listener, so
 * row taps and long-press menus land in onItemClick, onCreateContextMenu and onContextItemSelected
 * in this class.
 */
public class Audio154706 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Managed dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track info is fetched; preparing it starts the fetch, and
     * showTrackInfo removes it before opening the info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group IDs
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids double as runtime-permission request codes,
     * so onRequestPermissionsResult and applyWithStoragePermission can map a request code straight
     * back to a sound type.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    /**
     * Each context entry carries its action in the group id and the playlist row position in the
     * item id; onContextItemSelected reads both back to decide what to do and to which track.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE = 12;
    private static final int GROUP_ID_CANCEL_CACHE = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PAUSE_AND_SEEK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;

    private static boolean enabled = true;

    // Toasts
    private Toast toast = null;

    // Tinting
    private int toolbarColor;
    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 leaves 0xDFFFFFFF: white with alpha
     * 0xDF, which is 223 of 255. This translucent white is the tint used until applyToolbarColor
     * resolves the toolbar theme.
     */
    private int primaryTint = Color.WHITE - 0x20000000;
    /**
     * Starts equal to primaryTint; applyToolbarColor replaces it with the theme's inactive color
     * when a toolbar theme exists, and it is then used for the shuffle and repeat indicators when
     * they are off.
     */
    private int secondaryTint = primaryTint;

    // Services
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind a second time while a connection is pending; serviceBound only turns true in
     * onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Filled in by cacheServiceConnection; while it is null, the cache, download and delete
     * actions fall back to starting AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheServiceHandle;
    private boolean cacheServiceBound;
    /**
     * Obtained in onCreate; the receivers below are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver field means that receiver is currently registered; onStart creates and
     * registers each only when its field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Menu items
    private MenuItem refreshItem;

    // Playlist that drives all playback
    private Playlist playlist;

    // Saved instance state data
    private boolean refreshSpinning;
    /**
     * True when the track list must be expanded by the playlist manager instead of being built
     * straight from the resource arrays; it decides whether the playlist is loaded on create,
     * saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * refreshNeeded keeps the refresh menu item in the options menu, while refreshSpinning
     * remembers a spinner request made before the menu existed so onCreateOptionsMenu can start
     * the spinner later.
     */
    private boolean refreshNeeded;
    /**
     * True only on a fresh launch that did not come from a notification; it arms the automatic
     * start of the first track and is cleared once that start has been tried.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is showing; it is saved with the instance state so the
     * dialog contents survive recreation, and while restoring it onCreate passes a zero age limit
     * to loadPlaylistIfStale.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Set while the activity is handing over its state for a configuration change
    private boolean retainingConfig;

    // Current track title text, saved with the instance state
    private String statusText;

    // UI views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Track info data
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; a non-null value is saved with the instance state and
     * makes onCreate treat track info as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    // Preference storage
    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is a different store
        // from the activity-private getPreferences file that savePlaylistState uses for the list
        // scroll index and player state.
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
    }

    // Pending file write settings ops
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    // Handlers and runnables
    private boolean blinkVisible = false;
    /**
     * Created with no explicit Looper on the thread that constructs the activity, so the runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time view between visible and invisible, giving the paused-state
     * blink; the timing itself comes from Blinker.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no bound service or no seek bar the runnable ends without rescheduling, so
            // onDestroy clearing audioService or onStop dropping the seek bar stops the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time label
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while playing, so after a pause or
                    // stop the next tick sees isPlaying false and the loop ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Context menu options
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareIconEnabled puts the share action on the toolbar
     * instead of removing it.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;

    // Configuration
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154706_activity_title);
    }

    /**
     * Builds the event name from fixed parts: "Audio" lowercased, then "_" and "event", which
     * gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    // Display rotation at creation time
    private int lastRotation = -1;

    // Accent color
    int accentColor = -1;

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent screen class names come from a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this screen shares one reachability checker.
     */
    private static AndromoActivity.ActivityState parentChecker = new AndromoActivity.ActivityState();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    // Player type from the podcast preferences
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Applies the tinted colors to the music controls.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // A text color of pure white is treated as not yet supplied: the toolbar theme's
        // foreground color is used instead, and when no toolbar theme resolves, primaryTint keeps
        // whatever value it already had.
        if (toolbarTextColor == Color.WHITE) { // Not set yet
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this,
                        toolbarTheme));
                primaryTint = toolbarTextColor;
            }
        } else {
            primaryTint = toolbarTextColor;
        }
        // secondaryTint starts as a copy of primaryTint and is replaced just below with the
        // theme's inactive variant of it when a toolbar theme exists.
        this.secondaryTint = primaryTint;

        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeAttrs.getInactiveColor(
                    ThemeAttrs.getThemedContext(this, toolbarTheme), primaryTint);
        }

        // Apply colors as appropriate to individual controls.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Each control is looked up afresh and skipped when the layout lacks it; buttons, title
        // and times get primaryTint, while the shuffle and repeat indicators get secondaryTint
        // until updateShuffleIcon and updateRepeatIcon retint them by mode.
        if (playButton != null) {
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton
                    .setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView backupButton = (ImageView) findViewById(R.id.prev);
        if (backupButton != null) {
            backupButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardButton = (ImageView) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // A white background color means no swatch color, so the controls bar keeps its current
        // background; the text color is applied either way through applyToolbarColor.
        if (backColor != Color.WHITE) {
            toolbarColor = backColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Get repeat mode from preferences, if available, otherwise from the
     * playlist or the audio service, and if none of those is found, OFF.
     *
     * @return The repeat mode from preferences, playlist, or audio
     * service, or {@link Playlist.RepeatMode#OFF} if unable to find it.
     */
    private RepeatMode getRepeatMode() {
        // The stored preference wins; the playlist, then the service, then OFF are consulted only
        // when the preference lookup leaves the mode null.
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = RepeatMode.valueOf(modeText);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get shuffle mode from preferences, if available, otherwise from the
     * playlist or the audio service, and if none of those is found, SEQUENTIAL.
     *
     * @return The shuffle mode from preferences, playlist, or audio
     * service, or {@link Playlist.ShuffleMode#SEQUENTIAL} if unable to find it.
     */
    private ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default name.
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, a stored name that is not a ShuffleMode constant makes
            // valueOf throw.
            shuffleMode = ShuffleMode.valueOf(shuffleModeText);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Remembers the first fully visible row, the player state and the current track index in the
     * activity-private preferences; refreshPlaylistView later scrolls back to listIndex. Called
     * from onPause and before a manual refresh, and it does nothing without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example in an empty list, index 0 is stored.
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is active with the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when the service is unbound or there is no local playlist; otherwise
        // Playlist.matches decides whether the service's playlist is this screen's one. Broadcast
        // handling, the seek bar and the play/pause buttons are gated on this check.
        boolean playingCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingCurrent = playlist.matches(servicePlaylist);
        }
        return playingCurrent;
    }

    /**
     * Below Android 6.0 there is no write-settings permission to check, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {

        // Permissions mechanism added in Android 6.0 (M)
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE count as having no telephony, while a missing
     * TelephonyManager counts as having it. The result hides the ringtone context entry and blocks
     * ringtone setting in setTrackAsSound.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Reuses one Toast created on first use, setting new text on it each time; null or empty
     * messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentional noop
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop are sent as intents to the bound service's class and do nothing
        // until the service is bound.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent goes out, with
                    // the playlist's current index as the track to start (0 when there is no
                    // playlist) and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this playlist it does the skipping itself;
                // otherwise only the local playlist cursor moves and the rows are redrawn to show
                // the new current track, or a toast reports that there is no playlist.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports,
                // toasting the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, toasting the new mode; from ONE_TRACK, for example, the next tap sets
                // ALL_TRACKS.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds share text for one item: the title with album, artist and year in parentheses,
     * comma-separated and skipping empty parts, then the URI for remote items. For title Song,
     * album A, artist B and no year the text is "Song (A, B)". The result is passed to the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                String metaTitle = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    metaTitle += " (";
                    if (hasAlbum) {
                        metaTitle += album;
                        if (hasArtist) {
                            metaTitle += ", " + artist;
                        }
                        if (hasYear) {
                            metaTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        metaTitle += artist;
                        if (hasYear) {
                            metaTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        metaTitle += year;
                    }
                    metaTitle += ")";
                }
                if (item.isRemote()) {
                    // metaTitle already holds at least the non-empty title here, so the space
                    // separator always goes in before the URI.
                    if (metaTitle.length() > 0) {
                        metaTitle += " ";
                    }
                    metaTitle += item.uri;
                }
                itemText = metaTitle;
            } else {
                // With no title the URI alone is used; if that is empty too, itemText stays empty
                // and only the listening_to wording remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and must check which button fired; cancelling the
        // dialog by other means goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Re-syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up on every call because onStop drops the reference, and the method does nothing when
     * the layout has no seek bar.
     */
    private void refreshPlaybackControls() {
        // If our views are set, update them with current state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the bound service is playing this screen's playlist; in
            // every other case the else branch resets them to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seek targets
                    // are positions in the units the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet: no cached
                    // title view (playTrackAt clears it for this), no status text, or the no-track
                    // placeholder.
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentText = "0:00";
                    // getPosition returns -1 when there is no position, which shows as 0:00 with
                    // the bar at the start.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentText);
                    // The duration reuses the same variable, and -1 again shows 0:00.
                    currentPosition = audioService.getDuration();
                    String totalText = "0:00";
                    if (currentPosition != -1) {
                        totalText = TimeFormatter.format(currentPosition);
                    }
                    setTotalTimeText(totalText);
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service is still on this
                // playlist; the time label follows the thumb as long as a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No playback of this playlist: the bar is disabled and zeroed, play shows, both
                // times reset, the no-track title shows, any blink stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request the playlist manager to save the playlist.
     */
    private void requestPlaylistSave() {
        // Asks the playlist manager to write this playlist to Audio154706_playlist.json. The
        // intent carries only the file name, so the playlist object is handed over through the
        // manager's static setter before the service starts.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.SAVE",
                null, this, Audio154706_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154706_playlist.json");
        Audio154706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyWithStoragePermission(int requestCode, int position) {
        // Stored first so a later dialog answer or permission callback knows which sound and row
        // to finish.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // If we already have permission, perform the operation, otherwise ask for it
        // and continue in onRequestPermissionsResult().
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale shown, the user confirms first: OK requests the
            // permission with the pending group id as request code, while the other button or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio154706.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    // Note: Callback will continue operation
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system permission dialog opens directly and
                // onRequestPermissionsResult continues.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Note: Callback will continue operation
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            // Permission already held: the sound is set at once and the pending request cleared. A
            // request code other than the three sound groups sets nothing.
            case GROUP_ID_RINGTONE:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_ID_NOTIFICATION:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ID_ALARM:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default: break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Explains why settings access is needed, then opens the system write-settings screen for this
     * package with request code 50; onActivityResult resumes from there using the stored pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: URI points the settings screen at this app's own entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Receives the audio service's local broadcasts and mirrors them in the controls; it is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle if this is the playlist playing; otherwise
            // ignore changes from other services.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String psText = intent.getStringExtra(
                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra(
                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState constant name; valueOf throws if the extra
                // is absent or not one of the constant names.
                PlaybackState ps = PlaybackState.valueOf(psText);
                switch (ps) {
                    // Preparing shows the new track's title and the pause button ahead of playback
                    // and rewinds the display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped re-finds the seek bar if onStop had dropped it, rewinds the display,
                    // shows play, stops any blink and blanks the title unless it already shows the
                    // no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused shows play and blinks the current time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // If seekbar and current time is set, update it
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int progress = intent.getIntExtra(
                            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; while the service is stopped and a
                // real title is shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to update on a track change
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR"
                    .equals(action)) {
                // A missing error message leaves the title unchanged.
                String message = intent.getStringExtra(
                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Errors are not reported here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers to the load, expand and save requests this activity
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the playlist field is replaced: the new list goes to the service
                // only if the service has no playlist or still holds the old one.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(
                        playlist));
                // The current repeat and shuffle modes are read before the swap and copied onto
                // the loaded playlist, so a stored list cannot override the user's chosen modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through its static getter; a null
                // result leaves the current playlist and view untouched.
                Playlist loadedPlaylist = Audio154706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // storePlaylist may move the loaded list's current index onto the track the
                    // service is already playing, before the list view and mode icons are
                    // refreshed.
                    storePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist, with its modes and current index, is written back to
                    // the playlist file.
                    requestPlaylistSave();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are re-synced, and a paused service on this
                    // playlist restarts the blink.
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so expand it now.
                expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same merge as for PLAYLIST_LOADED, but no save request is sent here because the
                // expand request already asks the manager to save afterwards; the refresh spinner
                // stops even when no playlist came back.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(
                        playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio154706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    storePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Currently we don't do anything on save.
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as a PlaylistStatus name; only an expanding error changes the
                // screen, by stopping the refresh spinner started by expandPlaylist.
                String statusKey = intent.getStringExtra(
                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track selected in it.
     */
    private void storePlaylist(Playlist loadedPlaylist) {
        // Gives the loaded playlist to the service. If the service holds a playlist that does not
        // match the activity's playlist field, which both callers have already set to the loaded
        // list, the service's current track is carried over only when the two lists are equal, and
        // nothing is handed over when they differ. The loaded list also takes the service's
        // playback state.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isEqualTo(loadedPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's own current index, but if that is -1 or
                    // points at a different item than the one the service is playing, the playing
                    // item is looked up in the loaded list, first as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 here, as in the other places this class hands a playlist
            // to the service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Saved fields are read back in onCreate rather than here.
        super.onRestoreInstanceState(state);
    }

    private void
        updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this screen's playlist; in any other case play shows.
        // Each button is looked up whenever its cached reference is null.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from a task callback with the fetched result; the dialog work is posted to the
     * handler so it runs on the UI thread whichever thread calls.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing the task fields first means onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // DownloadResult.empty() is compared by reference and marks a failed or
                    // skipped fetch; in that case only the item title is shown, with no stream
                    // block.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the result is placed under the item title
                        // after two line separators.
                        title = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;
                        // The stream block lists online when status is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the managed dialog once and runs onPrepareDialog on every
                    // show, which fills it from these fields.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Loads the stored playlist, unless it is older than the given age.
     *
     * @param staleAgeInMillis The age of the playlist, in milliseconds,
     * at which it should be considered stale.
     */
    private void loadPlaylistIfStale(long staleAgeInMillis) {
        // Asks the playlist manager to load Audio154706_playlist.json, passing the age limit as
        // MAX_AGE_MILLISECS; the receiver handles a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer,
        // the latter by expanding the playlist.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.LOAD",
                null, Audio154706.this, Audio154706_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154706_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleAgeInMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio154706_activity_title);

        // The controls bar is a stub swapped for the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated view's own id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsRoot = controlsStub.inflate();
            // A null root hides the stub so no empty space remains.
            if (controlsRoot == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Button listeners are attached once here, and any button absent from the layout is
        // skipped.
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
        ImageButton backupButton = (ImageButton)findViewById(R.id.prev);
        if (backupButton != null) {
            backupButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton)findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, which is used here and in several handlers
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the list its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        // Set default layout manager; this can be changed to alter the styling
        // of the playlist and rows
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is also used to save and restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent color has not been read from the theme yet.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        Intent intent = null;
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            // See if we are showing a track info dialog
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // A showing info dialog or an item still being fetched both count as pending track
            // info.
            trackInfoPending = showingTrackInfo;
            // The key is LastBad7Html both here and in onSaveInstanceState, so the two must change
            // together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when none was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service connects and refreshes the controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore our play/refresh action
            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle passed-in intent
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start when the service connects or the list appears; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // fromNotification blocks the automatic first-track start set up just below.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is armed only on a fresh launch that did not come from the
        // notification, so recreation or returning from the notification does not restart
        // playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A request is sent only when the manager is not already loading this playlist; a load in
        // progress will answer through PlaylistManagerReceiver.
        if (!Audio154706_PlaylistManager.isLoading(this)) {
            // Expandable lists are fetched through the manager, and refreshNeeded keeps the
            // refresh menu item for them only.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154706_track_types,
                    R.array.Audio154706_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A stored playlist up to a day old is accepted unless track
                // info is being restored.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored modes and this class's name as playlist id, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154706/playlist_623573_341420_154706";
                Playlist.PlaylistBuilder resourceBuilder = builder
                    .fromResources(this, R.array.Audio154706_track_files, R.array.Audio154706_track_titles,
                        R.array.Audio154706_track_descriptions, R.array.Audio154706_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, saved flags are kept on recreation, and on a fresh
            // start they are recomputed from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio154706_track_types,
                        R.array.Audio154706_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner shows only while the manager is expanding, not merely loading.
            if (Audio154706_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume Control Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check last rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing white means no toolbar text color yet, so the theme's foreground color is used.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base class signals a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and may start auto-play.
     * Auto-play needs both a playlist and a bound service; without a service, onServiceConnected
     * does it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so reloads keep
        // the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio154706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the row savePlaylistState stored, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack plays when the service is stopped, or paused on another
            // playlist; it is reset to -1 either way so it is tried only once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing armed: return without touching autoPlayPending.
                return;
            }
            // Cleared after either branch so the first-track start is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * Starts the row at index: moves the playlist cursor, hands the playlist to the service and
     * sends a play intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        // With no adapter or no item at this row nothing is sent, although the playlist cursor has
        // already moved.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio154706.this, audioService.getClass());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackControls take the new title from
            // the service.
            trackTitleView = null; // To force refresh
            // If the service is not bound yet, it is bound with the play intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist and save it
     * afterwards. A playlist built from only the name, id, source and current modes is handed over
     * first through the static setter, and the refresh spinner runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio154706_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154706/playlist_623573_341420_154706";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio154706_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio154706_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio154706_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio154706_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio154706_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154706_playlist.json");
        // SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not request a save
        // itself.
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        return totalTimeView;
    }

    private void setTotalTimeText(String time) {
        TextView textView = getTotalTimeView();
        if (textView != null) {
            textView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the total time view; the blinker and stopProgressBlink read the cached
     * field directly.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        return currentTimeView;
    }

    private void setCurrentTimeText(String time) {
        TextView textView = getCurrentTimeView();
        if (textView != null) {
            textView.setText(time);
        }
    }

    /**
     * onStop and playTrackAt null the cached view, so the next call looks it up again.
     */
    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        return trackTitleView;
    }

    /**
     * Also keeps statusText in step; it is saved with the instance state and compared against the
     * no-track placeholder in several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView textView = getTrackTitleView();
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * The blink runs until stopProgressBlink stops it.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Also forces the time view visible, since the blinker may have stopped on a hidden frame;
     * does nothing if the time view was never looked up.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Start playing
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in refreshSpinning
     * and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner and clears any remembered request.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void
        onDestroy()
    {
        // Cancel objects that will leak
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // With the service reference gone, a pending progress tick exits without rescheduling.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog
        onCreateDialog(int id)
    {
        // Creates each managed dialog once per activity instance; onPrepareDialog refreshes it on
        // every show.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts it; the reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void
                                        onClick(DialogInterface dialog,
                                                int whichButton)
                                    {
                                        // Closing the dialog by OK or cancel clears the flag so it
                                        // is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void
                                onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner; cancelling it stops the task and removes the dialog,
                // so the next show builds and prepares a new one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void
                        onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void
        onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set; each section of heading, divider and
                // text shows only when its text is non-empty and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title placeholder.
                        titleView
                                .setText(trackInfoTitle != null && trackInfoTitle
                                        .length() > 0 ? trackInfoTitle
                                                : getString(R.string.track_has_no_title));
                    }
                    View lineView;
                    TextView textView;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description sections follow the same
                    // show-or-hide rule in turn.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied from a posted runnable, so it runs after
                            // the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Each show of the progress dialog starts a new fetch for gettingTrackInfoItem;
                // with no item the dialog is removed on a later pass of the message loop.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams whose URL failed last time skip the fetch and show the item's
                    // own info; otherwise a StreamInfoTask fetches metadata for the URL.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onMetadataLoaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failed URL is remembered so the next request for that
                                    // stream skips the fetch.
                                    lastBadHtml = url;
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Use the old info
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };
                        // Asset items open a file descriptor from the app assets, prefixed by the
                        // playlist folder when one is set; folder birds and URI song.mp3 give
                        // birds/song.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String name = item.uri;
                                String folderUri = playlist != null ? playlist.folder : null;
                                if (folderUri != null && !"".equals(folderUri)) {
                                    name = folderUri + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the task is dropped and empty
                                // info is shown on a later message-loop pass.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item goes through CacheInfoTask with its URI.
                            CacheInfoTask cacheInfoTask = new CacheInfoTask(callback);
                            trackInfoTask = cacheInfoTask;
                            cacheInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get info for; just remove the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            } break;
            default:
                break;
        }
    }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
       boolean created = false;
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.audio_list_options_menu, menu);
       // With the share icon enabled, share is pinned to the toolbar with its icon; otherwise it
       // is removed from the menu.
       if (shareIconEnabled) {
           MenuItem share = menu.findItem(R.id.share);
           if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               if (share != null) {
                   share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                   share.setIcon(R.drawable.ic_share_black_24dp);
               }
           }
       } else {
           menu.removeItem(R.id.share);
       }

       // The refresh item exists only for lists that need it, and a spinner requested before the
       // menu existed starts here.
       if (refreshNeeded) {
           refreshItem = menu.findItem(R.id.refresh);
           if (refreshSpinning) {
               startRefreshIndicator();
           }
       } else {
           refreshItem = null;
           menu.removeItem(R.id.refresh);
       }

       created |= super.onCreateOptionsMenu(inflater, menu, false);

       return created;
   }

    /**
     * Sets the mode on the local playlist and the service's playlist, updates the icon, stores it
     * under PLAYLIST_MODE and shows the message if one is given. Turning shuffle on reshuffles the
     * local list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // If switching to shuffle mode, shuffle the playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled as well, unless hasSameOrder reports that it already
            // has the local list's order.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on uses the full primaryTint; off uses the dimmer secondaryTint with the plain
     * shuffle drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and stores it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF is drawn dim; ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain
     * repeat drawable, both ending in primaryTint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; any item left unprocessed goes to the base class,
        // whose answer is returned.
        boolean processed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Only shows a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            } break;
            // Saves the scroll position first, then expands the playlist again from the resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Repeat entries set the mode without a toast and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share: {
                String itemText = "";
                // Share text prefers the service's now-playing text, followed by the URI of a
                // remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += item2.uri;
                    }
                } else // If nothing playing, still offer to share the current item
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no track in the service, the playlist's current item is described
                    // through buildNowPlayingText.
                    itemText = buildNowPlayingText(
                            playlist.getCurrentItem());
                }
                // If nothing produced text, the share falls back to the listening_to string with
                // the accent color's label.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, ThemeColors
                            .getLabel(Audio154706.this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                processed = true;
            } break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }
        // Unhandled items, such as the shuffle entries, fall through to the base class.
        if (processed == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
       // Shuffle mode
       MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
       // Checks the submenu entries matching the current shuffle and repeat modes each time the
       // menu is shown.
       if (shuffleMenuItem != null) {
           SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
           if (shuffleSubMenu != null) {
               int shuffleMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                       R.id.shuffle_mode_off : R.id.shuffle_mode_on;
               MenuItem checkItem = shuffleSubMenu.findItem(shuffleMode);
               if (checkItem != null) {
                   checkItem.setChecked(true);
               }
           }
       }

       // Repeat mode
       MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
       if (repeatMenuItem != null) {
           SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
           if (repeatSubMenu != null) {
               // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
               int repeatMode = R.id.repeat_mode_off;
               switch(getRepeatMode()) {
               case ONE_TRACK:
                   repeatMode = R.id.repeat_mode_single;
                   break;
               case ALL_TRACKS:
                   repeatMode = R.id.repeat_mode_all;
                   break;
               default:
                   break;
               }
               MenuItem checkItem = repeatSubMenu.findItem(repeatMode);
               if (checkItem != null) {
                   checkItem.setChecked(true);
               }
           }
       }

       return super.onPrepareOptionsMenu(menu);
   }

    @Override
    protected void
        onStart()
    {
        super.onStart();
        // The player type is reread from the podcast preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor pending; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive local broadcasts
        if (audioServiceReceiver == null) {
            // The audio receiver listens for the five service broadcasts handled in
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set ringtone intent broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for loaded, not loaded, saved, expanded and error answers
        // from the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Re-syncs the controls at once; before the service binds this shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlaybackControls();
    }

    @Override
    protected void
        onStop()
    {
        super.onStop();

        // If data not yet saved, save it now.
        if (playlistExpandable && !Audio154706_PlaylistManager.isSaving(this)) {
            // Saves an expandable playlist unless the manager is already saving it.
            requestPlaylistSave();
        }

        // Cancel and null out the cache sync task.
        if (cacheSyncTask != null) {
            // A cancelled sync sees isCancelled and stops its loop early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If audio service is bound, unbind it now.
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Remove all local broadcast receivers.
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force null views
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning.
        stopRefreshIndicator();
    }

    @Override
    public void
        onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is in progress, so onCreate can treat it as pending track info.
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info control state if showing it.
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live dialog view; if the dialog is not showing, no
            // offset is written and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under StartProgressWhenActionReady, the key onCreate reads back into
        // refreshSpinning.
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        state.putString("StatusText", statusText);
      }

    /**
     * True for a non-null URL other than the last one whose fetch failed; null counts as not new.
     */
    private boolean hasNewHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

   // ========================
   // Inner Classes
   // ========================

   /**
    * Brings the cache states of the playlist items in line with the cached
    * files and the current playback state.
    */
   final class CacheSyncTask extends AsyncTask {

        Audio154706 activity;

        @Override
        protected void onPostExecute(Object obj) {
            // doInBackground returns a Boolean telling whether any cache state changed; the list
            // is redrawn only then, and not after cancellation.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // Walks the playlist once, stopping early if cancelled, and brings each item's cache
            // record in line with whether its file exists and, with a service bound, with what the
            // service is playing.
            boolean needRefresh = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // File checks run only when caching is enabled; with it disabled, each downloaded
                // record is treated as missing its file.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean enableQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isServicePlaylist and currentItem decide which item may keep a playing
                    // state; when another playlist is playing, AudioItem.empty() is used so no row
                    // matches as current.
                    boolean isServicePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Downloaded flag set but the file is gone: the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean itemExists = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fp = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                        File f = new File(fp);
                                        itemExists = f.exists();
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // State says DOWNLOADED but the flag is unset: the flag is set
                                    // when the file exists, otherwise the state returns to NONE;
                                    // either way the list needs a redraw.
                                    boolean itemExists = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fp = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                        File f = new File(fp);
                                        itemExists = f.exists();
                                    }
                                    if (itemExists) {
                                        // State says downloaded and the file exists, so set the flag.
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, but
                                // only downloadable, non-live ones.
                                if (enableQueue && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is reset to STOPPED.
                                    if (!isServicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, whether or not it had a cache record.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only the cached files are checked
                    int count = activity.playlist.size();
                    // Without a service only the downloaded-flag and file checks run; playing
                    // states are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean itemExists = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fp = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                        File f = new File(fp);
                                        itemExists = f.exists();
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean itemExists = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fp = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                        File f = new File(fp);
                                        itemExists = f.exists();
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needRefresh);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is handing its state over for a configuration change; onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Connection to the AudioCacheService */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio154706_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    /** Connection to the AudioService */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // Once bound, the controls are re-synced and a paused service on this playlist
            // restarts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // Now our service is bound
            serviceBound = true;

            refreshPlaybackControls();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                startProgressBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty matching service playlist is adopted, so the activity, adapter and
                // service share one list and cursor; a non-matching one is left alone. A service
                // with no playlist or an empty one is given this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist;
                // an explicit AutoPlayTrack takes priority over the pending first-track start, and
                // both are cleared once considered.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed with the current modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Built only for valid positions, and each entry's item id is the row position so
        // onContextItemSelected knows which track was chosen; track info is offered only when the
        // item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ID_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists, ads refresh and the playlist is brought up to date from the
        // manager's last status: expanded again after an expand, reloaded with a one-day limit
        // after a save.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154706_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        switch(requestCode) {
        case 50:
            // With access granted and a request pending, the flow moves on to the
            // storage-permission step; if access is still missing, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes are sound group ids; a granted first result sets the pending row as that
        // sound type, and other codes go to the base class.
        switch (requestCode) {
        case GROUP_ID_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case GROUP_ID_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingRequestArg,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case GROUP_ID_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 goes straight to the base class.
        int i = item.getItemId();
        if (i != -1) {
            switch (item.getGroupId()) {
            case GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound needs write-settings access first, then storage permission,
                    // and each step resumes the next through its callback.
                    if (canWriteSettings()) {
                        applyWithStoragePermission(GROUP_ID_RINGTONE, i);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_RINGTONE, i);
                    }
                }
                return true;
            case GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(GROUP_ID_NOTIFICATION, i);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, i);
                    }
                }
                return true;
            case GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(GROUP_ID_ALARM, i);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_ALARM, i);
                    }
                }
                return true;
            case GROUP_ID_SHARE:
                if (shareAllowed) {
                    // Shares the selected row's text from buildNowPlayingText, or shows a toast if
                    // the row or the playlist is missing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(i);
                        if (item1 != null) {
                            String itemText = buildNowPlayingText(item1);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case GROUP_ID_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(i);
                    // Only downloadable, non-live items can be cached and then played.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the play and
                        // playlist-load PendingIntents distinct, since PendingIntents with the
                        // same request code and matching intents are shared.
                        int requestCode = IdGenerator.next();
                        Playlist mPlaylist = playlist;
                        String mTitle = item1.title;
                        // The play intent targets AudioService and carries the row, the playlist
                        // id, the manager prefix and, when non-empty, the title.
                        Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
                                i);
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",
                                0);
                        if (mPlaylist != null) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",
                                    mPlaylist.id);
                        }
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio154706_PlaylistManager.getActionPrefix());
                        if (mTitle != null && !mTitle.isEmpty()) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE",
                                    mTitle);
                        }
                        // A pending load intent for the playlist file travels inside the play
                        // intent.
                        Intent intent2 = Audio154706_PlaylistManager.createLoadIntent(
                                this, "Audio154706_playlist.json");
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service gets the URI and the play
                            // PendingIntent directly; otherwise a DOWNLOAD intent with AUTOPLAY
                            // true carries them.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true,
                                        pendingIntent);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent(
                                  "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                  null, context, AudioCacheService.class);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case GROUP_ID_CACHE:
                // Cache the item.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(i);
                    // Same download path without autoplay, again only for downloadable, non-live
                    // items.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item1.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",
                                    item1.uri);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case GROUP_ID_CANCEL_CACHE:

                // Cancel any cache in progress
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            // Both play entries start the chosen row.
            case GROUP_ID_PLAY:
            case GROUP_ID_PAUSE_AND_SEEK:
                playTrackAt(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist.
            case GROUP_ID_PAUSE:
                // If playing, pause it
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(i)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio154706.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case GROUP_ID_STOP:
                // If playing, stop it
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(i)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio154706.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case GROUP_ID_RESTART:
                // Rewind the item to its start
                if (audioService != null &&
                        playlist != null) {
                    // For the playing row the service seeks to 0 and the cached progress is reset;
                    // for any other row only the cached progress is reset, which needs the cache
                    // service.
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(i)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(i),
                                    0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(i), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                return true;
            case GROUP_ID_DELETE_FILE:

                // Delete the cached file
                if (playlist != null) {
                    // Deletes the row's cached file through the bound service or a DELETE intent.
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item1.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI",
                                    item1.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case GROUP_ID_TRACK_INFO:

                // Show track info.
                if (playlist != null) {
                    // Records the item and shows the progress dialog, whose onPrepareDialog starts
                    // the fetch.
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        gettingTrackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    private void setTrackAsSound(int position, int ringtoneType) {
        // Setting a sound requires mounted external storage, a valid row, a non-live item and, for
        // ringtones, telephony; each failure shows a toast instead.
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio154706.this, getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio154706.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // SetRingtoneService does the work, receiving the item, the playlist
                        // folder and the sound type.
                        Intent intent = new Intent(Audio154706.this, SetRingtoneService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio154706.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio154706.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Show error: No external storage.
            Toast.makeText(Audio154706.this, getString(R.string
                      .unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(final int type) {
        // Maps a RingtoneManager type to its label for the error toasts.
        String label = null;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        default:
            // Only the three RingtoneManager types are accepted; any other value throws before a
            // toast can be shown.
            throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }
}
