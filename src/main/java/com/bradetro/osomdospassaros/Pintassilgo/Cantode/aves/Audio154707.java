/*
 * Builds and plays a list of audio tracks. The list comes either straight from resource arrays or,
 * when expandable, from Audio154707_PlaylistManager through LOAD, EXPAND and SAVE intents; the
 * results return as local broadcasts that PlaylistManagerReceiver applies. Playback runs in
 * AudioService, which onStart binds and onStop unbinds. AudioServiceReceiver and a once-a-second
 * poll copy the service's state into the seek bar, time labels, title and play/pause buttons, so
 * any code that touches audioService must allow it to be null. Long-press actions cover track info
 * dialogs, setting a track as ringtone, notification or alarm through a chain of permission
 * checks, sharing, and cache downloads. Shuffle and repeat modes are stored in shared preferences
 * and pushed to both the UI list and the service list.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the player control buttons and receives row clicks and context
 * menu requests from PlaylistAdapter, which refreshPlaylistView hands this instance for all three
 * roles.
 */
public class Audio154707 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so one ActivityState is shared by every instance of this screen; only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ActivityState parentCheck = new AndromoActivity.ActivityState();

    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy; every use checks for
     * null because commands can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop; the null checks in onStart rely on that reset.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * UI playlist shown by the adapter. On connect it is replaced by the service's instance when
     * the two match, and on load or expand by the manager's list, so a reference kept elsewhere
     * can go out of date.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheHandle;

    private boolean cacheBound;
    /**
     * Bound through cacheConnection. While it is null, download, cache and delete actions start
     * AudioCacheService with intents instead, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Delivers broadcasts within this process only; created in onCreate so it exists before
     * onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled between tracks, so
     * cancelling stops it at the next item.
     */
    private CacheSyncTask cacheTask;

    // Private members for showing track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * reset to 0 for each new dialog in showTrackInfo, and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; onPrepareDialog hides a section's heading, line and text whenever
     * its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read in
     * onPrepareDialog to start a task, and cleared by showTrackInfo or by cancelling the progress
     * dialog. It is saved as a parcelable and restored in onCreate.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup came back null or empty; isNewBadHtml uses it to
     * skip an immediate retry of that URI. The volatile modifier makes each write visible to every
     * thread that reads the field.
     */
    volatile String lastBadHtml;

    /**
     * True when the manager builds the playlist instead of onCreate building it from resource
     * arrays; it selects the load, expand and save paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is cleared by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;

    /**
     * Holds the refresh item only when refreshNeeded was true at the last menu build; while it is
     * null, startRefreshAnimation only sets progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation request made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is showing; OK and cancel clear it. onCreate uses it to request the
     * playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved, and onCreate then reads the theme accent. It is also passed to
     * ThemeColors.getLabel for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Pending sound request kept across the settings screen and the permission dialog. The type is
     * 1 for ringtone, 2 for notification or 3 for alarm, and the index is a playlist row; -1 in
     * either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the visible text instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten by applyThemeColors when the toolbar theme attribute resolves; otherwise these
     * literals stay in effect. highlightColor tints active controls, and dimColor tints shuffle
     * and repeat indicators in their off state.
     */
    private int highlightColor = 0xDF_FF_FF_FF;
    private int dimColor = 0xDF_FF_FF_FF;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested blocks a second bindService call while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the context menu entries, and onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;

    /**
     * Current blink phase: each Blinker tick shows the time label when the flag is true and hides
     * it when false, then flips the flag.
     */
    private boolean timeVisibleToggle = false;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no-track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation the default display reported in onCreate; -1 before that.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra; -1 means none, and it goes back
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Setup / Create Methods
    //-----------------------

    @Override
    protected void setContentView()
    {
        // Inflates the main layout; onCreate then expands the controls stub inside it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared parentCheck, passing this activity.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, then obtains the
     * playlist. If the manager is idle, an expandable playlist is requested through loadPlaylist
     * and a fixed one is built from resources at once. If the manager is busy, only the flags and
     * refresh animation are restored, and the list arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154707_activity_title);

        // Configure music controls UI
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // Inflate the stub and obtain a reference to the inflated layout
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                // Inflation failed, hide the stub
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Looked up lazily; updatePlayPauseButtons repeats the same lookup if these are still
        // null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Configure recycler view for list items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot change the RecyclerView's own size, so they do not trigger a
        // relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        // True when the info dialog was showing or a lookup was in progress before recreation; it
        // makes the playlist load below pass a max age of 0.
        boolean trackInfoActive = false;

        // Restore instance state, if we have any
        if (savedInstanceState != null)
        {
            // Check if showing or getting track info
            showingTrackInfo = trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was under way when the activity was recreated.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the track title shown before recreation; updatePlayerUi may replace it
            // later.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set flag for auto-play on first content creation
        boolean isBroadcast = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isBroadcast = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a first creation that did not come from the notification. A
        // rotation (bundle present) or a notification tap (fromNotification true) both give false.
        autoPlayOnStart = (savedInstanceState == null && !isBroadcast);

        // If the manager is idle, start a new load or build. If it is busy, its broadcast will
        // deliver the playlist, so only UI state is restored.
        if (!Audio154707_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154707_track_types, R.array.Audio154707_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Max age passed to the manager: TimeUnit.DAYS.toMillis(1), which is 86,400,000
                // ms, normally; 0 when track info was showing or being fetched.
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? TimeUnit.DAYS.toMillis(1) : 0);
            }
            else
            {
                // Build playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name and id match the shell built in expandPlaylist, so lists from both paths
                // carry the same identity.
                builder.name = "Audio154707/playlist_623573_341420_154707";
                builder = builder.fromResources(this, R.array.Audio154707_track_files, R.array.Audio154707_track_titles, R.array.Audio154707_track_descriptions, R.array.Audio154707_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the stored modes override anything
                // in the resources.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Show the list
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation these flags came from the bundle; on a fresh start they are worked
            // out here. An expansion still running also restarts the refresh animation.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio154707_track_types, R.array.Audio154707_track_files);

            // Restore UI
            if (Audio154707_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Try to set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Recorded once per creation.
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the first visible row, the player state and the current track to the activity's
        // preferences, for refreshPlaylistView to restore.
        super.onPause();

        // Save scrolled position
        savePlaybackState();

        // Clears the flag that onRetainCustomNonConfigurationInstance sets for configuration
        // changes.
        retainingConfig = false;
    }

    /**
     * Binds the service, registers three local receivers and refreshes the player UI. That refresh
     * usually runs before the service connects, so it shows the disabled no-track state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart or playTrack does not bind again while
            // this bind is connecting.
            bindRequested = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver(s)
        if (audioReceiver == null)
        {
            // Registered only between onStart and onStop, so broadcasts are handled only while the
            // activity is visible.
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Init player state and UI
        updatePlayerUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is saving or expanding,
     * cancels cache sync, unbinds, unregisters the receivers, drops view references and collapses
     * the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if modified
        if (playlistExpandable &&
            !Audio154707_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop cache synch task
        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background thread; the task also checks isCancelled
            // between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to view(s)
        titleView = null;
        // Cleared so later code looks the views up again; progressRunnable stops rescheduling once
        // seekBar is null.
        seekBar = null;

        // Collapses the refresh item and also clears progressPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Release track info task
        if (pendingTask != null)
        {
            // Stops the pending lookup and drops its item before the activity goes away.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        // Release the audio service
        audioService = null;

        // Only the reference is dropped here; the unbind already happened in onStop.
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes every key that onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save track info request
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while dialog 2 is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, ads are refreshed and the manager's last status is
        // read. EXPANDED starts a new expansion, SAVED reloads with a one-day max age, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio154707_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a restart for a configuration change; onPause clears the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Overridden with an empty body, so the base class's handling does not run when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Just return
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Ad Methods
    //-----------

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        // Need ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    // Audio Service Methods
    //----------------------

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder and refreshes the player UI. It then reconciles the
        // service's playlist with the UI one and makes the single auto-play decision for this
        // launch.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef can yield null; every step below checks audioService before use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Update playback
            updatePlayerUi();

            // Start blinking the time display if currently paused
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // When the service is paused on this playlist, blinking starts here just as a
                // Paused broadcast would start it.
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null)
            {
                // Connect service to UI playlist?
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list, so this playlist is handed over without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Set initial playlist without playing anything
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Update to keep shuffled order
                    playlist = servicePlaylist;
                    // The service already holds a matching list, so its instance is adopted and
                    // pushed to the adapter; the displayed order then follows any shuffle the
                    // service applied.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // Update the list display
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Playback may start only if the service is stopped, or paused on another
                // playlist. Example: paused on this playlist gives false, and a playing service
                // also gives false.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track named by the intent takes priority over plain auto-play; both flags are
                // cleared either way, so this runs once per launch.
                if (autoPlayTrack >= 0)
                {
                    // Override any action request set in resources or starting intent
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    // No action set by intent. Play first item in playlist if not none
                    if (mayStart)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it first switches the service to audio_cache.dat
     * and then merges Audio154707_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // cacheService is used right after the binder lookup without a null check, unlike
            // audioService.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio154707_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Drops the cache handle together with the bound flag.
            pendingCacheHandle = null;
        }
    };

    /**
     * Polls the service once a second while it is playing; it stops rescheduling when playback
     * stops or after onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null &&
                seekBar != null)
            {
                int playerPos = audioService.getPosition();
                // -1 means no position is known; the time label then shows 0:00.
                if (playerPos != -1)
                {
                    seekBar.setProgress(playerPos);
                    setCurrentTimeText(TimeFormatter.format(playerPos));
                }
                else
                {
                    seekBar.setProgress(playerPos);
                    setCurrentTimeText("0:00");
                }

                // Continue if still playing, otherwise stop
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Drives the pause indication: each tick toggles the current-time label between visible and
     * invisible, and stopTitleBlink leaves it visible.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    private SharedPreferences getPrefs()
    {
        // Preference file for the shuffle and repeat modes; savePlaybackState writes to the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
    }

    // Playlist Recycler/Adapter Methods
    //----------------------------------

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info), and its item id carries the row index,
     * which onContextItemSelected reads back with getItemId. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Check selected item
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Set context menu title
            AudioItem item = playlist.getItem(index);
            // A null item still gets the sound and share entries, but no track info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Player Control Methods
    //-----------------------

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // The command goes to the service only when it holds this playlist; otherwise only the
            // local selection moves and the list redraws, without playing.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Move the selection without playing
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances if it holds this playlist, else the
            // selection moves locally with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Move the selection without playing
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and shows
            // the message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through the repeat modes
            switch (getRepeatMode())
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode stores each
                // step and shows a toast.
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

    // Playlist Manager Methods
    //-------------------------

    private void expandPlaylist()
    {
        // Initialize intent
        Intent managerIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154707_PlaylistManager.class);

        // Hand the playlist shell to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The shell holds no tracks. Its name, id, source and modes match the list built in
        // onCreate, and it is handed to the manager before the EXPAND intent starts, with the
        // resource array ids as extras. The answer arrives as PLAYLIST_EXPANDED or as an ERROR
        // broadcast.
        builder.name = "Audio154707/playlist_623573_341420_154707";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio154707_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio154707_track_files);
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio154707_track_titles);
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio154707_track_descriptions);
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio154707_track_types);
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154707_playlist.json");
        // The EXPANDED handler, unlike the LOADED one, does not call savePlaylist itself.
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager
        startService(managerIntent);

        // Start updating the UI
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // Hands the current UI playlist to the manager, then starts SAVE with the same JSON file
        // name used for load and expand.
        Intent managerIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.action.SAVE", null, this, Audio154707_PlaylistManager.class);
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154707_playlist.json");
        Audio154707_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands on the latter. maxAge goes along as the MAX_AGE_MILLISECS extra.
        Intent managerIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.action.LOAD",
                null,
                this,
                Audio154707_PlaylistManager.class);

        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154707_playlist.json");
        managerIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    private void startRefreshAnimation()
    {
        // Start animation, or remember to start it once the menu item exists
        if (refreshMenuItem != null)
        {
            // With the menu item present, its action view is expanded now and the pending flag
            // cleared; without it, progressPending makes onCreateOptionsMenu start the animation
            // later.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshAnimation()
    {
        // Stop animation
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even without a menu item, so a stop that comes before the menu exists also
        // cancels a pending start.
        progressPending = false;
    }

    // Hands a new UI playlist to the service, keeping the service's current track
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. If the service has no list, the new one is
        // simply installed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // If the service is on a list other than the current UI one, it proceeds only when
                // that list matches the new one; otherwise the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is kept if the item there is still the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: index 4 no longer holds the playing item,
                    // which sits at 2 in the new list, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A miss (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state before it is installed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 every time a playlist is installed here.
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's list with the
     * current shuffle and repeat modes, NOT_LOADED falls back to expanding, and ERROR only stops
     * the refresh animation after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // startPlaying is computed before the playlist field is replaced, so matches compares
            // the service's list with the old UI list.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Should we start playback now?
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Store the current repeat/shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are captured before the swap, so the loaded list takes the modes in
                // effect now, not those it was saved with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the list from content manager
                Playlist savedList = Audio154707_PlaylistManager.getCurrentPlaylist();
                if (savedList != null)
                {
                    // Use retrieved list as the current playlist
                    playlist = savedList;

                    // Restore the previous repeat/shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service switch to the new list, keeping its current track where
                    // possible. After the redraw, the loaded list is written back through
                    // savePlaylist.
                    updateServicePlaylist(playlist);

                    // Refresh the list display
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update stored playlist
                    savePlaylist();

                    // Start from beginning?
                    if (startPlaying)
                    {
                        // Only installs the playlist with start position 0; no play intent is sent
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update playback state
                    updatePlayerUi();

                    // Start blinking the time display if currently paused on this track
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded, expand automatically
                expandPlaylist();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Should we start playback now?
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Store the current repeat/shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the list from content manager
                Playlist savedList = Audio154707_PlaylistManager.getCurrentPlaylist();
                // The animation is stopped below even when the manager returned no list.
                if (savedList != null)
                {
                    // Use retrieved list as the current playlist
                    playlist = savedList;

                    // Restore the previous repeat/shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the list display
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Start from beginning?
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop updating the UI
                stopRefreshAnimation();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154707.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Just ignore it
                            break;

                        // Only a failed expansion changes the UI; load and save errors leave it as
                        // it is.
                        case ERROR_EXPANDING:
                            // Stop updating the UI
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Dialog Methods
    //---------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is track info and 3 is the progress dialog. The activity creates each
        // one once and calls onPrepareDialog before every showing, which is where content is
        // filled and lookups start.
        Dialog result = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id)
        {
        case 2: // Track Info Dialog
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                    // onSaveInstanceState check.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            return builder.create();

        case 3: // Track Info Progress Dialog
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3) builds a
            // fresh one; with no task pending, cancelling only closes it.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDlg;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2 this fills the view from the trackInfo fields; for dialog 3 it starts the
        // lookup for pendingAudioItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2: // Track Info
            // Each section below follows one rule: a non-empty string shows heading, divider line
            // and text, while null or empty hides all three with GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title falls back to the no-title string instead of hiding
                    // the row.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null && trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set the Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null && trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; the saved
                            // offset is restored only when a description is shown.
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
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3: // Track Info Progress
            // Get pending audio item
            AudioItem audioItem = pendingAudioItem;
            // There are three routes. Live streams fetch stream statistics unless the same URL
            // failed last time, assets read tags from an AssetFileDescriptor, and other URIs go to
            // CacheInfoTask. Each route passes its result to showTrackInfo, which closes this
            // dialog.
            if (audioItem != null)
            {
                TrackInfoTask.Callback callback;
                if (audioItem.type.isLiveStream())
                {
                    // Example: lastBadHtml holds URL u and the item's uri is u, so the lookup is
                    // skipped and the dialog opens at once with the item's own title and
                    // description.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        // Start task to download and parse html for Shoutcast details
                        pendingAudioItem = audioItem;
                        callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onMetadataLoaded(DownloadResult result)
                            {
                                // Remember a stream URL that gave no details
                                if (result == null || result == DownloadResult.empty())
                                    lastBadHtml = (audioItem != null) ? audioItem.uri : null;

                                showTrackInfo(audioItem, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                    else
                    {
                        // We previously tried and failed to get info from this URL - don't bother trying again
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingAudioItem = audioItem;
                    callback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onMetadataLoaded(DownloadResult result)
                        {
                            showTrackInfo(audioItem, result);
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        // Start local tag collection task
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder sounds and uri a.mp3 give sounds/a.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // If openFd fails the task never runs, so the pending state is cleared
                            // here and showTrackInfo, posted to the handler, still closes the
                            // progress dialog.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Round up what we can without using a task
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Start remote tag collection task
                        CacheInfoTask cacheTask = new CacheInfoTask(callback);
                        pendingTask = cacheTask;
                        cacheTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // Error - just remove the dialog
                if (handler != null)
                {
                    // Deferred through the handler instead of removing the dialog while
                    // onPrepareDialog is still running.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL counts as already failed; any other URL is new unless it equals lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void showTrackInfo(AudioItem item, DownloadResult result)
    {
        // Pending state is cleared at once; the UI changes are posted so they run on the handler's
        // thread, whichever thread delivered the result.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Set track info
                    String shoutcastInfo = "";
                    // With data, the title becomes the item title, a blank line and the song title
                    // (just the item title if the song title is empty). The stream lines give
                    // online or offline by status, the current and unique listeners, peak, maximum
                    // and bitrate.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        // Title
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + lineSep + lineSep + result.getSongTitle()) : item.title;

                        // Shoutcast details
                        shoutcastInfo =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Set track info
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; only the title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Context Menu Methods
    //---------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateContextMenu, and the group id picks the
        // action.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION)
        {
            // Handled groups return true even when their feature flag makes them do nothing.
            switch (item.getGroupId())
            {
                case 1: // Ringtone
                {
                    if (!ringtoneEnabled)
                        break;

                    // A sound request passes two gates: on API 23 and later the app must be
                    // allowed to write system settings, and then it needs storage permission.
                    // Without the first, the settings screen is shown and onActivityResult
                    // continues to the second.
                    if (canWriteSettings())
                        requestFileSavePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    break;
                }
                case 2: // Notification Sound
                {
                    if (!notificationEnabled)
                        break;

                    if (canWriteSettings())
                        requestFileSavePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    break;
                }
                case 3: // Alarm Sound
                {
                    if (!alarmEnabled)
                        break;

                    if (canWriteSettings())
                        requestFileSavePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    break;
                }
                case 4: // Share
                {
                    if (!shareEnabled)
                        break;

                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String nowListening = describeTrack(selectedItem);
                            if (nowListening.length() == 0)
                            {
                                nowListening = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                            }
                            // Plain-text ACTION_SEND; the user picks the receiving app.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    break;
                }
                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();

                            // onPrepareDialog for dialog 3 reads this item and starts the lookup.
                            pendingAudioItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // Download File
                {
                    // Get selected item
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Get a new request code
                            int requestCode = IdGenerator.next();

                            // Start playing selected track when download completes
                            Playlist list = playlist;
                            String title = selectedItem.title;
                            Intent downloadPlayIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The PLAY intent runs only once the download finishes; it carries the
                            // track index, player type, playlist id, manager action prefix and
                            // optional title for that later start.
                            downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
                            downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                            // Pass the playlist ID if present
                            if (list != null)
                                downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", list.id);

                            // Add the current action prefix to reconnect to this activity
                            downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154707_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);

                            // Pending intent for loading playlist
                            Intent loadIntent = Audio154707_PlaylistManager.createLoadIntent(this, "Audio154707_playlist.json");
                            // A second PendingIntent, wrapping the manager's load intent, travels
                            // inside the play intent. Each gets its own IdGenerator request code,
                            // because PendingIntents whose intents differ only in extras and share
                            // a request code are treated as the same one.
                            downloadPlayIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Pending intent for starting playback
                            PendingIntent pendingDownloadPlayIntent = PendingIntent.getService(this, requestCode, downloadPlayIntent, 0);
                            // A null PendingIntent ends the action with a toast, and the analytics
                            // calls are skipped.
                            if (pendingDownloadPlayIntent != null)
                            {
                                // Start download and pass playlist details to be re-started when download completes
                                if (cacheService != null)
                                {
                                    // With the cache service bound it is called directly;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the same completion intent.
                                    cacheService.download(selectedItem.uri, false, true, pendingDownloadPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);

                                    // Set flags to specify next step when download completes
                                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingDownloadPlayIntent);

                                    // Start the download service
                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: // Cache File
                {
                    // Get selected item
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Start download
                            if (cacheService != null)
                            {
                                // Same as the download action, but no autoplay intent is attached.
                                cacheService.startDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);

                                // No playback when download completes
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);

                                // Start the download service
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel Download
                {
                    // Get selected item
                    if (playlist != null && cacheService != null)
                    {
                        // Cancel runs only while the cache service is bound; there is no intent
                        // fallback.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Cancel in-progress download
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: // Play Audio File
                case 15: // Play Audio File (Streaming)
                {
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the row that is the current track of the list the
                // service holds; other rows do nothing.
                case 16: // Pause Audio File
                {
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Pause playback
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: // Stop Audio File
                {
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop playback
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: // Rewind Audio File (-> Beginning)
                {
                    if (audioService != null && playlist != null)
                    {
                        // For the current track of this list in the service, it seeks to 0 and
                        // zeroes the cached progress. For any other row it zeroes the cached
                        // progress only, which needs the bound cache service.
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // Reset playback to beginning
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            // Reset file position in local cache
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }

                        // Notify the updated list
                        if (reset)
                        {
                            // The list redraws only when something was reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: // Delete Downloaded File
                {
                    // Get selected item
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Delete the downloaded file
                            if (cacheService != null)
                            {
                                // Deletes through the bound service, else through a DELETE intent
                                // to AudioCacheService.
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);

                                // Start the delete service
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // If we don't handle it, let the superclass handle it.
                    return super.onContextItemSelected(item);
            }

            // Return true to consume the click event.
            return true;
        }
        else
        {
            // Let the superclass handle it
            return super.onContextItemSelected(item);
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) there is no write-settings permission, so the result stays true and the
        // flow goes straight to storage permission.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        // Stored so onActivityResult can continue with the same sound type and row after the
        // settings screen.
        permissionRequestCode = type;
        permissionTrackIndex = index;

        // Ask the user to allow changing system settings, then try again to set sound.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int action)
                    {
                        switch (action)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package; request
                                // code 50 routes its return to onActivityResult.
                                intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing leaves no request pending.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // The screen's result code is ignored and the permission is checked again
                // directly. If granted with a request pending, the flow continues to storage
                // permission; if not granted, the request is dropped.
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestFileSavePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types passed by requestFileSavePermission, and
        // each maps to a RingtoneManager type.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permissionTrackIndex still holds the row chosen before the request.
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, including codes passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceler)
    {
        // One listener serves both buttons and tells them apart by BUTTON_POSITIVE or
        // BUTTON_NEGATIVE; back or a tap outside goes to the cancel listener.
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(canceler)
                .create();

        dlg.show();
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Ringtone Methods
    //-----------------

    private void requestFileSavePermission(final int type, int index)
    {
        // The request is recorded first; the rationale dialog later reuses permissionRequestCode
        // as its permission request code.
        permissionRequestCode = type;
        permissionTrackIndex = index;

        // Without storage permission it first shows an explanation if the system asks for one, and
        // otherwise requests directly. Either way the method returns, and
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to user *asynchronously*
                // After the user sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int action)
                            {
                                switch (action)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio154707.this,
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
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Permission has already been granted
        switch (type)
        {
            // Permission is already granted, so it acts now. Example: type 2 and index 5 call
            // setAsSound(5, RingtoneManager.TYPE_NOTIFICATION).
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Nothing stays pending once the sound request has been handed on.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void setAsSound(int index, final int type)
    {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Reached only with external storage mounted. A row outside the playlist gives a null
            // item and an error toast.
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live streams cannot become a sound, and ringtones also need telephony. Any
                    // other case is handed to SetRingtoneService with the item, the playlist
                    // folder and the RingtoneManager type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private String soundTypeName(int type)
    {
        // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String describeTrack(AudioItem item)
    {
        String titleString = "";
        String audioInfo = "";

        // Builds the title followed by album, artist and year in parentheses, using only the parts
        // present, then appends the URI for remote items. Example: title Song, no album, artist
        // Band and year 1999 give Song (Band, 1999).
        if (item != null && item.title != null && item.title.length() > 0)
        {
            titleString = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
                String text = titleString + " (";
                if (hasAlbum)
                {
                    text += album;
                    if (hasArtist)
                    {
                        text += ", " + artist;
                    }

                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    text += artist;
                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    text += year;
                }

                text += ")";
                titleString = text;
            }

            if (item.isRemote())
            {
                if (titleString.length() > 0)
                    titleString += " ";
                titleString += item.uri;
            }
        }
        else
        {
            // Without a title it falls back to the URI alone, or keeps the empty string when there
            // is none.
            if (item != null && item.uri != null && item.uri.length() > 0)
            {
                titleString = item.uri;
            }
        }

        // The text is always wrapped in the listening_to format, even when the track text is
        // empty.
        audioInfo = getString(R.string.listening_to, titleString);
        return audioInfo;
    }

    // Activity Option Menu Methods
    //-----------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share shows as a toolbar action when enabled. The refresh item is kept only when
        // refreshNeeded, and an animation requested earlier starts as soon as the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // Add the share action item to the Toolbar
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Obtain a reference to the refresh item for start/stop of the animated progress item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            // Clear refresh and progress references
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base-class overload receives the inflater and the menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                           ? R.id.shuffle_mode_off
                           : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own entry, checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String nowListening = "";
                    // The share text comes from the service's now-playing text when it has a track
                    // (ignoring the no-track string), plus the URI for remote items. Otherwise it
                    // comes from the playlist's current item, and failing both from the label
                    // ThemeColors.getLabel returns for accentColor.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        {
                            nowListening = getString(R.string.listening_to, trackName);
                        }

                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null && item1.isRemote())
                        {
                            if (nowListening.length() > 0)
                                nowListening += " ";
                            nowListening += item1.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowListening = describeTrack(item1);
                    }

                    if (nowListening.length() == 0)
                    {
                        nowListening = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                    startActivity(shareIntent);

                    handled = true;
                    break;
                }

            case R.id.refresh:
                // Scroll and player state are saved before the expansion rebuilds the list.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for the shuffle items, so the superclass also receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act, and count as handled, only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(Audio154707.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Return true to consume the click event
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
        {
            return true;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Update the player controls with the new mode
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the existing drawable and uses highlightColor; SEQUENTIAL and any other
        // mode reset the shuffle icon and use dimColor. SRC_IN tints the icon's opaque pixels with
        // the colour.
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;

                case SHUFFLE:
                    color = highlightColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Update the player controls with the new mode
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
            // icon. Active modes get highlightColor and OFF gets dimColor, and the final
            // setColorFilter call sets the tint in every case.
            int color;
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The PLAYLIST_MODE preference, defaulting to SEQUENTIAL, decides; a stored string that is
        // not a ShuffleMode name makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the playlist shuffle mode
        if (playlist != null)
        {
            // Switching on shuffles the UI list; switching off only changes the mode and keeps the
            // current order.
            playlist.shuffleMode = shuffleMode;

            // It's possible to switch from an unshuffled list to a shuffled one here
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Check the playback list
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // The service list gets the same mode. When shuffling, it is reshuffled only if there
            // is no UI list or the two orders differ.
            servicePlaylist.shuffleMode = shuffleMode;

            // It is possible to switch the playback list from unshuffled to shuffled here...
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Check if they don't match
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update shuffle mode indicator
        updateShuffleIcon(shuffleMode);

        // Persist the new mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes to storage before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
        SharedPreferences preferences = getPrefs();

        Playlist.RepeatMode mode = null;
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the UI list, updates the indicator, stores REPEAT_MODE
     * and shows the optional message; unlike shuffle, it never reorders a list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update service and playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update repeat mode indicator
        updateRepeatIcon(repeatMode);

        // Persist the new mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. The single Toast is created once and only its text
        // changes, so a new message replaces the one showing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows,
        // so one of the two is visible and the other GONE.
        boolean isPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrack(int index)
    {
        // The index becomes the playlist's current track even if playback cannot start below.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Check if the track exists
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item confirms that the row exists; with no adapter, no item or no service,
        // nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Start playback
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            // If not yet bound, it binds with the play intent and onServiceConnected refreshes the
            // UI; if bound, the UI is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Set the play/pause button in case this is a re-start after a pause
                updatePlayerUi();
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, NO_POSITION is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a list matching this one, whatever the playback state, so
        // paused and stopped count too.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Set the adapter if not already assigned
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as context and both listeners, and
            // afterwards only receives the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154707));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by savePlaybackState, or 0 if none.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Check auto-play flag
        if (playlist != null && audioService != null)
        {
            // Same rules as onServiceConnected: an intent track plays if the service is stopped or
            // paused on another list, and plain auto-play starts row 0. autoPlayOnStart is cleared
            // once both playlist and service exist, whichever branch ran.
            if (autoPlayTrack >= 0)
            {
                // Track requested via Intent action
                boolean servicePlayingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlayingThisList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                // No track has been selected specifically - This means we want to start playing if appropriate
                boolean servicePlayingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlayingThisList))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void updatePlayerUi()
    {
        // Get a reference to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls work only while the service holds this playlist; otherwise everything
            // resets to the disabled no-track state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // With a track loaded, the seek bar's maximum is the track duration, so progress,
                // getPosition and seekTo use the same units.
                if (audioService.hasTrack())
                {
                    // Set up the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is refreshed from the service only when there is no view
                        // reference, no status yet, or the no-track text, so a status or error
                        // text set by a broadcast stays.
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Get the current player position
                    int playerPos = audioService.getPosition();
                    if (playerPos != -1)
                    {
                        seekBar.setProgress(playerPos);
                        setCurrentTimeText(TimeFormatter.format(playerPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Get the total duration
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Start updating the time slider
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressRunnable, 1 * 1000);
                    }
                }
                else
                {
                    // No track (yet)
                    seekBar.setProgress(0);
                }

                // Only user drags seek; setProgress calls from code arrive with fromUser false and
                // change nothing here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Update time
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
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

                // Stops any pause blink so the time label is left visible.
                stopTitleBlink();

                // Update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up once and cached; it stays null if the layout has no such view.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so onSaveInstanceState keeps the text even without a
        // title view.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink()
    {
        // Visibility is restored because a blink may have stopped on its hidden phase.
        if (blinkHandler != null &&
            currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFileCached(String filePath)
    {
        // A null or empty path gives false; otherwise the cache service maps the name to a file
        // path, and the file's existence on disk decides.
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Analytics Methods
    //------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEvent()
    {
        // Returns audio_event.
        return (String.format("%s_event", "Audio".toLowerCase()));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio154707_activity_title);
    }

    /**
     * Applies the audio service's local broadcasts to the player UI, but only while the service
     * holds this playlist; broadcasts for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check if we are the selected active activity
            if (!isPlayingThisPlaylist())
                return;

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action))
            {
                // Start-up in progress, or stopping audio service
                String stateString = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped resets position and buttons, stops blinking, and blanks the title
                    // unless it already reads no-track.
                    case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            // Clear out the previous status
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the now-playing text, with the
                    // position at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and blinks the time display until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time display
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;

                    default:
                        break;
                }

                // Update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so each track's play state follows the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar is null, for example after onStop.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track string. When the service has stopped and the
                // title shows something other than no-track, the title is blanked instead.
                String nowPlaying = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

                // If no playing text, show "no track"; if playback has stopped, clear the status text
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Audio Item Style Methods
    //-------------------------

    private void applyThemeColors(int color)
    {
        // Set highlight colors
        if (color == -1)
        {
            // -1 means the highlight is taken from the toolbar theme's foreground; if that theme
            // attribute resolves to 0, the current highlightColor stays.
            int themeResourceId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeResourceId));
                highlightColor = color;
            }
        }
        else
        {
            highlightColor = color;
        }

        // Blend highlight with theme background colour
        dimColor = highlightColor;
        // dimColor defaults to the highlight and becomes the theme's inactive form of it when the
        // toolbar theme resolves.
        int themeResourceId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            dimColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeResourceId), highlightColor);
        }

        // Tint the player controls
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time labels take the highlight. Shuffle
        // and repeat start dim until updateShuffleIcon or updateRepeatIcon tints them by mode.
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // Set the toolbar color
        if (toolbarColor != -1)
        {
            // -1 means no toolbar colour, and the controls background then stays as it is.
            this.toolbarColor = toolbarColor;

            // Apply color to controls view
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        // Set accent colors
        applyThemeColors(textColor);
    }

    // Cache Sync Task
    //----------------

    // Checks playlist against database to update status of each track
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute: doInBackground reads this activity's playlist, services and
         * cache settings directly on the background thread.
         */
        Audio154707 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            Playlist list = activity.playlist;
            boolean isModified = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // result is false.
            if (list != null && activity.cacheService != null)
            {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // With a service, each track's cache record is compared with the file on disk,
                    // and queued downloads start if auto-download is on. A track that is not this
                    // list's current one moves from PLAYING or STREAMING to STOPPED, and the
                    // current one takes PLAYING, STREAMING or PAUSED from the service.
                    boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is the comparison
                    // item for isSameAs.
                    AudioItem currentTrack = (isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    // isCancelled is checked before every item, so onStop's cancel ends the loop
                    // at the next track.
                    for (int i = 0; i < size && (!isCancelled()); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String mediaUrl = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);

                            if (activity.cacheService.hasItem(mediaUrl))
                            {
                                // Check if a file is still downloaded
                                CacheItem item = activity.cacheService.getItem(mediaUrl);
                                if (item.downloaded)
                                {
                                    // The downloaded flag is set but caching is off or the file is
                                    // gone, so the flag is cleared.
                                    if (!(isCacheEnabled && activity.isFileCached(item.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(mediaUrl, false);
                                        isModified = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // State DOWNLOADED without the flag: the flag is set if the
                                    // file is there, else the state goes back to NONE.
                                    if (isCacheEnabled && activity.isFileCached(item.fileName))
                                        activity.cacheService.setDownloaded(mediaUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    isModified = true;
                                }

                                // Start download if enabled
                                CacheItem.CacheState state = item.state;
                                // Uses the state read before the updates above.
                                if (isQueueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisList || !isCurrentTrack))
                                {
                                    // Playback has stopped
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }

                            // For the current track of this list, the service's state overrides
                            // whatever the cache record said.
                            if (isPlayingThisList && isCurrentTrack)
                            {
                                // Check if playback has started or resumed
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                    isModified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag checks run, and continue skips
                    // rows whose record already agrees, so isModified is set only on a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && (!isCancelled()); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String mediaUrl = playlistItem.uri;
                            if (activity.cacheService.hasItem(mediaUrl))
                            {
                                CacheItem item = activity.cacheService.getItem(mediaUrl);
                                if (item.downloaded)
                                {
                                    if (isCacheEnabled && activity.isFileCached(item.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(mediaUrl, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCacheEnabled && activity.isFileCached(item.fileName))
                                        activity.cacheService.setDownloaded(mediaUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it back as a Boolean.
            return new Boolean(isModified);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Notify the list adapter
            Boolean isModified = (Boolean)result;
            // Redraws the list only when a record changed and the task was not cancelled.
            if (!isCancelled())
            {
                if (isModified)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
