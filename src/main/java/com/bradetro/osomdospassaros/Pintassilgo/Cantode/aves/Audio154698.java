/*
 * Shows a fixed list of audio tracks taken from resource arrays and drives a separately running
 * playback service through intents, keeping the play and pause buttons, seek bar, track title and
 * list rows in step with the state the service broadcasts locally. The service is bound in onStart
 * and unbound in onStop. Until onServiceConnected fires, audioService is null, so play, pause and
 * stop do nothing, while previous and next move only the local cursor. When the track list can be
 * expanded, a playlist manager service loads, expands and saves it in the background and reports
 * back through broadcasts; these replace the playlist field and push it to the player. A long
 * press on a row offers track details (fetched by a background task behind a wait dialog),
 * sharing, and setting the track as ringtone, notification or alarm sound once the needed system
 * permissions are obtained. Shuffle and repeat modes persist in shared preferences and are applied
 * to both the local and the service playlist.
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
import android.text.TextUtils;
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
 * Acts as its own click listener for the transport buttons, and as the row click and context menu
 * listener that PlaylistAdapter calls back with a track index.
 */
public class Audio154698 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Yields "audio_event" by lower-casing the literal and adding the suffix. It is evaluated next
     * to getActivityTitleForAnalytics wherever a track is started or the list is refreshed.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static final String APP_PACKAGE = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves";
    /**
     * Every action, extra and broadcast name below is built from this package prefix. Android
     * matches intent actions and filter actions by exact string, so a change here must be mirrored
     * by any component that sends or receives the same name.
     */
    private static final String PLAYLIST_MANAGER = APP_PACKAGE + ".Audio154698.PlaylistManager";

    /**
     * Actions sent to Audio154698_PlaylistManager by loadPlaylist, queueExpandPlaylist and
     * savePlaylistState, followed by the five broadcast names that PlaylistManagerReceiver is
     * registered for in onStart.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";

    /**
     * Extras for the playlist manager requests. Their prefix lacks the Audio154698 segment used by
     * the action names above, so the two sets of strings are not interchangeable.
     */
    private static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    /**
     * File name passed with every load, save and expand request, so all three operate on the same
     * stored playlist.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio154698_playlist.json";

    /**
     * Actions and extras for AudioService. ACTION_START is the action of the intent used to bind
     * in onStart, and ACTION_PLAY forms the completion intent built for a cached download.
     */
    private static final String ACTION_START = APP_PACKAGE + ".audio.action.START";
    private static final String ACTION_PLAY = APP_PACKAGE + ".audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = APP_PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = APP_PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = APP_PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = APP_PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = APP_PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = APP_PACKAGE + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";

    /**
     * Sent to AudioCacheService with startService when no bound cache service reference is
     * available.
     */
    private static final String ACTION_CACHE_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";

    /**
     * Local broadcasts handled by AudioServiceReceiver, which ignores all of them unless the
     * service is playing this activity's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";

    /**
     * Broadcast names registered for SetRingtoneReceiver, and the extras that setRingtone puts on
     * the SetRingtoneService request.
     */
    private static final String BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is passed as the maximum track age when
     * the playlist is loaded on a plain start, or after onRestart finds a saved playlist.
     */
    private static final long MAX_TRACK_AGE_MILLISECONDS = 86400000L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The strings are the
     * stored names, so renaming one loses that value across one recreation.
     */
    private static final String Key_LastBad7Html = "LastBad7Html";
    private static final String Key_StatusText = "StatusText";
    private static final String Key_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String Key_NeedRefreshAction = "NeedRefreshAction";
    private static final String Key_PlaylistIsExpandable = "PlaylistIsExpandable";

    /**
     * Keys for the track info dialog: whether it is showing, the texts it displays, its scroll
     * offset, and, under Key_GettingTrackInfo, the item whose info was still being fetched.
     */
    private static final String Key_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String Key_TrackInfoTitle = "TrackInfoTitle";
    private static final String Key_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String Key_TrackInfoArtist = "TrackInfoArtist";
    private static final String Key_TrackInfoYear = "TrackInfoYear";
    private static final String Key_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String Key_TrackInfoDescription = "TrackInfoDescription";
    private static final String Key_TrackInfoScrollY = "TrackInfoScrollY";
    private static final String Key_GettingTrackInfo = "GettingTrackInfo";

    /**
     * Launch intent extra carrying a track index to start when the activity opens; when absent it
     * reads as -1, meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Each code is both the request code handed to ActivityCompat.requestPermissions and the
     * selector for which sound to set once permission arrives. REQUEST_WRITE_SETTINGS is instead
     * matched in onActivityResult after the system write-settings screen returns.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. They are created in onCreateDialog and refilled in
     * onPrepareDialog each time showDialog is called.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu uses the group to say which action an entry
     * performs and the item id to carry the track index.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GETTING_TRACK_INFO = 6;

    /**
     * Further command values tested against the group id in the onContextItemSelected switch
     * alongside the GROUP_ values. That switch does not compile with a duplicate label, so all
     * these numbers must stay distinct from one another.
     */
    private static final int COMMAND_PLAY_TRACK = 14;
    private static final int COMMAND_SHOW_TRACK_INFO = 15;

    private static final int COMMAND_PLAYER_PAUSE = 16;
    private static final int COMMAND_PLAYER_STOP = 17;
    private static final int COMMAND_PLAYER_RESET = 18;

    private static final int COMMAND_CACHE_DOWNLOAD = 11;
    private static final int COMMAND_CACHE_START_DOWNLOAD = 12;
    private static final int COMMAND_CACHE_STOP_DOWNLOAD = 13;
    private static final int COMMAND_CACHE_DELETE = 19;

    /**
     * Toolbar colour from the last swatch, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept across recreation and compared with the
     * no_track string to decide whether a fresh now-playing title is needed.
     */
    private String statusText;

    /**
     * Static, so one reachability state is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityState parentReachability = new AndromoActivity.ActivityState();
    /**
     * True when the resource track list is expandable, in which case the playlist manager, rather
     * than onCreate, supplies the playlist.
     */
    private boolean playlistExpandable;

    /**
     * showingTrackInfo is true while the info dialog is meant to be visible. pendingTrackItem is
     * the item whose details the running trackInfoLoader is fetching; both are cleared when the
     * result arrives or the wait dialog is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;

    /**
     * Details shown by the info dialog, filled by showTrackInfo and saved so the dialog can be
     * refilled after recreation. trackInfoScrollY is the description scroll offset to restore.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * View inflated for DIALOG_INFO. onPrepareDialog and onSaveInstanceState look up its children,
     * and it stays null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it is shown with an empty result
     * instead of starting a new fetch. It is declared volatile so a write from one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. It is null until built in onCreate or delivered by the
     * playlist manager, and it is replaced by the service's own instance when onServiceConnected
     * finds that the two match.
     */
    private Playlist playlist;

    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Views looked up lazily. seekBar and trackTitleView are nulled in onStop, so the progress
     * runnable stops and the title view is found again later.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in onStart; the intents this class sends to the service carry 0
     * as the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarted marks a bind already
     * requested, so onStart does not issue a second bindService while the first connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready.
     * autoPlayTrack, when 0 or more, asks for that specific track and takes precedence. Whichever
     * of setupAdapter or onServiceConnected first sees both ready consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Switches gating the context menu entries and the share action in the options menu.
     * onCreateContextMenu and onContextItemSelected both check them, so a disabled action cannot
     * be reached through either.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * -1 means not yet resolved, in which case onCreate fetches the theme accent colour.
     */
    int accentColor = -1;

    /**
     * The sound request waiting for a permission: its request code and track index. -1 in either
     * means nothing is pending. They survive the trip to the system settings screen and the
     * permission dialog, and each completion or refusal path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one.
     */
    private Toast toast = null;
    /**
     * Tints for controls in the on and off states. applyToolbarTheme overwrites both; the initial
     * value stays only when no toolbar theme attribute resolves and no text colour is passed.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared state for the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // -1 means the swatch gave no bar colour, so the stored colour and the controls background
        // stay as they are.
        if (barColor != -1) {
            toolbarColor = barColor;

            // This lookup relies on the controls inflated in onCreate carrying this id as a
            // LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even without a bar colour; a textColor of -1 makes applyToolbarTheme derive the
        // colours from the toolbar theme.
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the views and restores saved state, then either asks the playlist manager to load an
     * expandable playlist or builds the fixed one directly. The playlist may therefore arrive
     * later through PlaylistManagerReceiver; the service connection and autoplay wait for both, in
     * whichever order they come.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio154698_activity_title);

        // The controls are inflated into this stub at runtime. With NO_ID, the inflated root keeps
        // the id from its own layout, which later lookups of R.id.music_controls rely on.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            // Hides the stub when nothing was inflated.
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The fields are checked first because updatePlayButtons may already have filled them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each transport control is optional in the layout; only those present get this activity
        // as click listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that adapter changes do not alter its own size, so updates skip a full
        // layout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // True while the track info dialog is shown or its data is still being fetched.
        boolean trackInfoActive;
        // True when the launch intent carries "fromNotification"; such a launch must not autoplay.
        boolean fromNotification;

        if (savedInstanceState != null) {
            // showingTrackInfo follows only the saved flag, while trackInfoActive also covers a
            // fetch that was in progress.
            trackInfoActive = savedInstanceState.getBoolean(Key_ShowingTrackInfo);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(Key_LastBad7Html);
            // A saved item means a fetch was running when the activity went away. It is kept in
            // pendingTrackItem, where onPrepareDialog looks for it.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(Key_GettingTrackInfo);
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackTitle = savedInstanceState.getString(Key_TrackInfoTitle);
            trackAlbum = savedInstanceState.getString(Key_TrackInfoAlbum);
            trackArtist = savedInstanceState.getString(Key_TrackInfoArtist);
            trackYear = savedInstanceState.getString(Key_TrackInfoYear);
            trackShoutcast = savedInstanceState.getString(Key_TrackInfoShoutcast);
            trackDescription = savedInstanceState.getString(Key_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(Key_TrackInfoScrollY, 0);

            // Puts the last title back on screen before the service reconnects.
            statusText = savedInstanceState.getString(Key_StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the deferred animation, the refresh menu choice and expandability as they
            // were saved.
            refreshAnimating = savedInstanceState.getBoolean(Key_StartProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(Key_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(Key_PlaylistIsExpandable);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay happens only on a fresh launch that did not come from a notification. A
        // rotation brings savedInstanceState and a notification tap sets the flag; either one
        // gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no second load request is sent; its broadcast will
        // deliver the playlist.
        if (!Audio154698_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154698_track_types, R.array.Audio154698_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 is passed while the info dialog is showing or its data is being fetched.
                // Example: a plain launch passes 86,400,000; a recreation with the info dialog
                // open passes 0.
                long maxTrackAgeMilliseconds = !showingTrackInfo && !trackInfoActive ? MAX_TRACK_AGE_MILLISECONDS : 0L;
                loadPlaylist(maxTrackAgeMilliseconds);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays,
                // with the stored modes and this class name as its id, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154698/playlist_623573_341420_154698";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(
                        this, R.array.Audio154698_track_files,
                        R.array.Audio154698_track_titles,
                        R.array.Audio154698_track_descriptions,
                        R.array.Audio154698_track_types
                );
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                setupAdapter();
            }
        } else {
            // Fresh start while the manager is busy: only the expandability and refresh-menu flags
            // are computed. After a recreation, the restored values stand.
            if (savedInstanceState == null) {
                // Not an activity recreation, so check whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio154698_track_types, R.array.Audio154698_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner for an expansion already running; if the menu is not built yet,
            // startRefreshAnimation defers it.
            if (Audio154698_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 lets the colours come from the toolbar theme until a swatch supplies a text colour.
        applyToolbarTheme(-1);
    }

    /**
     * Resumes a sound request after the user returns from the system write-settings screen. If the
     * permission is now granted, the storage step follows for the remembered request; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are -1 if the confirm dialog was refused, and then nothing is
                // resumed.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestWriteStorage(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop go to the service as intents and
     * do nothing until it is bound. Previous and next go to the service only when it plays this
     * playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so the index in the intent refers to
                // it; with no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step.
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
     * Builds the two managed dialogs. The framework reuses them and calls onPrepareDialog before
     * each show, which is where their contents and the background fetch are set up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState fill and read it
                // later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being refilled or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait stops the running loader and forgets the item. removeDialog
                // discards the cached dialog, so the next request builds a new one.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return waitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is forced into the action bar, or removed when sharing is
     * disabled; refresh is kept only when refreshNeeded is set. A refresh started before the menu
     * existed is started here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Stored so the refresh animation can expand or collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again after the superclass handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops any running track info fetch and drops the item and service references; unbinding
     * already happened in onStop.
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

    /**
     * Handles the options menu. Setting stopped to true sends the item on to the superclass as
     * well, while items handled here alone return true. The shuffle items take both paths; the
     * repeat items reach the superclass only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stopped = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, so the rebuilt list can return to it.
                saveListState();
                queueExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                stopped = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                stopped = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    stopped = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    stopped = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    stopped = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio154698.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing title when it has a track,
                // with the uri appended for a remote item. Otherwise it comes from the local
                // current item, and if it is still empty, from a label derived from the accent
                // colour.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String currentParamValue = ThemeColors.getLabel(this, accentColor);
                    shareText = getString(R.string.listening_to, currentParamValue);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            default:
                stopped = true;
                break;
        }

        return stopped ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Stores the scroll position and player state each time the activity leaves the foreground,
     * and ends the retain window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Builds the listening_to text for one item: the title, then album, artist and year in
     * parentheses for those that are non-empty, separated by commas, then the uri for a remote
     * item. Example: title "Dawn", no album, artist "Wren", year "2010", local item gives "Dawn
     * (Wren, 2010)". With no title, the uri alone is used, or an empty string if there is none.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year fills the third slot, under a variable named shoutcast.
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcast;
                        }
                    } else if (hasArtist){
                        trackTitle += artist;
                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            trackTitle += shoutcast;
                        }
                    }

                    trackTitle += ")";
                }

                // The uri follows the title only for remote items, separated by a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                trackTitle = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog, it fills every section from
     * the stored fields and hides the heading, divider and text of any empty section. For the wait
     * dialog, it picks and starts the loader for pendingTrackItem, whose callback then calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_INFO:
                // Nothing is filled when the dialog was not opened by showTrackInfo or its view
                // does not exist yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    String trackTitle = TextUtils.isEmpty(this.trackTitle) ? getString(R.string.track_has_no_title) : this.trackTitle;

                    titleTextView.setText(trackTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown or hidden together; album, year,
                // trackShoutcast and description below follow the same pattern.
                if (!TextUtils.isEmpty(trackArtist)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (!TextUtils.isEmpty(trackAlbum)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (!TextUtils.isEmpty(trackYear)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (!TextUtils.isEmpty(trackShoutcast)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (!TextUtils.isEmpty(trackDescription)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new text has not been laid out yet;
                        // scrolling now would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the loader by item kind: live streams use StreamInfoTask, assets use
                // AssetInfoTask over an opened file descriptor, and everything else uses
                // CacheInfoTask. Each is stored in trackInfoLoader so cancelling the wait dialog
                // and onDestroy can stop it.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    final AudioItem finalItem = item;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml skips the fetch and is shown
                        // with an empty result.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, DownloadResult.empty());
                        } else {
                            pendingTrackItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onMetadataLoaded(DownloadResult result) {
                                    showTrackInfo(finalItem, result);
                                }
                            };

                            StreamInfoTask loader = new StreamInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(finalItem, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            trackInfoLoader = loader;
                            try {
                                String path = item.uri;
                                // Asset items are relative to the playlist folder: folder "birds"
                                // and uri "a.mp3" open "birds/a.mp3". An empty or null folder
                                // leaves the uri as it is.
                                String filePath = playlist != null ? playlist.folder : null;
                                if (filePath != null && !"".equals(filePath)) {
                                    path = filePath + "/" + path;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                loader.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // If the open fails, the fetch is abandoned and the wait dialog
                                // removed. The removal is posted so it runs after the current
                                // prepare and show have finished.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheInfoTask loader = new CacheInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the wait dialog is simply removed, again posted
                    // rather than removed during prepare.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show, so it reflects changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu prepMenu) {
        MenuItem shuffleMenuItem = prepMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = prepMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unlisted mode check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSingle = repeatMenu.findItem(id);
                if (repeatSingle != null) {
                    repeatSingle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(prepMenu);
    }

    /**
     * Receives the storage permission answer for a sound request; on a grant, the remembered track
     * is set as ringtone, notification or alarm sound. The pending request is cleared afterwards,
     * whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // An empty result array, as returned for an interrupted request, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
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
     * Runs when returning from the background with an expandable playlist. If the manager's last
     * status is EXPANDED, the expansion is queued again; if SAVED, the saved file is loaded with a
     * one-day age limit. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio154698_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                queueExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_TRACK_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the track info dialog contents and fetch state, the
     * refresh flags, expandability and the current title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running; its presence tells onCreate that the wait dialog
        // was active.
        if (pendingTrackItem != null) {
            outState.putParcelable(Key_GettingTrackInfo, pendingTrackItem);
        }

        outState.putString(Key_LastBad7Html, lastBadHtml);
        outState.putBoolean(Key_ShowingTrackInfo, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Key_TrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(Key_TrackInfoTitle, trackTitle);
        outState.putString(Key_TrackInfoAlbum, trackAlbum);
        outState.putString(Key_TrackInfoArtist, trackArtist);
        outState.putString(Key_TrackInfoYear, trackYear);
        outState.putString(Key_TrackInfoShoutcast, trackShoutcast);
        outState.putString(Key_TrackInfoDescription, trackDescription);
        outState.putBoolean(Key_StartProgressWhenActionReady, refreshAnimating);
        outState.putBoolean(Key_NeedRefreshAction, refreshNeeded);
        outState.putBoolean(Key_PlaylistIsExpandable, playlistExpandable);

        outState.putString(Key_StatusText, statusText);
    }

    /**
     * Binds the playback service unless a bind is already under way, registers each of the three
     * local receivers once, and refreshes the seek bar from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callback fills
            // audioService.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver that is still registered is kept. onStop unregisters and nulls each one, so
        // the next onStart registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache syncing, unbinds the service and removes the receivers, so no broadcast
     * reaches this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio154698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so that onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Nulling seekBar makes a pending progressRunnable skip its update and stop rescheduling;
        // nulling trackTitleView makes refreshSeekBar set the title again next time.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed. A later EXPANDED status seen in onRestart queues the expansion
        // again and restarts it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Candidate parent activity class names, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the playlist manager to read the stored playlist file with the given age limit. The
     * result comes back as a LOADED, NOT_LOADED or ERROR broadcast; NOT_LOADED triggers an
     * expansion from resources.
     */
    private void loadPlaylist(long maxTrackAgeMilliseconds) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio154698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, maxTrackAgeMilliseconds);
        startService(intent);
    }

    /**
     * True only when the service is bound, a playlist exists and matches reports that the
     * service's playlist is this one. Most UI updates driven by the service depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Brings the cache state of every playlist item in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be assigned before execute, since
         * doInBackground dereferences it straight away.
         */
        Audio154698 activity;

        /**
         * Walks the playlist on a background thread and corrects each item's cache record. A
         * downloaded flag without a usable file is cleared, and a DOWNLOADED state is either
         * confirmed or reset to NONE. With the player bound, it also starts queued downloads when
         * auto-download is on, marks stale PLAYING or STREAMING items STOPPED, and sets the
         * current track to STREAMING, PLAYING or PAUSED. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playlistChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheDeleteOnRemove = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked for each item, so a cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only if caching is enabled, the
                                    // record names a non-empty file and that path exists.
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (cacheDeleteOnRemove && status == CacheItem.CacheState.QUEUED) {
                                    // Only items that can be downloaded and are not live streams
                                    // are started.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row left showing PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the service's playlist.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run and playback states are left
                    // alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread, and only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current index in
     * this activity's private preferences. The layout manager returns -1 when no row is fully
     * visible, which is stored as 0. setupAdapter reads listIndex back, and commit writes before
     * returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before sending the save request,
     * so the request itself carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(ACTION_SAVE, null, Audio154698.this, Audio154698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        Audio154698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. It is seeded with an
     * empty playlist carrying the same name, modes and id as the fixed build in onCreate, and the
     * manager is told to save after expanding. The refresh spinner runs until EXPANDED, an
     * expansion error or onStop stops it.
     */
    private void queueExpandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio154698_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio154698/playlist_623573_341420_154698";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio154698_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio154698_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio154698_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio154698_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio154698_track_types);
        intent.putExtra(EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the menu item exists, its action view is expanded now and the deferred flag cleared;
     * otherwise the flag asks onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it active; SEQUENTIAL and
     * other modes reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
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

    /**
     * Applies a mode to the local playlist and the service's playlist, updates the icon, stores
     * the mode name under PLAYLIST_MODE (where getShuffleMode reads it) and shows msg if it is
     * non-empty. The local list is reshuffled on SHUFFLE. The service's list is reshuffled only
     * when there is no local list or hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, tinted inactive and active respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, and stores the name
     * under REPEAT_MODE, which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Remembers the sound request, then asks the user to confirm opening the system screen where
     * this package can be allowed to modify system settings. The answer returns through
     * onActivityResult with REQUEST_WRITE_SETTINGS; declining, any other button or cancelling
     * clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app.
                                intent.setData(Uri.parse("package:" + APP_PACKAGE));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of a sound request. If storage permission is already held, it sets the sound at
     * once and clears the pending fields. Otherwise it asks for the permission, first through a
     * confirm dialog when the system says a rationale should be shown; the answer arrives in
     * onRequestPermissionsResult, which uses the remembered index.
     */
    private void requestWriteStorage(final int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio154698.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode
                                        );
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Looks the view up once and caches it; setCurrentTime works the same way.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Redraws the playback strip from the service. When the service plays this playlist, the bar
     * is enabled, scaled to the track duration and positioned, and a progress update is scheduled
     * one second ahead while playing. Otherwise everything resets to zero with the no_track title,
     * and the list is redrawn.
     */
    private void refreshSeekBar() {
        // Looked up afresh because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is not on screen yet or shows nothing
                    // useful, so a title set by a broadcast, such as an error message, stays as it
                    // is.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    String positionText = "";
                    // -1 means no position is known, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int length = audioService.getDuration();
                    String lengthText = "";
                    if (length != -1) {
                        lengthText = TimeFormatter.format(length);
                    } else {
                        lengthText = "0:00";
                    }
                    setTotalTime(lengthText);

                    if (audioService.isPlaying()) {
                        // progressRunnable reschedules itself for as long as the service keeps
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String progressText = TimeFormatter.format(progress);
                            setCurrentTime(progressText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text in statusText, which is saved and compared elsewhere, before showing it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; a service playing another
     * playlist counts as not playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinking and makes the time visible, since the blinker may have stopped on an
     * invisible phase.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Below API level M there is no separate write-settings permission to check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved row. If the service is bound, it also handles
     * autoplay: a requested track index wins over the plain pending flag, and either one plays
     * only when the service is stopped, or paused on another playlist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154698);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, autoplay is left for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is consumed even when playback was not started, so it fires
                // at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * App-wide preferences file for shuffle and repeat, separate from the per-activity one used
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a constant, so the fallbacks below apply
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Takes the active tint from textColor, or from the toolbar theme's foreground colour when
     * textColor is -1, and derives the inactive tint from it. Play, pause, previous, next and the
     * time and title texts get the active colour; shuffle and repeat start inactive, and their
     * update methods retint them by mode.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Falls back to the active colour when no toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(Audio154698.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(Audio154698.this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView indicatorPrevious = (ImageView) findViewById(R.id.prev);
        if (indicatorPrevious != null) {
            indicatorPrevious.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorNext = (ImageView) findViewById(R.id.next);
        if (indicatorNext != null) {
            indicatorNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Loader callback. It clears the fetch state, then on the main thread removes the wait dialog,
     * fills the info fields and opens the info dialog. A non-empty result adds the stream's song
     * title after a blank line and puts a block of status, listener counts and bitrate into
     * trackShoutcast. Example: title "Robin" with song title "Dawn chorus" gives "Robin", two line
     * separators, then "Dawn chorus". Artist, album and year are cleared, and the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackShoutcastTemp = "";

                    // Compared by reference with DownloadResult.empty(), which the stream path
                    // passes when it skips the fetch.
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;

                        // A status of 0 picks the offline label; any other value picks online.
                        trackShoutcastTemp = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = trackShoutcastTemp;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Row tap from the adapter; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists and the index is
     * valid, the item is not a live stream, and, for the ringtone type, that the device has phone
     * service. Each failure shows its own toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio154698.this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group names the action, and its item id
     * is the track index that onContextItemSelected reads back. An invalid index or a missing
     * playlist gives an empty menu. A null item still gets the sound and share entries but no
     * track info, and the ringtone entry also requires phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(GROUP_GETTING_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions on the group id, with the track index taken from the item id.
     * Sound requests go through the write-settings step first when that permission is missing,
     * then the storage step. Cases that handle nothing break out to the final return true; unknown
     * groups and index -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent shareIntent = null;
            switch (item.getGroupId()) {
                case GROUP_GETTING_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // showDialog then calls onPrepareDialog, which starts the fetch for
                            // this item.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Both paths return true, and the permission steps continue
                        // asynchronously.
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_PERMISSION_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    String currentParamValue = ThemeColors.getLabel(this, accentColor);
                                    shareText = getString(R.string.listening_to, currentParamValue);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case COMMAND_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download then play: a play intent for this index is wrapped in a
                            // PendingIntent and handed to the cache download as its completion
                            // intent, together with a PendingIntent that loads the saved playlist
                            // through the manager. Request codes come from IdGenerator.next, and
                            // PendingIntents with different codes stay distinct rather than being
                            // reused.
                            int requestCode = IdGenerator.next();

                            Playlist serviceList = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                            autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (serviceList != null) {
                                autoPlayIntent.putExtra(EXTRA_PLAYLIST_ID, serviceList.id);
                            }

                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio154698_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra(EXTRA_TITLE, title);
                            }

                            Intent playlistManagerIntent = Audio154698_PlaylistManager.createLoadIntent(Audio154698.this, DEFAULT_PLAYLIST_FILENAME);
                            PendingIntent playlistPendingIntent = PendingIntent.getService(Audio154698.this, IdGenerator.next(), playlistManagerIntent, 0);
                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistPendingIntent);

                            PendingIntent completionIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (completionIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes out through startService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, completionIntent);
                                } else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, completionIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case COMMAND_CACHE_START_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                case COMMAND_CACHE_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                case COMMAND_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                case COMMAND_PLAYER_PAUSE:
                    // Pause and stop act only on the track that is current in the service's own
                    // playlist, and the auto-start flag is cleared first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case COMMAND_PLAYER_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Both commands start the track.
                case COMMAND_PLAY_TRACK:
                case COMMAND_SHOW_TRACK_INFO:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case COMMAND_PLAYER_RESET:
                    // Reset rewinds the current track in the service and zeros its stored
                    // progress. For any other row, only the stored progress is zeroed, which needs
                    // the cache service.
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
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

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's list differs from the activity's but matches the new one, the service's
     * current item is located in the new list (by item, then by uri) and made current there.
     * Example: the service's index 3 no longer holds the playing item, which is found at 5 in the
     * new list, so 5 becomes current. A service list that matches neither is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // The callers assign the playlist field before calling, so this compares the
                // service's list with the new list itself.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect: keeps the service reference, refreshes the playback strip and resumes blinking
     * for a paused track. It then reconciles playlists: an empty service gets this playlist, and a
     * matching one replaces the local instance so both share one object. Finally it runs any
     * pending autoplay and updates the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; get may return null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Put the current playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Start the requested track, or the first one when autoplay is pending, only when
                // the service is stopped or paused on a different playlist.
                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag resets; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Makes index current, gives the service this playlist and sends a play intent for that index.
     * The title view is dropped so that refreshSeekBar writes the new now-playing text. If the
     * service is not bound yet, the same intent is used to bind, and the connection callback
     * refreshes the strip instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent if the adapter has no item at this index or the service is not
        // connected.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio154698.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * On connect, points the cache service at audio_cache.dat and then merges
     * Audio154698_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio154698_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each run flips the current time label between visible and invisible; Blinker decides the
     * timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread that constructs it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Shows the text in the shared Toast; null or empty text shows nothing.
     */
    private void showToast(String textToShow) {
        if (textToShow != null && textToShow.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(textToShow);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the uri recorded in lastBadHtml.
     */
    private boolean isNewHtml(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Copies the service's position into the bar and label once a second while playing. It stops
     * when the service stops playing, or when seekBar is null after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts into the UI, but only while the service is playing this
     * activity's playlist. State changes update the buttons, blinking, bar and title and redraw
     * the list; position and now-playing text update their views; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf requires the EXTRA_STATE string to be a PlaybackState name; a null or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // On stop, the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    String positionText = TimeFormatter.format(seekPosition);
                    setCurrentTime(positionText);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String msg = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track placeholder; text arriving while stopped is
                // blanked if a real title was on screen.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }

                setTrackTitle(msg);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it to the service and rebuild the adapter; if the
     * service had no playlist or was on the old one, the new one is handed over, and LOADED also
     * saves and refreshes the strip. NOT_LOADED falls back to expanding from resources, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlayingPlaylist;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Checked before the playlist field is replaced, because matching against the old
                // list is what shows whether the service was on it.
                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio154698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // LOADED saves right away; EXPANDED does not, since the expand request asked
                    // the manager to save afterwards.
                    savePlaylistState();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                queueExpandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio154698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // valueOf throws on a status that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
