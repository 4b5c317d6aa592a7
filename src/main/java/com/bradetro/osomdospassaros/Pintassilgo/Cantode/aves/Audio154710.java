/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and talks to AudioCacheService for downloads. The playlist is either built straight
 * from resource arrays or, when expandable, obtained from the Audio154710_PlaylistManager service,
 * which loads a saved JSON file or expands the resources and answers with local broadcasts. Those
 * broadcasts, and the player's state, position and title broadcasts, reach the UI only between
 * onStart, which binds the player and registers the receivers, and onStop, which saves, unbinds
 * and unregisters. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's playlist and the service's copy. A context menu on each row opens track info dialogs
 * (ids 2 and 3), sets ringtone, notification or alarm sounds behind permission prompts, shares,
 * and drives cache actions.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.annotation.SuppressLint;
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

public class Audio154710 extends AndromoActivity  implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether a parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityState parentChecker = new AndromoActivity.ActivityState();

    /**
     * Set to true when the framework asks for a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Sound options
    private boolean ringtoneEnabled = true;
    /**
     * Each sound flag both adds its context menu entry in onCreateContextMenu and is checked again
     * in onContextItemSelected before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Menu options
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu and is forced into
     * the action bar.
     */
    private boolean showShare = true;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can replay it; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;

    // Cache options
    private boolean cacheBound;

    // Permissions
    private int pendingPermRequest = -1;
    /**
     * Playlist position whose sound change waits for a permission answer; -1 means none, and it is
     * always reset together with pendingPermRequest (1 ringtone, 2 notification, 3 alarm).
     */
    private int pendingPermSound = -1;

    /**
     * The list is looked up in onCreate without a null check, so the layout must provide
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until cacheConnection connects; the cache menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;

    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask syncTask;

    /**
     * True when the resource arrays name entries that need expanding; then the playlist comes from
     * the manager service instead of being built directly.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Auto-start flag for a fresh launch; consumed once a bound service is seen, either in
     * refreshPlaylistView or in onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the "AutoPlayTrack" extra; -1 means none, and it takes priority
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * The three receivers are non-null only between onStart and onStop, which is how those methods
     * avoid double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Filled from the palette swatch in onToolbarSwatchReady and used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyToolbarColors, first called at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * One toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * bindRequested blocks a second bindService call while a bind is in flight; serviceBound turns
     * true only once the connection reports in, and onStop clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Created with the activity, so posts to it run on that thread; used to defer dialog work from
     * task callbacks and from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each time the Blinker runs this runnable, the current time view flips between visible and
     * invisible, which makes the time flash while playback is paused.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // blinkOn holds the visibility to apply next; with no time view yet
                        // nothing flips.
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = ! blinkOn;
                    }
                }
            }
    );
    private boolean blinkOn = false;

    private SeekBar seekBar;

    // Track info dialog
    private View trackInfoView;
    /**
     * Track info dialog state; every field here is saved in onSaveInstanceState and restored in
     * onCreate so an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml; only a different uri starts a new stream
     * info fetch. Saved and restored as "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so the fetch restarts when
     * dialog 3 is prepared again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Mirrors the title shown in the controls even when the view is missing; several checks
     * compare it with the no_track string, and it is saved as "StatusText".
     */
    private String statusText;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is filled once in onCreate; used with ThemeColors.getLabel for the share
     * text fallback.
     */
    int appLabelId = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio154710_activity_title); }

    /**
     * Yields "audio_event"; the callers below call it without using the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared static checker with the style name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource, so the parent list can change without
        // code changes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetches the broadcast manager first because onStart registers the receivers through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio154710_activity_title);

        // This inflates the play & pause button views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View mainLayout = stub.inflate();
            if (mainLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks mirror the lazy lookups in updatePlayPauseButtons, which can also fill
        // these fields.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only computed when not yet set, so a value already in place is kept.
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending;

        // A recreated activity restores the dialog and menu state; a dialog counts as pending when
        // it was showing or when an info fetch (pendingItem) was in flight.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle puts the text back on screen and into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // A notification launch must not auto-play, so fromNotification suppresses autoPlayPending
        // below.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Auto-play is only armed on a first creation that did not come from a notification; a
        // rotation never restarts playback.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading or expanding, this creation decides how to get
        // the playlist itself.
        if (! Audio154710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154710_track_types, R.array.Audio154710_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Maximum age for the saved playlist file: 86400000 ms, that is 24 hours,
                // normally; 0 when the track info dialog is showing or pending.
                long staleMillis = ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
                startPlaylistLoad(staleMillis);
            }
            else {
                // Create a playlist directly if not autoexpanding
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154710/playlist_623573_341420_154710";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio154710_track_files, R.array.Audio154710_track_titles, R.array.Audio154710_track_descriptions, R.array.Audio154710_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Shows the new list and may auto-start it if the service is already bound.
                refreshPlaylistView();
            }
        }
        else {
            // If this is the first creation, show the refresh action now
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio154710_track_types, R.array.Audio154710_track_files);
                refreshAvailable = playlistExpandable;
            }

            // If we're currently expanding, show the reload indicator
            if (Audio154710_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no palette swatch, so the theme's foreground color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Shows the current playlist, restores the saved scroll position and, once the service is
     * bound, performs a pending auto-play. Example: with autoPlayTrack 3 and a stopped service it
     * plays track 3 and resets autoPlayTrack to -1; if the service is playing another list it
     * starts nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only handed the new playlist, which keeps the
        // RecyclerView's adapter instance stable.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154710);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Without a bound service nothing is decided here; onServiceConnected repeats the same
        // auto-play check when the connection arrives.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Starting is allowed only when the service is stopped, or paused on a different
                // playlist; a paused track of this playlist or anything playing is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play the method returns before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! matches)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is younger than staleMillis;
     * it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist in the receiver.
     */
    private void startPlaylistLoad(long staleMillis) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.action.LOAD", null, this, Audio154710_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154710_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        this.startService(intent);
    }

    /**
     * Asks the manager to expand the resource playlist and save the result, answered by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. The manager is first given an empty playlist
     * carrying the same name, id and modes as the direct build, and the refresh indicator stays on
     * until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio154710_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154710/playlist_623573_341420_154710";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = getClass().getName();
        Audio154710_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154710_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154710_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154710_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154710_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154710_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        showRefreshAction();
    }

    /**
     * True only when the bound service holds a playlist that matches this screen's; most UI and
     * broadcast handling is gated on it.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) );
    }

    /**
     * Publishes the playlist through the manager's static setter before sending the SAVE intent,
     * so the list to write is already set when the service receives it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.action.SAVE", null, this, Audio154710_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154710_playlist.json");
        Audio154710_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView, plus the player state and
     * current index. NO_POSITION (an empty or unlaid list) is stored as 0, and commit writes
     * synchronously before the activity goes on pausing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Expands the refresh action view to show progress; if the menu item doesn't exist yet the
     * request is kept in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Receives the player service, updates the UI from it and reconciles the two playlists before
     * running any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is reached through the binder's serviceRef; the cast requires
            // the player to hand out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused state makes the time display blink again after a rebind.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list, a matching one replaces the
                // activity's list so both share the service's copy and its position; a
                // non-matching one is left untouched. Otherwise the service receives this screen's
                // list.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // Use the service's copy of a matching playlist
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Same start condition as in refreshPlaylistView, computed once. Example: service
                // paused on another playlist with autoPlayTrack 2 plays track 2; both auto-play
                // flags are cleared whether or not it started.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons reflect the stored modes, which may differ from what the service reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at its cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switchFile runs before the merge, so the entries of "Audio154710_cache.dat" are
            // merged with "audio_cache.dat" selected.
            cacheService.switchFile("audio_cache.dat");

            // Import any list that was cached here
            cacheService.mergeCache("Audio154710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Handles all player-related broadcasts from the service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean forCurrentPlaylist = isPlayingPlaylist();
            if (!forCurrentPlaylist) {
                return;
            }

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with valueOf, so a missing or unknown name throws; the
                // player type extra is read but not used.
                String state = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button, stops any blinking, and resets the bar and
                    // time to zero while the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // startBlinking stops the blinker and leaves the time visible, despite its
                        // name.
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration and position from the service and restarts the
                        // once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time display blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing and paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the bar is not known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; a non-empty one is blanked while the
                // player is stopped, unless the title already reads no_track.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with the service's message; a broadcast without
                // a message changes nothing.
                String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Handles all playlist-related broadcasts from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests the service's list
                // against the old list: true when the service has no list or a matching one.
                boolean forCurrentService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Modes come from preferences and override whatever modes the loaded list was
                // saved with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tempPlaylist = Audio154710_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service's current track is carried over into the new list before the
                    // view and icons refresh.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();

                    // A service already on this playlist (or on none) gets the new list and
                    // restarts from position 0 of the track.
                    if (forCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused track of this playlist gets its blinking time display back after
                    // the swap.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except no save here; the expand request already
                // asked the manager to save after expanding.
                boolean forCurrentService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tempPlaylist = Audio154710_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator is hidden even when the manager published no playlist.
                hideRefreshAction();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name it doesn't know; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction(); // this leaves the original list
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // A service list equal to the activity's needs no re-indexing; one that doesn't
                // match newPlaylist makes the method return, leaving the service on its own list.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually on; otherwise the current item is searched in the new list first as
                    // an item, then by uri. Example: old index 4 out of step, current item uri
                    // found at 6 in the new list, so index 6 is used.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops the blinker and forces the time visible; does nothing until the time view has been
     * found.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * anew each call because onStop drops the reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the bound service is playing this screen's list;
            // otherwise the idle branch resets everything to zero and no_track.
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or it reads
                    // no_track, so an error message set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00; so is a total time of
                    // -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Polling starts only while playing; progressUpdater keeps rescheduling itself
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh; it reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // A drag always updates the time text, but only seeks when the service is
                        // on this playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                // Reached only when audioService is non-null, checked at the top of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Rows redraw so any playing mark disappears.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible: pause only when playing is true and the service
     * is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each text setter looks its view up lazily and silently skips when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String track) {
        // statusText is stored before the view lookup so the text is saved even when the title
        // view is missing.
        statusText = track;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(track);
        }
    }

    /**
     * Refreshes the bar and time once a second by rescheduling itself while the service is
     * playing; pausing, stopping or a null bar after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Starts the given track on the service: the playlist cursor moves first so the list handed
     * over already points at that track.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is fetched from the adapter; with no adapter, no item at that position or no
        // bound service nothing is sent.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play intent carries the track index; the service is told not to auto-start on
            // its own and to begin at position 0.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", track);

            startService(serviceIntent);

            // Dropping the title view forces a fresh lookup on the next title update.
            titleView = null;

            // When not bound yet, the same intent is used to bind and the UI update is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons; most need a bound service and do nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes the playlist's current index, or 0 when there is no
                        // playlist.
                        serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go to the service when it plays this list; otherwise only the
                    // local cursor moves and the rows redraw, and with no playlist a toast reports
                    // it.
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch(repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched;
     * both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and removes the dialog,
                // so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu, forcing share into the action bar and keeping the refresh item only
     * while refreshAvailable is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu item existed.
            if (refreshSpinning) {
                this.showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base activity's own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistMenuItem != null) {
            SubMenu sub = playlistMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId;
                switch(repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    // An unknown repeat mode is shown as off.
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section hides its heading, divider and text together when its field is null
                // or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View streamLine2 = trackInfoView.findViewById(R.id.artist_heading);
                    View streamLine3 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (streamLine2 != null) streamLine2.setVisibility(View.VISIBLE);
                        if (streamLine3 != null) streamLine3.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (streamLine2 != null) streamLine2.setVisibility(View.GONE);
                        if (streamLine3 != null) streamLine3.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View metaLine2 = trackInfoView.findViewById(R.id.album_heading);
                    View metaLine3 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (metaLine2 != null) metaLine2.setVisibility(View.VISIBLE);
                        if (metaLine3 != null) metaLine3.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (metaLine2 != null) metaLine2.setVisibility(View.GONE);
                        if (metaLine3 != null) metaLine3.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearLine2 = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine3 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLine2 != null) yearLine2.setVisibility(View.VISIBLE);
                        if (yearLine3 != null) yearLine3.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLine2 != null) yearLine2.setVisibility(View.GONE);
                        if (yearLine3 != null) yearLine3.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastLine2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine3 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLine2 != null) shoutcastLine2.setVisibility(View.VISIBLE);
                        if (shoutcastLine3 != null) shoutcastLine3.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLine2 != null) shoutcastLine2.setVisibility(View.GONE);
                        if (shoutcastLine3 != null) shoutcastLine3.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; trackInfoScrollY is the value saved in
                                // onSaveInstanceState, or 0 for new info.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched only when its uri differs from lastBad7Html;
                    // otherwise the dialog opens at once with the empty result.
                    if (item.type.isLiveStream()) {
                        // Check whether we need to fetch data from it.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Callback() {
                                @Override
                                public final void onMetadataLoaded(DownloadResult info) {
                                    pendingItem = null;
                                    pendingTask = null;
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public final void onMetadataLoaded(DownloadResult info) {
                                pendingItem = null;
                                pendingTask = null;
                                showTrackInfo(item, info);
                            }
                        };

                        // Bundled assets are read from an opened asset descriptor, prefixed by the
                        // playlist folder when set. Example: folder "sounds" and uri "a.mp3" open
                        // "sounds/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fileUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        }
                        else {
                            // Any other non-live item is handled by the cache info task, given its
                            // uri.
                            CacheInfoTask task = new CacheInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Nothing to fetch: removal of the progress dialog is posted so it runs after
                    // onPrepareDialog has returned.
                    if (handler != null) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
        }
    }

    /**
     * Handles menu choices; unhandled ones go to the base class, whose false result is passed
     * back. The shuffle entries never set handled, so they reach the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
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

            case R.id.share:
                StringBuilder builder = new StringBuilder();
                // The share text is the service's now-playing title (unless it is no_track) plus
                // the uri of a remote item; without a service track it is the label of the
                // playlist's current item.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        builder.append(getString(R.string.listening_to, trackName));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        builder.append(currentItem.uri);
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    builder.append(buildTrackLabel(playlist.getCurrentItem()));
                }

                String message = builder.toString();
                // An empty message falls back to the listening_to text built from the app label.
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            ThemeColors.getLabel(this, appLabelId)
                    );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position before rebuilding the list through expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On returning to a stopped screen an expandable playlist is refreshed: an EXPANDED manager
     * status triggers another expansion, a SAVED one a load with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154710_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and menu state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastBad7Html);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", refreshAvailable);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start cycle with the START action, then registers the three
     * receivers that onStop removed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the player connects this shows the idle state; onServiceConnected refreshes it
        // again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio154710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels the info fetch before the base class finishes destroying, so its callback no longer
     * shows a dialog for this activity.
     */
    @Override
    protected void onDestroy() {
        // Stop any running task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Records the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * -1 means no swatch: the controls background keeps its color, but the controls are still
     * recolored with the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as allowed.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With no telephony manager the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ensures storage write permission before setting a sound: granted means act at once and clear
     * the pending pair; otherwise show a rationale dialog or ask directly, with requestID as the
     * request code.
     */
    private void requestSoundPermission(final int requestID, final int position) {
        pendingPermRequest = requestID;
        pendingPermSound = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermSound = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button uses the stored request id, so
                                // onRequestPermissionsResult picks the sound type from it.
                                ActivityCompat.requestPermissions(Audio154710.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermSound = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermSound = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
            return;
        }
        switch (requestID) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermRequest = -1;
        pendingPermSound = -1;
    }

    /**
     * Explains and then opens the system screen for changing system settings for this package;
     * request code 50 brings the result back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestID, final int position) {
        pendingPermRequest = requestID;
        pendingPermSound = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermSound = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermSound = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermSound = -1;
                    }
                }
        );
    }

    /**
     * Code 50 returns from the write-settings screen; if the permission is now granted the stored
     * request continues with the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if ((pendingPermRequest != -1) && (pendingPermSound != -1)) {
                        requestSoundPermission(pendingPermRequest, pendingPermSound);
                    }
                }
                else {
                    pendingPermRequest = -1;
                    pendingPermSound = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; the pending pair is
     * cleared after any answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermSound, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermSound, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermSound, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermSound = -1;
    }

    /**
     * Sequential shows the plain icon in the inactive color and shuffle keeps the current icon in
     * the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int color;
        switch(shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both the screen's and the service's list, stores it and optionally
     * toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when its order differs from the screen's,
                // so a list shared with the screen and already shuffled above keeps that order.
                if ((playlist == null) || (! svcPlaylist.hasSameOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE"; getShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK uses the single-track icon, OFF the inactive color
     * and both repeat modes the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }

        int color;
        switch(repeat) {
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and the screen's list, stores it under "REPEAT_MODE"
     * and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file, separate from getPreferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws if the stored name
     * is not a mode. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat =  Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * True for a non-null value differing from lastBad7Html; null is never new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBad7Html));
    }

    /**
     * Resolves the cache file path through the cache service; false without a service or with a
     * null or empty uri.
     */
    private boolean isCacheFilePresent(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Turns a fetch result into the dialog fields. A real result adds the song title after a blank
     * line, e.g. "Rain" and "Live" give "Rain", two line separators, "Live", and a status block;
     * the empty result keeps the plain title.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult info) {
        String shoutcastText;
        if ((info != null) && (info != DownloadResult.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Status reads online for any non-zero status, then current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so those sections stay hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then posts the dialog swap so it runs on the activity's thread:
     * remove the progress dialog, fill the fields, reset scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * A negative position, such as no row, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for an item, always wrapped in listening_to. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)", followed by the uri for remote
     * items; an item without a title uses only its uri.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                message = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear =  ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The menu item id carries the row position and the group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted; live streams are refused, and a ringtone needs telephony; other
     * failures report through toasts.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three sound types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Sets the active color from the swatch, or from the toolbar theme when swatchColor is -1, and
     * derives the inactive color from it. Transport controls, title and times use the active
     * color; shuffle and repeat start inactive.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme without a toolbar theme (id 0) keeps the previous active color.
            if (resId != 0) {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, resId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id the action;
     * -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info only sets pendingItem and shows the progress dialog; onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound choice first needs write-settings permission and then storage permission;
            // disabled choices are still consumed.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String label = buildTrackLabel(shareItem);
                            String message = label.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getLabel(this, appLabelId))
                                    : label;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download and play: builds an intent that later plays this position in AudioService,
            // carrying the playlist id, manager prefix, title and a pending intent that reloads
            // the saved playlist.
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if ((cacheItem != null) && cacheItem.isDownloadable() && ! cacheItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these pending intents from
                        // replacing earlier ones with the same request code and matching intent.
                        int notifyResult = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;

                        Intent resultIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", position);
                        resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154710_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio154710_PlaylistManager.createLoadIntent(this, "Audio154710_playlist.json");
                        resultIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent resultPendingIntent = PendingIntent.getService(this, notifyResult, resultIntent, 0);
                        if (resultPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service gets the download directly; otherwise the
                        // cache service is started with a DOWNLOAD intent that carries the
                        // autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, true, resultPendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", resultPendingIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only, for downloadable non-live items; same direct or intent route as above
            // without autoplay.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if ((cacheItem != null) && cacheItem.isDownloadable() && ! cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the service's matching
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            // Restart seeks the current track to 0 and resets the stored progress for the row; for
            // another row only the stored progress is reset, which needs the cache service. Rows
            // redraw only if something was reset.
            case 18:
                // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean resetList = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        resetList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        resetList = true;
                    }
                    if (resetList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete goes straight to a connected cache service, otherwise through a DELETE
            // intent.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(cacheItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio154710 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Everything is read through the activity field, which must be set before execute.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is disabled or the
                                    // file is gone; a DOWNLOADED state without the flag becomes
                                    // downloaded if the file exists, else NONE.
                                    if (!(canUseCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is enabled; a
                                // PLAYING or STREAMING mark left on a track that is not current
                                // becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state its record is left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags and file presence are
                    // reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
