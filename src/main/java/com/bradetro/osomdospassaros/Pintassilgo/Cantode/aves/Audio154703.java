/*
 * Drives an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors playback in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. The playlist is built straight from resource arrays or, when it is expandable, comes
 * from Audio154703_PlaylistManager, whose LOAD, EXPAND and SAVE requests are answered by local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist synced to the service.
 * AudioServiceReceiver applies state, position, now-playing and error broadcasts only while this
 * screen's playlist is the one the service holds. onStart binds and registers receivers and onStop
 * undoes both; pending auto-play is consumed by whichever of onServiceConnected or
 * setupPlaylistAdapter first sees both a playlist and a service.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu with a row index.
 */
public class Audio154703
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one instance is shared by every Audio154703 instance; the only use shown is
     * isParentReachable, which asks it about the "material" theme.
     */
    private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();
    private static boolean firstLaunch = true;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * onServiceConnected or setupPlaylistAdapter has had both a playlist and a service to act on.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Track index to auto-play, or -1 for none. It is read from the AutoPlayTrack intent extra
     * only on a fresh launch and takes priority over autoPlayPending, which would play track 0.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * Reloaded from PodcastPreferences on every onStart, so the field default only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; onStop unbinds
     * only when this is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart before the connection arrives does not
     * bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The refresh menu item, kept only when refreshNeeded was true at menu creation; null
     * otherwise, which makes the refresh animation methods record the request instead of acting.
     */
    private MenuItem refreshItem;
    /**
     * True means a refresh animation was requested while refreshItem was still null;
     * onCreateOptionsMenu starts it once the item exists, and the flag survives recreation through
     * the saved state.
     */
    private boolean refreshAnimating;
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingCacheTask;
    /**
     * Tint for the play, pause, skip buttons, title and time labels and for active mode
     * indicators; applyThemeColors replaces this start value when a theme or swatch color is
     * available.
     */
    private int activeColor = -536870913;
    /**
     * Tint for mode indicators in their off state; applyThemeColors derives it from activeColor
     * through the toolbar theme, or copies activeColor when no theme resource resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle, also saved across recreation; several checks compare it
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private boolean timeVisible = false;
    /**
     * Each time the Blinker runs this, the current-time label is set from timeVisible and the flag
     * is then inverted, so successive runs alternate visible and invisible; nothing happens while
     * the label is not yet looked up.
     */
    private Blinker blinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Audio154703.this.currentTimeView != null) {
                if (Audio154703.this.timeVisible) {
                    Audio154703.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio154703.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                boolean toggled = !Audio154703.this.timeVisible;
                Audio154703.this.timeVisible = toggled;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: a position of -1 means none is known, so the
     * label shows 0:00. It reschedules itself only while isPlaying holds, so the loop ends by
     * itself on pause or stop, and also ends once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio154703.this.audioService != null) {
                if (Audio154703.this.seekBar != null) {
                    int position = Audio154703.this.audioService.getPosition();
                    if (position != -1) {
                        Audio154703.this.seekBar.setProgress(position);
                        Audio154703.this.setCurrentTime(Audio154703.formatTime(position));
                    } else {
                        Audio154703.this.seekBar.setProgress(position);
                        Audio154703.this.setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs the next poll on the UI thread 1000 ms
                    // later; the check is made after updating so the last position before a pause
                    // is still shown.
                    if (Audio154703.this.audioService.isPlaying()) {
                        Audio154703.this.seekBar.postDelayed(Audio154703.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio154703.isDebugEnabled();
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds and then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; serviceRef.get() can still yield null, which the
            // later checks allow for.
            Audio154703.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio154703.this.serviceBound = true;
            Audio154703.this.updatePlayerUi();
            Audio154703.isDebugEnabled();
            // A paused service on this screen's playlist starts the blinking time label
            // immediately, since no Paused broadcast will arrive for a state already reached.
            if (Audio154703.this.audioService != null && Audio154703.this.isCurrentPlaylist() && Audio154703.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio154703.this.blinkCurrentTime();
            }
            // Both sides need a playlist: when the service's list is non-empty and matches, the
            // activity adopts the service's object so index and state are shared; when the service
            // list is empty or missing, the activity's list is pushed to it; a non-matching
            // non-empty list is left alone.
            if (Audio154703.this.playlist != null && Audio154703.this.audioService != null) {
                Playlist apl = Audio154703.this.audioService.getPlaylist();
                if (apl != null && apl.size() != 0) {
                    if (Audio154703.this.playlist.matches(apl)) {
                        Audio154703.this.playlist = apl;
                        Audio154703.this.audioService.startPosition = 0;
                        Audio154703.this.audioService.setAutoStart(Audio154703.isCacheDebugEnabled());
                        PlaylistAdapter pla = (PlaylistAdapter)Audio154703.this.recyclerView.getAdapter();
                        if (pla != null) {
                            pla.setPlaylist(apl);
                        }
                    }
                } else {
                    Audio154703.this.audioService.setPlaylist(Audio154703.this.playlist);
                    Audio154703.this.audioService.startPosition = 0;
                    Audio154703.this.audioService.setAutoStart(Audio154703.isCacheDebugEnabled());
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist gives false, so reopening the screen
                // does not restart a paused track.
                boolean canAutoPlay = Audio154703.this.audioService.isStopped() || (Audio154703.this.audioService.isPaused()
                        && !Audio154703.this.playlist.matches(Audio154703.this.audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayPending; both flags are cleared even
                // when canAutoPlay is false, so auto-play is tried at most once per launch.
                if (Audio154703.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio154703.this.playTrack(Audio154703.this.autoPlayTrack);
                    }
                    Audio154703.this.autoPlayTrack = -1;
                    Audio154703.this.autoPlayPending = false;
                } else if (Audio154703.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio154703.this.playTrack(0);
                    }
                    Audio154703.this.autoPlayPending = false;
                }
            }
            // Indicators are refreshed after any playlist swap above so they reflect the saved
            // modes.
            Audio154703.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy or a
            // new connection replaces it.
            Audio154703.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; on connect it calls switchFile and then mergeCache, in that
     * order, with the two fixed cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio154703.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio154703.this.cacheBound = true;
            Audio154703.this.cacheService.switchFile("audio_cache.dat");
            Audio154703.this.cacheService.mergeCache("Audio154703_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio154703.this.cacheBound = false;
            // Dropping pendingCacheTask with the connection means no task is kept for a service
            // that is gone.
            Audio154703.this.pendingCacheTask = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private Toast toast = null;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private int toolbarColor;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;
    String trackTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    volatile String lastBadHtml;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    int accentColor = -1;
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    protected LinearLayoutManager layoutManager;

    /**
     * Reconciles cache records with files on disk and with current playback, off the UI thread,
     * returning true when any record changed so onPostExecute can refresh the list. The activity
     * field must be assigned before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio154703 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = this.activity.playlist;
            boolean result = false;
            if (activityPlaylist != null && this.activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service, records are also matched against the track that is
                // playing; without one, only file-existence reconciliation is done.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // currentItem is the service's track only when the service holds this
                    // playlist; otherwise the AudioItem.empty() placeholder is used for the
                    // isSameAs comparisons.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    result = false;
                    // The loop also checks isCancelled so cancel(true) from onStop ends the scan
                    // early.
                    for (int i2 = 0; i2 < count && !this.isCancelled(); i2++) {
                        AudioItem item = this.activity.playlist.getItem(i2);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioItemsAreEqual = item.isSameAs(currentItem);
                            // Items without a cache record are skipped here but can still get a
                            // play-state update below.
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Example: a record marked downloaded whose file is gone, or with
                                // caching disabled, is marked not downloaded and result becomes
                                // true.
                                if (cacheItem.downloaded) {
                                    if (!(useCache && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are started only when auto-download is on and the
                                // item is downloadable and not a live stream; this does not set
                                // result because the service's own progress will change the
                                // record.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !audioItemsAreEqual)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips the update and leaves result unchanged.
                            if (isCurrentPlaylist && audioItemsAreEqual) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.cacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Same reconciliation as the first branch, without the playback checks;
                    // continue skips result = true for items that need no change.
                    int count = this.activity.playlist.size();
                    result = false;
                    for (int i3 = 0; i3 < count && !this.isCancelled(); ++i3) {
                        AudioItem item = this.activity.playlist.getItem(i3);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!this.activity.cacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (useCache && this.activity.cacheFileExists(cacheItem.fileName)) continue;
                            this.activity.cacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (useCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                this.activity.cacheService.setDownloaded(uri, true);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The result is boxed because this AsyncTask is raw and works on Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultFlag = (Boolean)result;
            // A cancelled run, or one that changed nothing, leaves the list as it is; otherwise
            // the whole adapter is redrawn.
            if (!this.isCancelled() && resultFlag && this.activity.recyclerView != null) {
                RecyclerView.Adapter currentAdapter = this.activity.recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the player controls. Every broadcast is ignored unless
     * this screen's playlist matches the service's, so another screen's playback does not drive
     * these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio154703.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                // The player type extra is read but not used in the state handling.
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // or null name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and rewinds the seek bar
                    // and time label to 0 while the new track loads.
                    case Preparing: {
                        if (Audio154703.this.audioService != null) {
                            Audio154703.this.setTrackTitle(Audio154703.this.audioService.getNowPlayingText());
                        }
                        Audio154703.this.updatePlayPauseButtons(true);
                        Audio154703.this.startTimeBlink();
                        if (Audio154703.this.seekBar != null) {
                            Audio154703.this.seekBar.setProgress(0);
                        }
                        Audio154703.this.setCurrentTime("0:00");
                        break;
                    }
                    // On Stopped the title is cleared unless it already shows no_track, so an
                    // error or placeholder message is not wiped.
                    case Stopped: {
                        Audio154703.this.resetSeekBar();
                        Audio154703.this.updatePlayPauseButtons(false);
                        Audio154703.this.startTimeBlink();
                        if (Audio154703.this.statusText != null && !Audio154703.this.statusText.equals(Audio154703.this.getString(R.string.no_track))) {
                            Audio154703.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi runs on every Playing state.
                        Audio154703.this.updatePlayerUi();
                        Audio154703.this.updatePlayPauseButtons(true);
                        Audio154703.this.startTimeBlink();
                        break;
                    }
                    // Paused starts the blinking time label, which the other states stop through
                    // startTimeBlink.
                    case Paused: {
                        Audio154703.this.updatePlayPauseButtons(false);
                        Audio154703.this.blinkCurrentTime();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Any state change redraws the rows, since they can show per-track play state.
                RecyclerView.Adapter adapter = Audio154703.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and time label; without a seek bar, as after
            // onStop, the update is dropped.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio154703.this.seekBar != null) {
                    int position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    Audio154703.this.seekBar.setProgress(position);
                    Audio154703.this.setCurrentTime(Audio154703.formatTime(position));
                    return;
                }
                Audio154703.isDebugEnabled();
                return;
            }
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                // Example: an empty extra shows no_track; "Song" arriving while the service is
                // Stopped and a real title is showing becomes an empty title; otherwise "Song" is
                // shown as given.
                nowPlaying = nowPlaying == null || nowPlaying.length() == 0 ? Audio154703.this.getString(R.string.no_track) : (Audio154703.this.audioService != null && Audio154703.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio154703.this.statusText != null && !Audio154703.this.statusText.equals(Audio154703.this.getString(R.string.no_track)) ? "" : nowPlaying);
                Audio154703.this.setTrackTitle(nowPlaying);
                return;
            }
            // Track changes need no handling here; the Preparing state broadcast refreshes the
            // title.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title text; a missing message leaves the title as it
            // is.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio154703.this.setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies Audio154703_PlaylistManager results: loaded or expanded playlists replace the
     * activity's list, a failed load falls back to expanding, and expansion results or errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status2;
            String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: true when the service has no list or holds the list being replaced.
                boolean playerExists = Audio154703.this.audioService != null && (Audio154703.this.audioService.getPlaylist() == null || Audio154703.this.audioService.getPlaylist().matches(Audio154703.this.playlist));
                // Saved modes override whatever modes the loaded playlist carried, so the user's
                // choice persists across reloads.
                Playlist.RepeatMode savedRepeatMode = Audio154703.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio154703.this.getSavedShuffleMode();
                Playlist activePlaylist = Audio154703_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything unchanged, including the adapter.
                if (activePlaylist != null) {
                    Audio154703.this.playlist = activePlaylist;
                    Audio154703.this.playlist.repeatMode = savedRepeatMode;
                    Audio154703.this.playlist.shuffleMode = savedShuffleMode;
                    Audio154703.this.syncServicePlaylist(Audio154703.this.playlist);
                    Audio154703.this.setupPlaylistAdapter();
                    Audio154703.this.updateModeIndicators();
                    // The loaded list is saved straight back, which also sets it as the manager's
                    // current playlist.
                    Audio154703.this.savePlaylistFile();
                    // Only when the service was following this screen is it pointed at the new
                    // object, so another screen's playback is not taken over.
                    if (playerExists) {
                        Audio154703.this.audioService.setPlaylist(Audio154703.this.playlist);
                        Audio154703.this.audioService.startPosition = 0;
                    }
                    Audio154703.this.updatePlayerUi();
                    Audio154703.isDebugEnabled();
                    // Same paused-state check as in onServiceConnected, since the refreshed UI
                    // stops the blink.
                    if (Audio154703.this.audioService != null && Audio154703.this.isCurrentPlaylist() && Audio154703.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio154703.this.blinkCurrentTime();
                    }
                }
                return;
            }
            // No saved file was loaded, so the playlist is rebuilt by expanding the resource
            // arrays.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio154703.this.expandPlaylist();
                return;
            }
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerExists = Audio154703.this.audioService != null && (Audio154703.this.audioService.getPlaylist() == null || Audio154703.this.audioService.getPlaylist().matches(Audio154703.this.playlist));
                Playlist.RepeatMode savedRepeatMode = Audio154703.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio154703.this.getSavedShuffleMode();
                Playlist activePlaylist = Audio154703_PlaylistManager.getCurrentPlaylist();
                // Same replacement as for a load, but the expander already saves the file when
                // asked to, so it is not saved again here.
                if (activePlaylist != null) {
                    Audio154703.this.playlist = activePlaylist;
                    Audio154703.this.playlist.repeatMode = savedRepeatMode;
                    Audio154703.this.playlist.shuffleMode = savedShuffleMode;
                    Audio154703.this.syncServicePlaylist(Audio154703.this.playlist);
                    Audio154703.this.setupPlaylistAdapter();
                    Audio154703.this.updateModeIndicators();
                    if (playerExists) {
                        Audio154703.this.audioService.setPlaylist(Audio154703.this.playlist);
                        Audio154703.this.audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                Audio154703.this.stopRefreshAnimation();
                return;
            }
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // The status extra must name a PlaylistStatus constant; only an expansion error stops
            // the refresh animation, since that is the only request that starts it.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.ERROR".equals(action) && (status2 = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS")) != null) {
                PlaylistStatus ps2 = PlaylistStatus.valueOf(status2);
                switch (ps2) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Audio154703.this.stopRefreshAnimation();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item appends a space and its URI; an untitled item uses its
     * URI alone; the result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String itemLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    title = trackInfo + ")";
                }
                if (item.isRemote()) {
                    itemLabel = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemLabel = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemLabel = item.uri;
                }
            }
        }
        // A null item or one with neither title nor URI still yields listening_to with an empty
        // argument, so the result is never an empty string.
        return this.getString(R.string.listening_to, itemLabel);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio154703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static themeChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings: if permission is now
     * granted and a pending ringtone, notification or alarm action is recorded, the chain
     * continues with the storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.checkStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons; play, pause and stop do nothing until the service is
     * bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id2 = view.getId();
        if (id2 == R.id.play) {
            if (this.audioService != null) {
                // Pressing play first makes the service use this screen's playlist and then plays
                // its current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        } else if (id2 == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else if (id2 == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else {
            // When this playlist is playing, the service moves to the previous track; otherwise
            // only the local current index moves and the rows are redrawn, with no playback
            // started.
            if (id2 == R.id.prev) {
                if (this.isCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Same split as prev: the service advances when it holds this playlist, otherwise the
            // local index advances with MANUAL as the reason.
            if (id2 == R.id.next) {
                if (this.isCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // The toggle reads the persisted mode, not the playlist's, so it stays correct when
            // there is no playlist yet.
            if (id2 == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = this.getSavedShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted by
            // setRepeatMode with a toast.
            if (id2 == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = this.getSavedRepeatMode();
                switch (currentRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Context menu items carry the track index as their item id and an action code as their group
     * id; an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIdx = item.getItemId();
        if (trackIdx == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 18 rewinds a track: the current service track is seeked to 0 with autostart
            // off, and the cached progress for that URI is reset when a cache service is set; rows
            // are redrawn only if something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean cleared = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIdx)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(trackIdx), 0);
                        }
                        cleared = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(trackIdx), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads a track without playing it, directly through the cache service
            // when set, else by a DOWNLOAD intent with AUTOPLAY false; missing, non-downloadable
            // and live-stream items are skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem cacheTrack = this.playlist.getItem(trackIdx);
                    if (cacheTrack == null || !cacheTrack.isDownloadable() || cacheTrack.type.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(cacheTrack.uri);
                    } else {
                        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheTrack.uri);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    return true;
                }
                break;
            }
            // Group 19 deletes a track's cached file, through the cache service when set, else
            // with a DELETE intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    AudioItem cacheTrack = this.playlist.getItem(trackIdx);
                    if (cacheTrack == null) break;
                    if (this.cacheService != null) {
                        this.cacheService.deleteCachedFile(cacheTrack.uri);
                    } else {
                        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheTrack.uri);
                        this.startService(intent);
                    }
                    return true;
                }
                break;
            }
            // Group 11 downloads a track and then plays it: a PLAY intent for AudioService is
            // wrapped in a PendingIntent and handed to the download, so playback starts only once
            // the cache service fires it.
            case 11: {
                if (this.playlist != null) {
                    AudioItem cacheTrack = this.playlist.getItem(trackIdx);
                    if (cacheTrack == null || !cacheTrack.isDownloadable() || cacheTrack.type.isLiveStream()) break;
                    // A fresh request code from IdGenerator keeps this PendingIntent from being
                    // matched to, and reused for, an earlier one built from an equal intent.
                    int cacheRequestId = IdGenerator.next();
                    Playlist cachePlaylist = this.playlist;
                    String cacheTitle = cacheTrack.title;
                    Intent streamIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
                    streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIdx);
                    streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    if (cachePlaylist != null) {
                        streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", cachePlaylist.id);
                    }
                    streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154703_PlaylistManager.getActionPrefix());
                    if (cacheTitle != null && !cacheTitle.isEmpty()) {
                        streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", cacheTitle);
                    }
                    Intent loadPlaylistIntent = Audio154703_PlaylistManager.createLoadIntent(this, "Audio154703_playlist.json");
                    // The nested PendingIntent lets the service reload the playlist file itself
                    // when it fires, since this activity may be gone by then.
                    streamIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    // A null PendingIntent means nothing was scheduled, which is reported with a
                    // toast.
                    PendingIntent streamIntentReceiver = PendingIntent.getService(this, cacheRequestId, streamIntent, 0);
                    if (streamIntentReceiver != null) {
                        if (this.cacheService != null) {
                            this.cacheService.download(cacheTrack.uri, false, true, streamIntentReceiver);
                        } else {
                            Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", cacheTrack.uri);
                            downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", streamIntentReceiver);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            // Group 13 cancels a download and needs a set cache service; without one the menu
            // action only falls through to return true.
            case 13: {
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem cacheTrack = this.playlist.getItem(trackIdx);
                if (cacheTrack == null) break;
                this.cacheService.cancelDownload(cacheTrack.uri);
                return true;
            }
            // Group 16 pauses only when the chosen row is the service's current track on this
            // playlist; other rows do nothing.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                boolean sourceName = this.playlist.matches(this.audioService.getPlaylist());
                boolean forceService = false;
                if (sourceName && this.playlist.isCurrentIndex(trackIdx)) {
                    forceService = true;
                }
                if (!forceService) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Group 17 stops playback under the same current-track rule as pause.
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                boolean sourceName = this.playlist.matches(this.audioService.getPlaylist());
                boolean forceService = false;
                if (sourceName && this.playlist.isCurrentIndex(trackIdx)) {
                    forceService = true;
                }
                if (!forceService) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14: 
            case 15: {
                this.playTrack(trackIdx);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 1, 2 and 3 each need write-settings permission first, then the storage check;
            // both steps record the request code and track index so the asynchronous results can
            // finish the action.
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, trackIdx);
                    } else {
                        this.requestWriteSettings(2, trackIdx);
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, trackIdx);
                    } else {
                        this.requestWriteSettings(1, trackIdx);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, trackIdx);
                    } else {
                        this.requestWriteSettings(3, trackIdx);
                    }
                    return true;
                }
                break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the metadata
            // loader for it.
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(trackIdx);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.pendingTrackItem = trackInfoItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Shares the chosen track as plain text through ACTION_SEND; a missing item or
            // playlist gives a toast instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIdx);
                        if (shareItem != null) {
                            String shareText = this.formatTrackLabel(shareItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Cases that break, even without acting, still report the item as handled.
        return true;
    }

    /**
     * Sets up the player controls and list, restores saved track-info and refresh state, then gets
     * a playlist in one of three ways: loading the saved file, building from resources, or waiting
     * on a manager request already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification;
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio154703_activity_title);
        // setInflatedId(-1) leaves the inflated controls with the id from their own layout; a null
        // result hides the stub.
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since it is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the accent color as not yet resolved.
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The track-info dialog counts as pending when it was showing or when a metadata load
            // was in progress at save time.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so rotation or other recreation
            // does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Launches from the notification never auto-play, so returning to the screen does not
        // disturb playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, starting a new load is skipped and the
        // pending result arrives through PlaylistManagerReceiver.
        if (!Audio154703_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio154703_track_types, R.array.Audio154703_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours, the maximum file age passed to the loader; 0 is passed
                // instead while the track-info dialog is showing or pending.
                long interval = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylistFile(interval);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the class name as id, so isCurrentPlaylist can match it against the
                // service's list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154703/playlist_623573_341420_154703";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio154703_track_files, R.array.Audio154703_track_titles, R.array.Audio154703_track_descriptions, R.array.Audio154703_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getSavedShuffleMode();
                loadedBuilder.repeatMode = this.getSavedRepeatMode();
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.setupPlaylistAdapter();
            }
        } else {
            // A restored instance keeps its saved flags; only a fresh one recomputes
            // expandability, and refreshNeeded follows it.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio154703_track_types, R.array.Audio154703_track_files);
            }
            if (Audio154703_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the foreground color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track metadata filled in onPrepareDialog; dialog 3 is the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id2) {
        switch (id2) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                        // reopening the dialog after recreation.
                        Audio154703.this.showingTrackInfo = false;
                    }
                });
                dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio154703.this.showingTrackInfo = false;
                    }
                });
                return dialogBuilder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader, and removeDialog
                        // discards the dialog so the next request builds a new one.
                        if (Audio154703.this.trackInfoLoader != null) {
                            Audio154703.this.trackInfoLoader.cancel(true);
                            Audio154703.this.trackInfoLoader = null;
                            Audio154703.this.pendingTrackItem = null;
                            Audio154703.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id2);
    }

    /**
     * The share item is removed when disabled; the refresh item is kept only for expandable
     * playlists and starts spinning at once if an animation was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar rather than
                // the overflow.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata load and drops the item and service references so nothing is used after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Despite its name this flag records whether the item was handled here; false passes the
        // item to the superclass.
        boolean shareIntent = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                shareIntent = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                shareIntent = false;
                break;
            }
            // Repeat items only count as handled when a playlist exists; otherwise the superclass
            // sees them.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    shareIntent = true;
                    break;
                }
                shareIntent = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    shareIntent = true;
                    break;
                }
                shareIntent = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    shareIntent = true;
                    break;
                }
                shareIntent = false;
                break;
            }
            // The list position is saved before expansion replaces the adapter's playlist, so
            // setupPlaylistAdapter can scroll back to it.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                shareIntent = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                shareIntent = true;
                break;
            }
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                shareIntent = true;
                break;
            }
            // The share text prefers the service's now-playing text and adds the remote URI;
            // without a service track it uses the playlist's current item, and as a last resort a
            // label built from the accent color.
            case R.id.share: {
                String outputMessage2 = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        outputMessage2 = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (outputMessage2.length() > 0) {
                            outputMessage2 = outputMessage2 + " ";
                        }
                        outputMessage2 = outputMessage2 + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    outputMessage2 = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                if (outputMessage2.length() == 0) {
                    outputMessage2 = this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                }
                Intent shareIntent2 = new Intent("android.intent.action.SEND");
                shareIntent2.setType("text/plain");
                shareIntent2.putExtra("android.intent.extra.TEXT", outputMessage2);
                this.startActivity(shareIntent2);
                shareIntent = true;
                break;
            }
            default: {
                shareIntent = false;
                break;
            }
        }
        if (shareIntent) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id2, Dialog dialog) {
        super.onPrepareDialog(id2, dialog);
        // Each metadata section, with its heading and divider, is shown only when its text is
        // non-empty; an empty title falls back to track_has_no_title.
        if (id2 == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog has laid out, restoring
                            // the saved scroll position.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio154703.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id2 == 3) {
            // Dialog 3 starts the metadata loader for pendingTrackItem; the loader callback later
            // replaces dialog 3 with dialog 2 through showTrackInfo.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                boolean isStream = pendingItem.type.isLiveStream();
                if (isStream) {
                    // A live stream is queried only when its URI differs from lastBadHtml;
                    // otherwise the info dialog opens with empty metadata at once.
                    if (this.isNewBadHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        TrackInfoTask.Callback closure = new TrackInfoTask.Callback(){

                            @Override
                            public final void onMetadataLoaded(DownloadResult info) {
                                Audio154703.this.showTrackInfo(pendingItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(closure);
                        this.trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    TrackInfoTask.Callback asset_closure = new TrackInfoTask.Callback(){

                        @Override
                        public final void onMetadataLoaded(DownloadResult info) {
                            Audio154703.this.showTrackInfo(pendingItem, info);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(asset_closure);
                        this.trackInfoLoader = assetTask;
                        try {
                            String assetPath = pendingItem.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String fullPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        }
                        catch (IOException e2) {
                            e2.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        AudioItem failedItem = pendingItem;
                                        Toast.makeText(Audio154703.this, Audio154703.this.getString(R.string.unable_to_get_track_info, failedItem.title), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read through
                        // CacheInfoTask by URI.
                        CacheInfoTask cacheTask = new CacheInfoTask(asset_closure);
                        this.trackInfoLoader = cacheTask;
                        cacheTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, as after a cancel, only an error toast is posted.
                if (this.mainHandler == null) return;
                this.mainHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Toast.makeText(Audio154703.this, Audio154703.this.getString(R.string.error_getting_track_info), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes, so the menu
     * reflects preferences rather than the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            MenuItem selectedShuffleItem;
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null && (selectedShuffleItem = shuffleMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                selectedShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem selectedRepeatItem = repeatMenu.findItem(selectedId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant result of 0 is PERMISSION_GRANTED; request 3 maps to sound type 4, the
                // alarm type in getSoundTypeName.
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAs(this.permissionTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAs(this.permissionTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAs(this.permissionTrackIndex, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Runs for every request code, so the pending request never outlives one permission
        // result.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, a restart re-expands when the manager's saved status is EXPANDED,
     * or reloads the file with a 24-hour age limit when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio154703_PlaylistManager.getSavedStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pairs with the restore in onCreate; the keys must match exactly, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers; the null checks keep
     * repeated starts from registering twice, and onStop unregisters and nulls each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once with whatever service state is known, before the
        // connection callback arrives.
        this.updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters, and drops cached view references
     * so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio154703_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // -1 means no bar color is available, so only the text color is applied.
        if (barColor != -1) {
            this.toolbarColor = barColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the per-row menu with group ids that onContextItemSelected dispatches on and the row
     * index as item id; invalid indexes get no menu items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices reporting a phone type.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row plays at once.
     */
    @Override
    public final void onItemClick(int i2) {
        if (i2 < 0) {
            return;
        }
        this.playTrack(i2);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; with no service or
     * another playlist playing, the controls are reset to the no_track state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTimeBlink();
            RecyclerView.Adapter paUnorderedList = this.recyclerView.getAdapter();
            if (paUnorderedList != null) {
                paUnorderedList.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's now-playing text replaces the title only when none is cached yet or
            // no_track is showing, so an error message set earlier is kept.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            String seekTime = "0:00";
            int seekPos = this.audioService.getPosition();
            // -1 means the service has no position yet, which shows as 0 and 0:00.
            if (seekPos != -1) {
                this.seekBar.setProgress(seekPos);
                seekTime = TimeFormatter.format(seekPos);
            } else {
                this.seekBar.setProgress(0);
            }
            this.setCurrentTime(seekTime);
            int totalSeconds = this.audioService.getDuration();
            seekTime = totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00";
            this.setTotalTime(seekTime);
            // Starts the once-a-second progressUpdater loop only while playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                // Only user drags seek, and only when this playlist is the service's; otherwise
                // the label follows the thumb without moving playback.
                if (fromUser && Audio154703.this.audioService != null) {
                    if (Audio154703.this.isCurrentPlaylist()) {
                        Audio154703.this.audioService.seekTo(progress);
                    }
                    Audio154703.this.setCurrentTime(Audio154703.formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar2) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar2) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Mode preferences live in a named file, separate from the activity's own getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isCacheDebugEnabled() {
        return false;
    }

    /**
     * Caches the text in statusText even when the view is missing, so the title can be restored
     * later and saved across recreation.
     */
    private void setTrackTitle(String streamTitle) {
        this.statusText = streamTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(streamTitle);
        }
    }

    /**
     * The view is looked up on first use and then reused.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, so a stop broadcast after restart still resets
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Starts the Blinker that toggles the current-time label; startTimeBlink ends it.
     */
    private void blinkCurrentTime() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void startTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Pause shows only when playing and this playlist is the service's; otherwise play shows, so
     * the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 resolves the color from the toolbar theme, keeping the previous activeColor if the theme
     * attribute does not resolve; inactiveColor then derives from activeColor, and mode indicators
     * are tinted inactive until updateModeIndicators runs.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on an unknown stored name, and
     * the playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        Playlist.ShuffleMode savedMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (savedMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Shuffle uses the active color without changing the icon; sequential and any other mode reset
     * the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's and the service's playlists and persists it; the service
     * list is reshuffled only when its order differs from the activity's, so a shared object is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a mode read right after this call sees the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only button taps show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, using the same fallback order as
     * getSavedShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        Playlist.RepeatMode savedMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (savedMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * with the inactive and active tint respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service directly and on the activity's playlist, then persists it, so
     * the next track transition follows it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, plus the playlist's player state
     * and current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            if ((prefs = this.getPreferences(MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    int currentTrack = this.playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum file age in
     * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent playlistLoaderIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.action.LOAD", null, this, Audio154703_PlaylistManager.class);
        String playlistFilename = "Audio154703_playlist.json";
        playlistLoaderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", playlistFilename);
        playlistLoaderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistLoaderIntent);
    }

    private void savePlaylistFile() {
        Intent playlistSaverIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.action.SAVE", null, this, Audio154703_PlaylistManager.class);
        String playlistFilename = "Audio154703_playlist.json";
        playlistSaverIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", playlistFilename);
        // The manager saves the playlist it holds as current, so it must be set before the SAVE
        // request is sent.
        Audio154703_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistSaverIntent);
    }

    /**
     * Sets an empty playlist with the same name, id and saved modes as the manager's current one,
     * then asks it to expand the resource arrays into it and save afterwards; the refresh
     * animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154703.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio154703_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154703/playlist_623573_341420_154703";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio154703_PlaylistManager.setCurrentPlaylist(builder.build());
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154703_track_files);
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154703_track_titles);
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154703_track_descriptions);
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154703_track_types);
        String playlistFilename = "Audio154703_playlist.json";
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", playlistFilename);
        expanderIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expanderIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, then consumes pending auto-play when a service is already bound, using the same rules
     * as onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio154703);
            this.recyclerView.setAdapter(pa);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place: if the service's
     * list differs from the activity's but matches the new one, the new list's index is set to the
     * service's current track, found by item and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers have already assigned newPlaylist to this.playlist, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise the item is searched for, and a miss leaves
                    // -1, which isValidIndex rejects.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's current state so rows show the right play
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The screen owns playback only when both exist and the playlists match; most UI updates are
     * gated on this.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * A null or empty file name counts as missing, as does having no cache service.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the local index, then sends a PLAY intent for that index once the adapter has the item
     * and the service is bound; if the binding was lost the same intent is used to rebind, and the
     * UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter plAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = plAdapter != null ? (AudioItem)plAdapter.getItem(trackIndex) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Maps sound type codes to display names: 1 ringtone, 2 notification, 4 alarm through the
     * return after the switch; any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * System settings writes need explicit permission only from Android 6.0 (M); earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request so asynchronous callbacks can finish it, then either asks for storage
     * permission, showing the rationale dialog first when the platform advises it, or, when
     * already granted, sets the sound at once and clears the record.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE, which requests permission with the stored code;
                        // -2, BUTTON_NEGATIVE, and any other button drop the pending request.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio154703.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio154703.this.permissionRequestCode);
                                return;
                            }
                            case -2: {
                                Audio154703.this.permissionRequestCode = -1;
                                Audio154703.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                        Audio154703.this.permissionRequestCode = -1;
                        Audio154703.this.permissionTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio154703.this.permissionRequestCode = -1;
                        Audio154703.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setTrackAs(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAs(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAs(trackIndex, 4);
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this package
     * with request 50, handled in onActivityResult, and every other outcome drops the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        Audio154703.this.permissionRequestCode = -1;
                        Audio154703.this.permissionTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                        Audio154703.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: 
                }
                Audio154703.this.permissionRequestCode = -1;
                Audio154703.this.permissionTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio154703.this.permissionRequestCode = -1;
                Audio154703.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, which it tells apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Reuses one Toast instance so repeated mode changes update the same toast; empty or null
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, the index is valid, the item is not a
     * live stream and a ringtone has phone service, then starts SetRingtoneService with the item,
     * folder and type; each failure shows its own toast.
     */
    private void setTrackAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneService.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneService);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With real metadata the title becomes item title, a blank line and the stream's song title,
     * and the shoutcast text lists online status, listener counts and bitrate on separate lines;
     * without it only the title is kept. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Called from loader callbacks, so it posts to the main handler to swap the progress dialog
     * for the info dialog with the scroll position reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio154703.this.removeDialog(3);
                    Audio154703.this.fillTrackInfo(item, result);
                    Audio154703.this.trackInfoScrollY = 0;
                    Audio154703.this.showingTrackInfo = true;
                    Audio154703.this.showDialog(2);
                    Audio154703.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI different from lastBadHtml.
     */
    private boolean isNewBadHtml(String badHtml) {
        String tempBad = this.lastBadHtml;
        return badHtml != null && !badHtml.equals(tempBad);
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapsing when the item exists and always clearing the flag also cancels a request still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }
}
