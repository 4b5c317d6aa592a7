/*
 * Lists a set of audio tracks and drives their playback through a bound AudioService, keeping the
 * screen's Playlist, the service's Playlist and the on-screen controls in step. The playlist is
 * either built at once from resource arrays or requested from the companion playlist-manager
 * service, whose LOAD, EXPAND and SAVE replies arrive as local broadcasts and are installed by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the local receivers, and
 * onStop releases them; in between, AudioServiceReceiver turns service broadcasts into seek-bar,
 * title, play/pause and blinking-clock updates. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both playlists. The track context menu leads to ringtone setting
 * behind a write-settings and storage-permission flow, sharing, a track-info dialog filled by
 * background lookups, and cache operations.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.RepeatMode;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio154701 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityState parentChecker = new AndromoActivity.ActivityState();
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme's accent colour, which the
     * share fallback text later turns into a label.
     */
    int defaultThemeColor = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Ringtone type (1, 2 or 3, as the context-menu group) of a ringtone request waiting on a
     * permission dialog, the system permission prompt or the write-settings screen; -1 means
     * nothing is pending. Every path that finishes or abandons the request puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode for the pending ringtone request; -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Colour for active controls and enabled mode indicators; replaced by applyToolbarColors once
     * the theme or toolbar swatch is known.
     */
    private int highlightColor = -536870913;
    /**
     * Colour for inactive mode indicators; applyToolbarColors derives it from highlightColor, or
     * makes it equal when no toolbar theme is set.
     */
    private int dimColor = -536870913;
    /**
     * Set by serviceConnection; onStop unbinds only while this is true.
     */
    private boolean serviceBound = false;
    /**
     * Service instance reached through the binder. onServiceDisconnected leaves this reference in
     * place, so many null checks below guard it rather than serviceBound; onDestroy finally clears
     * it.
     */
    private AudioService audioService;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receivers below are created and registered in onStart and unregistered and nulled in onStop,
     * so a non-null value means currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set before bindService and cleared only when onStop unbinds, so onStart does not issue a
     * second bind while one is still outstanding.
     */
    private boolean bindRequested = false;
    /**
     * Reconciliation task; onStop cancels it so it does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Body of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description; captured in onSaveInstanceState and reapplied
     * after the dialog lays out, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the data shown by the track-info dialog. They are set by the
     * lookup callbacks, saved with the instance state and read back in onCreate, so the dialog can
     * be re-shown after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics (status, listeners, bitrate); empty for files, which hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved with the
     * instance state, and a restored non-null value makes onCreate request the playlist with a
     * zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned nothing; isNewHtml compares
     * against it to skip a repeat fetch. It is volatile because it is written from a lookup
     * callback.
     */
    volatile String lastHtml;
    /**
     * Set on a fresh launch that did not come from a notification. It requests one auto-play of
     * the first track, consumed by whichever of onServiceConnected or refreshAdapter first has
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index passed in the launch intent as AutoPlayTrack; when 0 or more it takes precedence
     * over autoPlayPending and is consumed the same single time.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Flags controlling which entries the context and options menus offer.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Playlist this screen displays. It may be replaced by the service's instance in
     * onServiceConnected or by a newly loaded one in PlaylistManagerReceiver, so code should not
     * keep its own long-lived copy.
     */
    private Playlist playlist;
    /**
     * Phase of the clock blink: true means the next tick shows the time view, false means it hides
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; lookup callbacks post their UI work through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration-change restart.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheRecord;
    /**
     * The refresh action item, present only while the options menu is built and needRefreshAction
     * is true.
     */
    private MenuItem refreshItem;
    /**
     * True means progress was requested while refreshItem did not exist yet; onCreateOptionsMenu
     * starts it once the item appears.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist that the manager must expand; onRestart and
     * onStop only touch the manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * View references below are looked up lazily and cached. onStop clears seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bridges the bound AudioService to this screen: adopts or hands over the playlist, then
     * performs any pending one-time auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, read with get(); the result may be
            // null, which the checks below allow for.
            Audio154701.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio154701.this.serviceBound = true;
            // Refresh controls before any playlist hand-off so the seek bar and buttons reflect
            // the service's current state straight away.
            Audio154701.this.updateControls();
            // A service already paused on this playlist gets the blinking clock, the same cue the
            // Paused broadcast produces.
            if (Audio154701.this.audioService != null && Audio154701.this.isPlayingThisPlaylist()
                    && Audio154701.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio154701.this.startBlink();
            }
            if (Audio154701.this.playlist != null && Audio154701.this.audioService != null) {
                Playlist servicePlaylist = Audio154701.this.audioService.getPlaylist();
                // The service already holds tracks. If they are the same list, the activity adopts
                // the service's instance so both sides share one current index and order.
                // Otherwise the activity's list is left as it is and is not pushed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio154701.this.playlist.matches(servicePlaylist)) {
                        Audio154701.this.playlist = servicePlaylist;
                        // Each time this class hands over or adopts a playlist it zeroes the start
                        // position and clears auto-start on the service.
                        Audio154701.this.audioService.startPosition = 0;
                        Audio154701.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio154701.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, or an empty one, so it receives this screen's.
                    Audio154701.this.audioService.setPlaylist(Audio154701.this.playlist);
                    Audio154701.this.audioService.startPosition = 0;
                    Audio154701.this.audioService.setAutoStart(false);
                }
                // Auto-play may only start when the service is stopped, or when it is paused on a
                // different playlist. A service paused on this same playlist is left alone, so the
                // user's paused track can be resumed.
                boolean mayAutoPlay = Audio154701.this.audioService.isStopped() || (Audio154701.this.audioService.isPaused()
                        && !Audio154701.this.playlist.matches(Audio154701.this.audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the generic auto-play. Both
                // flags are cleared even when mayAutoPlay is false, so auto-play is tried at most
                // once. Example: AutoPlayTrack 3 with a stopped service plays index 3, then
                // autoPlayTrack becomes -1.
                if (Audio154701.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Audio154701.this.playTrackAt(Audio154701.this.autoPlayTrack);
                    }
                    Audio154701.this.autoPlayTrack = -1;
                    Audio154701.this.autoPlayPending = false;
                } else if (Audio154701.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Audio154701.this.playTrackAt(0);
                    }
                    Audio154701.this.autoPlayPending = false;
                }
            }
            // Mode icons are redrawn from the stored preferences, not from the service.
            Audio154701.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is dropped; audioService keeps pointing at the old instance.
            Audio154701.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared cache file and merges this
     * screen's own cache file into the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio154701.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio154701.this.cacheBound = true;
            // Switching happens before the merge, so the merge works against the file just
            // selected.
            Audio154701.this.cacheService.switchFile("audio_cache.dat");
            Audio154701.this.cacheService.mergeCache("Audio154701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio154701.this.cacheBound = false;
            // The pending cache record belongs to the lost connection and is discarded with it.
            Audio154701.this.pendingCacheRecord = null;
        }
    };

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as title, then a parenthesised list of the non-empty artist, album and
     * year joined by ", ", then the URI for remote items. Example: title "Song", artist "Ana", no
     * album, year "1999", local file gives "Song (Ana, 1999)". With no title the URI alone is
     * used, and with neither the result is empty. The result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            result = audioItem.title;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                result = result + " (";
                if (hasArtist) {
                    result = result + audioItem.artist;
                    if (hasAlbum) {
                        result = result + ", " + audioItem.album;
                    }
                    if (hasYear) {
                        result = result + ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    result = result + audioItem.album;
                    if (hasYear) {
                        result = result + ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    result = result + audioItem.year;
                }
                result = result + ")";
            }
            // Remote items also carry their address, separated from the title part by one space.
            if (audioItem.isRemote()) {
                if (result.length() > 0) {
                    result = result + " ";
                }
                result = result + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            result = audioItem.uri;
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist. A max age of 0 is passed on
     * to the manager unchanged.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.action.LOAD", null, this, Audio154701_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154701_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track-info dialog for a live stream, using the stream metadata in dr when there is
     * any. It may run on a lookup callback's thread, so the UI work is posted to the handler. The
     * task and pending item are cleared first, so a cancel of the progress dialog after this point
     * has nothing left to cancel.
     */
    private void showTrackInfo(AudioItem item, DownloadResult dr) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final DownloadResult downloadResult = dr;
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one the next time info is requested.
                    Audio154701.this.removeDialog(3);
                    String shoutcastText = "";
                    String metadataTitle;
                    // No metadata, or the shared empty result, means only the playlist title is
                    // shown and the statistics section stays hidden.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        Audio154701.this.trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: playlist title "Radio" and stream song title "Tune" give
                        // "Radio", a blank line, then "Tune". An empty song title leaves just
                        // "Radio".
                        if (downloadResult.getSongTitle().length() > 0) {
                            metadataTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            metadataTitle = audioItem.title;
                        }
                        Audio154701.this.trackInfoTitle = metadataTitle;
                        // Five lines joined by the platform line separator: online or offline
                        // (status 0 reads as offline), current and unique listeners, peak
                        // listeners, maximum listeners, then bitrate.
                        shoutcastText = Audio154701.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio154701.this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + lineSeparator + Audio154701.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + lineSeparator + Audio154701.this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + lineSeparator + Audio154701.this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    }
                    Audio154701.this.trackInfoShoutcast = shoutcastText;
                    // Streams have no tag data, so the artist, album and year sections are blanked
                    // and hidden by onPrepareDialog.
                    Audio154701.this.trackInfoArtist = "";
                    Audio154701.this.trackInfoAlbum = "";
                    Audio154701.this.trackInfoYear = "";
                    Audio154701.this.trackInfoDescription = audioItem.description;
                    // A freshly fetched description starts scrolled to the top.
                    Audio154701.this.trackInfoScrollY = 0;
                    Audio154701.this.showingTrackInfo = true;
                    Audio154701.this.showDialog(2);
                    Audio154701.this.isNewHtml(audioItem.uri);
                }
            };
            this.handler.post(showRunnable);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the highlight colour.
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it dim. A layout without the
     * indicator makes this a no-op.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. Menu calls pass
     * a null message, so they change the mode silently.
     */
    private void setPlaylistOrder(ShuffleMode newMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            // If the service's list already has the same order as the screen's, which includes the
            // case where both fields hold the instance adopted in onServiceConnected, it is not
            // shuffled again. Both sides then keep one order instead of two independent shuffles.
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (this.playlist != null && serviceList.hasSameOrder(this.playlist)) {
                    shouldShuffle = false;
                }
                if (shouldShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleModePref immediately returns the new
                // mode, for instance in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses icon and tint per repeat mode: ONE_TRACK shows the repeat-one icon highlighted,
     * ALL_TRACKS the normal repeat icon highlighted, and OFF or anything else the normal icon
     * dimmed.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the screen's playlist, redraws the indicator,
     * stores it under REPEAT_MODE and optionally toasts. Unlike shuffle there is no reordering, so
     * one value serves both sides.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Play and pause buttons are mutually exclusive. Pause is shown only when the caller says
     * playback is running and the service is on this playlist, so a service playing some other
     * list still shows Play here.
     */
    private void updatePlayPauseButtons(boolean hideStartButton) {
        boolean showPause;
        if (hideStartButton && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        ImageButton playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            this.playButton = playButton;
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            ImageButton imageButton = (ImageButton) findViewById(R.id.pause);
            pauseButton = imageButton;
            this.pauseButton = imageButton;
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
     * True when the URI is non-null and differs from the last stream whose metadata came back
     * empty. Example: after a stream "u" returned nothing, lastHtml is "u", so isNewHtml("u") is
     * false and onPrepareDialog shows the basic info without another fetch.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(this.lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * statusText is recorded even when the view is missing, because onSaveInstanceState saves it
     * and updateControls and the receivers compare it with the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        TextView trackTitle = this.trackTitleView;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
            this.trackTitleView = trackTitle;
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Cached lookup of the total-time label; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String timeLabel) {
        TextView totalTime = this.totalTimeView;
        if (totalTime == null) {
            totalTime = (TextView) findViewById(R.id.time_total);
            this.totalTimeView = totalTime;
        }
        if (totalTime != null) {
            totalTime.setText(timeLabel);
        }
    }

    /**
     * Cached lookup of the elapsed-time label, which the blinker also toggles.
     */
    private void setCurrentTimeText(String timeLabel) {
        TextView currentTime = this.currentTimeView;
        if (currentTime == null) {
            currentTime = (TextView) findViewById(R.id.time_current);
            this.currentTimeView = currentTime;
        }
        if (currentTime != null) {
            currentTime.setText(timeLabel);
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and then only swapping its
     * playlist. It restores the saved scroll row and then consumes any pending auto-play by the
     * same rules as onServiceConnected. Does nothing without a RecyclerView.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio154701));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the shared audio
            // preferences; savePlaybackState writes listIndex there.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // A track requested by the launch intent is played only if the service is stopped
                // or paused on another list; either way the request is then dropped.
                if (this.autoPlayTrack >= 0) {
                    boolean topsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !topsPlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean topsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !topsPlaylist)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a full playlist and save
     * it to the JSON file. The empty playlist carrying name, modes and id is handed over through
     * the manager's static current playlist before the service is started. PlaylistManagerReceiver
     * handles the PLAYLIST_EXPANDED reply, and refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154701_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154701/playlist_623573_341420_154701";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        // The class name is the playlist id, the same id onCreate uses for the non-expandable
        // case, so both paths identify this screen's list the same way.
        builder.id = getClass().getName();
        Audio154701_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154701_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154701_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154701_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154701_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154701_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored name converted back with valueOf; an unknown stored name throws
     * IllegalArgumentException. The fallback through playlist, service and SEQUENTIAL is reached
     * only if no preferences object is returned.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme as getShuffleModePref for REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, and the playlist's player state and current index, to
     * this activity's private preferences. A list with no fully visible row (-1, for instance when
     * one row is taller than the screen) is saved as row 0.
     */
    private void savePlaybackState() {
        int listIndex;
        if (this.layoutManager == null) {
            return;
        }
        int firstVisibleListIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleListIndex != -1) {
            listIndex = firstVisibleListIndex;
        } else {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whether or not audio is currently
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (this.audioService == null) {
            return false;
        }
        if (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
     * display labels; any other value throws. Callers therefore translate the alarm menu code 3
     * into 4 before calling.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Expands the refresh action view when it exists. Otherwise it records a request that
     * onCreateOptionsMenu honours once the item is created, so progress asked for before the menu
     * was built is not lost.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshProgressActive = false;
            return;
        }
        this.refreshProgressActive = true;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up on every call because onStop nulls it. Without a service on this
     * playlist the controls are reset to 0:00 and no_track. Otherwise they show position and
     * duration, and a one-second progress tick is scheduled while playing.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so rows drop any playing or paused marking.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown,
                    // so an error text or stream title already on screen is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // Position and duration of -1 mean unknown and are shown as 0:00.
                    int msecs = this.audioService.getPosition();
                    String timeLabel;
                    if (msecs != -1) {
                        this.seekBar.setProgress(msecs);
                        timeLabel = TimeFormatter.format(msecs);
                    } else {
                        this.seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTimeText(timeLabel);
                    int totalMsecs = this.audioService.getDuration();
                    if (totalMsecs != -1) {
                        timeLabel = TimeFormatter.format(totalMsecs);
                    } else {
                        timeLabel = "0:00";
                    }
                    setTotalTimeText(timeLabel);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reattached on every call. User drags seek the service only while
                // it plays this playlist, but the elapsed label follows the thumb regardless.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio154701.this.audioService != null) {
                            if (Audio154701.this.isPlayingThisPlaylist()) {
                                Audio154701.this.audioService.seekTo(progress);
                            }
                            Audio154701.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause is shown only if the service reports it is playing.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed label once a second. It reschedules itself only while the
     * service plays, and it stops once the service or seek bar is gone, which happens after onStop
     * nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio154701.this.audioService != null && Audio154701.this.seekBar != null) {
                int msecs = Audio154701.this.audioService.getPosition();
                if (msecs != -1) {
                    Audio154701.this.seekBar.setProgress(msecs);
                    Audio154701.this.setCurrentTimeText(TimeFormatter.format(msecs));
                } else {
                    Audio154701.this.seekBar.setProgress(msecs);
                    Audio154701.this.setCurrentTimeText("0:00");
                }
                if (Audio154701.this.audioService.isPlaying()) {
                    Audio154701.this.seekBar.postDelayed(Audio154701.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Blink tick for a paused track: alternates the elapsed-time view between VISIBLE (0) and
     * INVISIBLE (4). INVISIBLE keeps its space in the layout, so the controls row does not shift
     * while blinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio154701.this.currentTimeView != null) {
                TextView timeView;
                int i;
                if (Audio154701.this.blinkVisible) {
                    timeView = Audio154701.this.currentTimeView;
                    i = 0;
                } else {
                    timeView = Audio154701.this.currentTimeView;
                    i = 4;
                }
                timeView.setVisibility(i);
                Audio154701.this.blinkVisible = !Audio154701.this.blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the time view visible, so a stop during the hidden phase does not
     * leave the clock hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Zeroes the seek bar and elapsed label, looking up the bar again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators come from the stored preferences, the same source the options menu uses for
     * its check marks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    // Whether the cache service has the given file on disk.
    private boolean isCachedFilePresent(String fileName) {
        // A null or empty name counts as absent without touching the disk, as does having no cache
        // service; otherwise the cache service turns the name into a path, which is checked on
        // disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still holds exactly the screen's old playlist, no index
                // transfer is needed and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service on an unrelated list is left untouched and the new playlist is not
                    // handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track in the new list. The service's index is
                    // trusted only if it still points at the item the service is playing;
                    // otherwise that item is searched for in the new list, first as an item, then
                    // by URI. Example: index 4 now holds another track and the playing one sits at
                    // 6 in the new list, so 6 is used.
                    int trackToTry = servicePlaylist.getCurrentIndex();
                    if (trackToTry == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackToTry), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackToTry = newPlaylist.indexOf(audioItem);
                            if (trackToTry == -1) {
                                trackToTry = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackToTry = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackToTry)) {
                        newPlaylist.setCurrentIndex(trackToTry);
                    }
                }
                // Carries the service's Playing, Paused or Stopped state onto the new list, so its
                // rows show the right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily and its text replaced
     * on each call.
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
     * Plays the given index of this screen's playlist through the service. The current index is
     * set even when the play request is not sent. The request needs an adapter item at that
     * position and a service reference.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            // The play action is sent as a started-service command with the track index, so
            // playback is driven by the intent rather than a direct method call.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up afresh.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Not bound, for instance after a disconnect, so it binds with BIND_AUTO_CREATE
                // (1). onServiceConnected then refreshes the controls, which is why this path
                // returns without calling updateControls.
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    /**
     * Works out the highlight and dim colours and tints the transport controls, labels and mode
     * indicators with them. A themeColor of -1 means use the toolbar theme's foreground colour;
     * any other value is taken as the highlight. Dim is the toolbar theme's inactive colour for
     * that highlight, or the highlight itself when there is no toolbar theme.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.highlightColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.highlightColor = themeColor;
        }
        this.dimColor = this.highlightColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.highlightColor);
        }
        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonIcon2 = (ImageView) findViewById(R.id.pause);
        if (buttonIcon2 != null) {
            buttonIcon2.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.highlightColor);
        }
        ImageView buttonIcon3 = (ImageView) findViewById(R.id.prev);
        if (buttonIcon3 != null) {
            buttonIcon3.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonIcon4 = (ImageView) findViewById(R.id.next);
        if (buttonIcon4 != null) {
            buttonIcon4.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator highlight
        // them when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.highlightColor);
        }
    }

    /**
     * Second stage of setting a ringtone: makes sure storage write permission is held, then calls
     * setRingtoneFromTrack. ringtoneType is the menu code (1 ringtone, 2 notification, 3 alarm)
     * and doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound to set. The pending fields carry the request through each dialog.
     */
    private void requestSaveWithPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when held; anything else needs a
        // request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Dialog buttons report BUTTON_POSITIVE as -1 and BUTTON_NEGATIVE as -2.
                        // Positive asks the system for the permission; negative or anything else
                        // abandons the request.
                        switch (which) {
                            case -2:
                                Audio154701.this.permissionRequestCode = -1;
                                Audio154701.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The pending fields are left set here, because
                                // onRequestPermissionsResult reads pendingTrackIndex before
                                // clearing them.
                                ActivityCompat.requestPermissions(Audio154701.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio154701.this.permissionRequestCode);
                                return;
                            default:
                                Audio154701.this.permissionRequestCode = -1;
                                Audio154701.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio154701.this.permissionRequestCode = -1;
                        Audio154701.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, so the system prompt is shown directly with the menu code as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Permission already held: the menu code is translated into the RingtoneManager type (3
        // becomes TYPE_ALARM, 4) and the request completes now.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, 4);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts SetRingtoneService to install the track at trackIndex as the given RingtoneManager
     * type. External storage must be mounted, the item must exist and must not be a live stream. A
     * phone ringtone additionally needs telephony. Each refusal ends in its own long toast.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to install, so they are refused with a
                    // type-specific message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached only when storage is not mounted, because every branch above returns.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * First stage of setting a ringtone on devices that need the write-settings grant: explains
     * the request and, on OK, opens the system screen for this package. onActivityResult (request
     * code 50) then resumes with requestSaveWithPermission, using the stored pending fields.
     */
    private void requestWriteSettingsWithPermission(final int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio154701.this.permissionRequestCode = -1;
                        Audio154701.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                        Audio154701.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio154701.this.permissionRequestCode = -1;
                        Audio154701.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio154701.this.permissionRequestCode = -1;
                Audio154701.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Reports a phone radio. A missing TelephonyManager is treated as having one, while
     * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, reports false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items are encoded with the group id as the action and the item id as the track index,
     * which onContextItemSelected decodes. No menu is added for an out-of-range index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the item exists; the sound options are
                // still listed under a generic header otherwise.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone-ringtone option appears only on devices with telephony, matching the check
            // in setRingtoneFromTrack.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as a track index and the group id as the action. -1 ids, and groups not
     * handled here, go to the superclass. Handled groups return true even when nothing could be
     * done, so the event does not travel further.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is recorded and the progress dialog shown; onPrepareDialog for that
        // dialog then starts the actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Writing system sounds may first need the write-settings grant; storage
                    // permission is checked in the next step either way.
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(1, itemIndex);
                    } else {
                        requestSaveWithPermission(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(2, itemIndex);
                    } else {
                        requestSaveWithPermission(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(3, itemIndex);
                    } else {
                        requestSaveWithPermission(3, itemIndex);
                    }
                }
                return true;
            // Shares the item's listening_to text as plain text through the system chooser; with
            // no playlist or item only an error toast appears.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.defaultThemeColor)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                switch (groupId) {
                    // Download and then play: a PendingIntent for AudioService is created,
                    // carrying the track, player type 0, the playlist id, the manager's action
                    // prefix, the title and a PendingIntent that reloads the playlist file. It is
                    // handed to the cache download as the completion callback. Only downloadable,
                    // non-stream items qualify.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes from IdGenerator keep the two
                                // PendingIntents from being merged with other ones that have equal
                                // intents.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154701_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio154701_PlaylistManager.createLoadIntent(this, "Audio154701_playlist.json");
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent serviceRequest = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (serviceRequest == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // The bound cache service is called directly; otherwise the same
                                // download request is sent as a started-service intent with
                                // autoplay on.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, serviceRequest);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", serviceRequest);
                                    startService(cacheServiceIntent);
                                }
                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        return true;
                    // Download only, with no playback afterwards; same eligibility and
                    // bound-or-intent choice as the previous case.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri);
                                    return true;
                                }
                                Intent cacheServiceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                        return true;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrackAt(itemIndex);
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's list, which must be this screen's list, so another screen's
                    // playback is not touched.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    // Rewind to the start. The current track is sought to 0 and its stored cache
                    // progress reset. Any other track only has its stored progress reset, and only
                    // when the cache service is bound. The list redraws if anything changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean positionReset = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
                                }
                                positionReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Deletes the cached file, directly through the bound cache service or
                    // otherwise through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent cacheServiceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }

    /**
     * Turns AudioService local broadcasts into control updates. Broadcasts are ignored unless the
     * service's playlist matches this screen's, so playback started elsewhere does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio154701.this.isPlayingThisPlaylist()) {
                if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                    intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to be a PlaybackState name; a null or
                    // unknown value throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio154701.this.audioService != null) {
                                Audio154701.this.setTrackTitle(Audio154701.this.audioService.getNowPlayingText());
                            }
                            Audio154701.this.updatePlayPauseButtons(true);
                            Audio154701.this.stopBlink();
                            if (Audio154701.this.seekBar != null) {
                                Audio154701.this.seekBar.setProgress(0);
                            }
                            Audio154701.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio154701.this.resetSeekBar();
                            Audio154701.this.updatePlayPauseButtons(false);
                            Audio154701.this.stopBlink();
                            // When stopping, a real track title is cleared to blank, while the
                            // no_track placeholder stays.
                            if (Audio154701.this.statusText != null && !Audio154701.this.statusText.equals(Audio154701.this.getString(R.string.no_track))) {
                                Audio154701.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-runs updateControls, which also schedules the one-second
                            // progress tick.
                            Audio154701.this.updateControls();
                            Audio154701.this.updatePlayPauseButtons(true);
                            Audio154701.this.stopBlink();
                            break;
                        case Paused:
                            Audio154701.this.updatePlayPauseButtons(false);
                            Audio154701.this.startBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so row markers follow playback.
                    RecyclerView.Adapter adapter = Audio154701.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio154701.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                        Audio154701.this.seekBar.setProgress(pos);
                        Audio154701.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                    // Empty text means no track. Text that arrives while stopped and after a real
                    // title was shown is blanked, matching the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio154701.this.getString(R.string.no_track);
                    } else if (Audio154701.this.audioService != null && Audio154701.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio154701.this.statusText != null && !Audio154701.this.statusText.equals(Audio154701.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio154701.this.setTrackTitle(nowPlayingText);
                } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio154701.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts; neither action changes this
     * screen.
     */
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
     * Installs playlists delivered by the playlist manager and reacts to its status broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errorStatus;
            PlaylistStatus status;
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows this screen if it
                // has no playlist or one matching the current list.
                boolean playingThisPlaylist = Audio154701.this.audioService != null && (Audio154701.this.audioService.getPlaylist() == null || Audio154701.this.audioService.getPlaylist().matches(Audio154701.this.playlist));
                RepeatMode repeatMode = Audio154701.this.getRepeatModePref();
                ShuffleMode shuffleMode = Audio154701.this.getShuffleModePref();
                Playlist newPlaylist = Audio154701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // contained, so the user's latest choice wins.
                    Audio154701.this.playlist = newPlaylist;
                    Audio154701.this.playlist.repeatMode = repeatMode;
                    Audio154701.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist copies the current track and state while
                    // the service still holds the old list. refreshAdapter then shows the list and
                    // may auto-play, and only afterwards is the new list reassigned to a following
                    // service.
                    Audio154701.this.syncServicePlaylist(Audio154701.this.playlist);
                    Audio154701.this.refreshAdapter();
                    Audio154701.this.updateModeIndicators();
                    // The loaded list is saved again through the manager right after loading.
                    Audio154701.this.savePlaylist();
                    if (playingThisPlaylist) {
                        Audio154701.this.audioService.setPlaylist(Audio154701.this.playlist);
                        Audio154701.this.audioService.startPosition = 0;
                    }
                    Audio154701.this.updateControls();
                    if (Audio154701.this.audioService != null && Audio154701.this.isPlayingThisPlaylist() && Audio154701.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio154701.this.startBlink();
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or the save is too old, so the list is rebuilt from the resource
                // arrays.
                Audio154701.this.expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = Audio154701.this.audioService != null && (Audio154701.this.audioService.getPlaylist() == null || Audio154701.this.audioService.getPlaylist().matches(Audio154701.this.playlist));
                RepeatMode repeatMode = Audio154701.this.getRepeatModePref();
                ShuffleMode shuffleMode = Audio154701.this.getShuffleModePref();
                Playlist newPlaylist = Audio154701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio154701.this.playlist = newPlaylist;
                    Audio154701.this.playlist.repeatMode = repeatMode;
                    Audio154701.this.playlist.shuffleMode = shuffleMode;
                    Audio154701.this.syncServicePlaylist(Audio154701.this.playlist);
                    Audio154701.this.refreshAdapter();
                    Audio154701.this.updateModeIndicators();
                    if (playingThisPlaylist) {
                        Audio154701.this.audioService.setPlaylist(Audio154701.this.playlist);
                        Audio154701.this.audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not a playlist arrived, so a failed expansion does not
                // leave the refresh spinner running.
                Audio154701.this.stopRefreshProgress();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.ERROR".equals(action)) {
                    errorStatus = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                    if (errorStatus != null) {
                        // valueOf requires the STATUS extra to name a PlaylistStatus. Only an
                        // expansion error needs visible handling, to stop the refresh spinner;
                        // load and save errors are dropped.
                        status = PlaylistStatus.valueOf(errorStatus);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                Audio154701.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens that may act as this screen's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154701_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved dialog and title state, decides whether auto-play
     * applies, and obtains the playlist. The playlist is built at once from resource arrays,
     * requested from the playlist manager, or awaited when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredShowingTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154701_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep its own root id instead of taking a new
            // one.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so layout can skip resizing the RecyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultThemeColor == -1) {
            this.defaultThemeColor = ThemeColors.getAccentColor(this);
        }
        boolean needGetLastTrackInfo = false;
        // Restores everything onSaveInstanceState wrote; the refresh flags decide whether the menu
        // shows and animates the refresh item.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                // A lookup interrupted by recreation is noted so the playlist below is requested
                // with a zero max age.
                needGetLastTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        boolean launchedFromNotification = false;
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch; a restore, or a launch from the playback notification,
        // must not restart or change what is playing.
        boolean autoPlay = savedInstanceState == null && !launchedFromNotification;
        this.autoPlayPending = autoPlay;
        // When the manager is idle this screen starts the work itself; otherwise a load or
        // expansion is already running and its broadcast will deliver the playlist.
        if (!Audio154701_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio154701_track_types, R.array.Audio154701_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A saved list older than that is
                // reported as not loaded and leads to an expansion.
                long maxAgeMillis = 86400000L;
                if (restoredShowingTrackInfo || needGetLastTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154701/playlist_623573_341420_154701";
                // Non-expandable tracks are read straight from the four resource arrays, so the
                // list is shown without waiting for a broadcast.
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this, R.array.Audio154701_track_files, R.array.Audio154701_track_titles, R.array.Audio154701_track_descriptions, R.array.Audio154701_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getShuffleModePref();
                builder2.repeatMode = getRepeatModePref();
                builder2.id = getClass().getName();
                this.playlist = builder2.build();
                refreshAdapter();
            }
        } else {
            // A restore already carried the flags; a fresh launch while the manager is busy works
            // them out from the resource arrays.
            if (savedInstanceState == null) {
                boolean isAutoExpandable = Playlist.isExpandable(this, R.array.Audio154701_track_types, R.array.Audio154701_track_files);
                this.playlistExpandable = isAutoExpandable;
                this.needRefreshAction = isAutoExpandable;
            }
            if (Audio154701_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 3 is a cancellable progress dialog shown while track info
     * is fetched, and id 2 is the track-info alert whose content onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id != 3) {
                return super.onCreateDialog(id);
            }
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next request gets a new
            // one. If the task has already finished it has cleared trackInfoTask, and this
            // listener does nothing.
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio154701.this.trackInfoTask != null) {
                        Audio154701.this.trackInfoTask.cancel(true);
                        Audio154701.this.trackInfoTask = null;
                        Audio154701.this.pendingTrackItem = null;
                        Audio154701.this.removeDialog(3);
                    }
                }
            });
            return gettingTrackInfoDialog;
        }
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Audio154701.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio154701.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu. It shows or removes the share action, and keeps the refresh item
     * only for expandable playlists. A refresh spinner requested before the menu existed is
     * started as soon as the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar instead of the
                // overflow.
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (!this.refreshProgressActive) {
                return super.onCreateOptionsMenu(menuInflater, menu, false);
            }
            // refreshItem is set now, so startRefreshProgress expands it and clears the deferred
            // flag.
            startRefreshProgress();
            return super.onCreateOptionsMenu(menuInflater, menu, false);
        }
        this.refreshItem = null;
        menu.removeItem(R.id.refresh);
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * changed true means the item is consumed here. False passes it on to the superclass, which
     * includes the shuffle items even after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing, so refreshAdapter can restore it
                // after the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item is passed on unhandled.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                changed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                changed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                changed = false;
                break;
            case R.id.share:
                String nowPlayingText = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item2.uri;
                    }
                }
                // With nothing to describe, the text falls back to listening_to filled with the
                // label ThemeColors gives for the default theme colour.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.defaultThemeColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(ShuffleMode.SEQUENTIAL, null);
                changed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(ShuffleMode.SHUFFLE, null);
                changed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                changed = false;
                break;
        }
        if (changed) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu opens, so the marks follow indicator taps as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(getShuffleModePref() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (getRepeatModePref()) {
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each of artist, album, year, statistics and
     * description is hidden with its heading and divider when empty. Dialog 3 starts the lookup
     * for pendingTrackItem by the item's kind: live stream, bundled asset, or any other URI
     * through the cache lookup.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out;
                            // before that the ScrollView has no content height to scroll to.
                            Runnable scrollRunnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio154701.this.trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollRunnable);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata unless this URI is already known to return
                // none, in which case the basic info is shown immediately.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                // An empty answer is remembered by URI, so asking again for the
                                // same stream skips the fetch.
                                if (result == null || result == DownloadResult.empty()) {
                                    Audio154701.this.lastHtml = item.uri;
                                }
                                Audio154701.this.showTrackInfo(item, result);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // File lookups report tag data through this callback. Its UI work is posted to the
                // handler, and a missing tag title falls back to the playlist title.
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio154701.this.trackInfoTask = null;
                        Audio154701.this.pendingTrackItem = null;
                        Audio154701.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio154701.this.removeDialog(3);
                                Audio154701.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                Audio154701.this.trackInfoArtist = info.artist;
                                Audio154701.this.trackInfoAlbum = info.album;
                                Audio154701.this.trackInfoYear = info.year;
                                // Files have no stream statistics, so that section stays hidden.
                                Audio154701.this.trackInfoShoutcast = "";
                                Audio154701.this.trackInfoDescription = item.description;
                                Audio154701.this.trackInfoScrollY = 0;
                                Audio154701.this.showingTrackInfo = true;
                                Audio154701.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set. Example: folder
                        // "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder
                        // opens "a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio154701.this.showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                CacheInfoTask cacheInfoTask = new CacheInfoTask(listener);
                this.trackInfoTask = cacheInfoTask;
                cacheInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a cancel, so the progress dialog is removed
            // without showing info.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio154701.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * On returning to the screen an expandable playlist is refreshed by the manager's last status:
     * an EXPANDED list is expanded again, and a SAVED one is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154701_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the restart comes from a configuration change; onPause clears it again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate restores under the same keys. The description
     * scroll is read from the live view, because trackInfoScrollY is otherwise only written when
     * info is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshAdapter can return to it later.
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Binds AudioService, registers the three local receivers and refreshes the controls. Binding
     * uses the START action with player type 0 and BIND_AUTO_CREATE (1), so the service is created
     * if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
        }
        // Receivers are registered with the LocalBroadcastManager, so they only hear broadcasts
        // sent inside this app.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds the service, unregisters the receivers and drops
     * cached views so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio154701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            // Clearing bindRequested along with serviceBound lets the next onStart bind again.
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would otherwise post results to a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes are the ringtone menu codes used in requestSaveWithPermission. A first result
     * of 0 (PERMISSION_GRANTED) sets the sound, translating code 3 into TYPE_ALARM (4). The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The playlist travels to the manager through its static current playlist, which must be set
     * before the SAVE command is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154701.PlaylistManager.action.SAVE", null, this, Audio154701_PlaylistManager.class);
        saveIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154701_playlist.json");
        Audio154701_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Handles the transport buttons and mode indicators. Previous and next go through the service
     * when it plays this playlist; otherwise only the screen's playlist cursor moves and the list
     * redraws.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, then plays its current index,
                    // or 0 with no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a confirming
                // toast.
                if (getShuffleModePref() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, toasting each new mode.
                switch (getRepeatModePref()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. With the grant, the request continues to the
        // storage-permission step using the stored codes; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSaveWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 means no swatch colour and leaves the controls' background as it is. The
     * foreground is passed on, where -1 again means use the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and with the
     * service's playback state, for every item in the activity's playlist. The activity field must
     * be set before execute. The loops stop early once cancelled, and onPostExecute redraws the
     * list only when something was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio154701 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Playback states are matched only when the service plays this playlist;
                    // otherwise the comparison item is AudioItem.empty().
                    boolean tracksEqual = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = tracksEqual ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int endIndex = this.activity.playlist.size();
                    for (int i = 0; i < endIndex && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsCurrentTrack = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Marked downloaded but the cache is disabled or the file is
                                    // gone, so the downloaded flag is cleared.
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when auto-download is
                                // enabled and the item is still a downloadable non-stream.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!tracksEqual || !thisIsCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped service skips it without changing the mark.
                            if (tracksEqual && thisIsCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the file-versus-record checks run, without touching
                    // playback marks.
                    int endIndex = this.activity.playlist.size();
                    for (int index = 0; index < endIndex && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run does not redraw, even if it changed records before stopping.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
