/*
 * Runs a playlist screen: it lists tracks in a RecyclerView, controls playback through a bound
 * AudioService, and lets a track be shared or set as ringtone, notification or alarm sound.
 * onCreate builds the playlist straight from resource arrays. When those arrays are expandable, it
 * asks Audio154691_PlaylistManager to load or expand it instead, and PlaylistManagerReceiver
 * adopts the result from a local broadcast. onStart binds the service and registers the receivers,
 * and onStop undoes both. audioConnection reconciles this screen's list with the service's list
 * and runs any pending auto-play. Playback changes reach the UI through AudioServiceReceiver
 * broadcasts and a one-second progress poll, and track details come from a background task shown
 * behind progress dialog 3 and then in dialog 2.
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

/**
 * The activity is its own PlaylistAdapter listener. The adapter created in refreshPlaylistView
 * passes row taps to onItemClick and long presses to onCreateContextMenu, both of which take a
 * playlist index.
 */
public class Audio154691 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of the screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityState navigationHelper = new AndromoActivity.ActivityState();

    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy. Almost every
     * playback path checks it for null, because clicks, menu items and broadcasts can arrive
     * before binding completes.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It comes from one of three places: built from resources in
     * onCreate, replaced by the service's own instance when the two match on connect, or replaced
     * by the manager's result on a LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private final Handler handler = new Handler();
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, with -1 meaning none, and
     * autoPlayPending asks for track 0 instead. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service consumes them and resets both,
     * so auto-play happens at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * serviceBinding keeps onStart from issuing a second bind while one is in flight. Both flags
     * are reset together in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The visibility the next Blinker tick gives the current-time label; it is flipped after every
     * tick, so the label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors. The share paths use it to get
     * the label for the fallback share text when no track text exists.
     */
    int accentColor = -1;

    private Toast toast = null;

    /**
     * Carry a pending set-as-sound request across the write-settings screen and the runtime
     * permission dialogs. The code is 1 for ringtone, 2 for notification and 3 for alarm, and the
     * sound-type field actually holds the playlist index of the chosen row. -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionSoundType = -1;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi pendingCacheTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * applyThemeColors overwrites both fields. highlightColor tints active controls and text, and
     * iconColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int iconColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each flag gates one context-menu entry and its handler in onContextItemSelected.
     * shareActionEnabled decides whether the toolbar share action is pinned or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text passed to setTrackTitle. It is saved and restored across recreation and
     * compared with the no_track string to decide whether the service's now-playing text may
     * replace it.
     */
    private String statusText;

    /**
     * The inflated layout of dialog 2. The trackInfo strings below are filled by fillTrackInfo and
     * copied into this view by onPrepareDialog, and all of them go into the saved state so the
     * dialog can be refilled after rotation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. When this is non-null, dialog 3 is up or about to
     * start a task. onCreate treats a restored value as an interrupted fetch and loads the saved
     * playlist with max age 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals it skips the metadata query. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is displayed. The dialog's OK and cancel handlers clear it. While true,
     * onSaveInstanceState captures the dialog's scroll offset and onCreate loads the saved
     * playlist with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable says the resource arrays need the manager to build the list, and
     * needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts
     * it once the item is found, and startRefreshSpinner clears the flag once the view expands.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Rotation of the default display as read in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the first refresh may show the idle
            // state; the later steps and broadcasts bring it up to date.
            refreshPlaybackUi();

            // A service paused on this list makes the current time blink, the same effect the
            // Paused state broadcast produces.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty list that matches ours, its
                    // instance is adopted so the screen and the service share one object, and the
                    // adapter is repointed at it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's start position and turns off its auto-start, as
                        // playTrack does before sending PLAY.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // A missing or empty service list is replaced by ours, again with start
                    // position 0 and auto-start off, so nothing starts playing from this alone.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins over autoPlayPending. Playback starts only when the
                // service is stopped, or paused on a different list, so a list already playing or
                // paused here is left alone. Example: autoPlayTrack 3 with the service paused on
                // this list plays nothing but still clears both flags.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are restored from preferences, not from the service, so they show
            // what the user last chose.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the last service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService, set here, is what the cache cases of onContextItemSelected and
            // CacheSyncTask use. Without it those cases start AudioCacheService with an intent
            // instead, or do nothing.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat on the service first and then merges Audio154691_cache.dat,
            // in that order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio154691_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The pending cache task is dropped together with the connection.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time between visible and invisible while paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so ticks before
            // that change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays. Each run reposts itself only if
     * the service is still playing, so the loop ends on pause or stop, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int progress = audioService.getPosition();

                // -1 means the service has no position. The bar is still given -1, which
                // ProgressBar clamps to its minimum, and the label is forced to 0:00.
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));

                } else {
                    progressBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Posting on the bar ties the loop to that view. onStop nulls progressBar, so the
                // next run fails the null check above and stops.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Request codes 1, 2 and 3 are the sound kinds checkPermissionAndSetSound passes as request
     * codes. A grant calls setAsSound with the remembered playlist index and the matching
     * RingtoneManager type. Whatever the outcome, both pending fields are cleared afterwards, even
     * for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored, so a tap on a row without a valid index does nothing.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // Builds the long-press menu for one row. Each entry's group id is the action code
        // onContextItemSelected switches on, and its item id is the row index, so the handler
        // knows both which action and which track. With no playlist or an invalid index the menu
        // stays empty.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // Track info (group 6) is only offered when the row has an item; otherwise the
                // menu gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry (group 1) also needs hasTelephony, so devices without a phone
            // radio do not see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The group id selects the action, and the item id is the playlist index set in
        // onCreateContextMenu. An id of -1 goes straight to the superclass.
        int id = item.getItemId();

        if (id == -1) { // Invalid ID
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Stores the item and shows progress dialog 3. onPrepareDialog picks up
                // pendingTrackInfoItem and starts the fetch, whose callback later replaces dialog
                // 3 with dialog 2.
                if (this.playlist != null) {
                    AudioItem plItem = this.playlist.getItem(id);

                    if (plItem != null) {
                        plItem.type.isLiveStream();
                        pendingTrackInfoItem = plItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                // The sound kinds need WRITE_SETTINGS first when canWriteSettings reports it is
                // missing. checkWriteSettingsPermission sends the user to system settings, and
                // onActivityResult resumes the flow. When the setting can already be written, the
                // storage permission is checked directly.
                if (this.ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(1, id);

                    } else {
                        checkPermissionAndSetSound(1, id);
                    }
                }
                return true;

            case 2:
                if (this.notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(2, id);

                    } else {
                        checkPermissionAndSetSound(2, id);
                    }
                }
                return true;

            case 3:
                if (this.alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(3, id);

                    } else {
                        checkPermissionAndSetSound(3, id);
                    }
                }
                return true;

            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem plItem = this.playlist.getItem(id);

                        if (plItem != null) {
                            // The share text describes the selected row, not the service's current
                            // track. If getNowPlayingText returns an empty string, the
                            // listening_to string with the accent-color label is used instead.
                            String shareText = getNowPlayingText(plItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Without a playlist or item, a toast explains the problem and no share
                        // intent is started.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                // Download the track and play it when the download is done
                if (this.playlist != null) {
                    AudioItem plItem = this.playlist.getItem(id);

                    if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh code from IdGenerator.
                        // PendingIntent.getService treats intents that differ only in extras as
                        // the same, so distinct request codes keep one download's play intent from
                        // replacing another's.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = plItem.title;
                        // The PLAY intent carries the track index, player type 0, the playlist id,
                        // the manager's prefs name, the title, and a PendingIntent that reloads
                        // the saved playlist file. That gives the service what it needs to find
                        // and start the track once the download finishes.
                        Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio154691_PlaylistManager.getPrefsName());

                        // A null or empty title is simply not added as an extra.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio154691_PlaylistManager.createLoadIntent(this, "Audio154691_playlist.json");
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With a bound cache service the download is requested directly. Otherwise
                        // AudioCacheService is started with the same uri, an autoplay flag and the
                        // play PendingIntent as extras. A null PendingIntent shows the
                        // unable-to-start toast instead.
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(plItem.uri, false, true, service);

                            } else {
                                Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", plItem.uri);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                // Add to cache
                if (this.playlist != null) {
                    AudioItem plItem = this.playlist.getItem(id);

                    // Live streams and items that aren't downloadable are skipped silently, as in
                    // case 11. Unlike case 11, the download is started without autoplay.
                    if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(plItem.uri);

                        } else {
                            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", plItem.uri);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem plItem = this.playlist.getItem(id);

                    if (plItem != null) {
                        cacheService.cancelDownload(plItem.uri);
                    }
                }
                return true;

            case 19:
                // Remove file from cache
                if (this.playlist != null) {
                    AudioItem plItem = this.playlist.getItem(id);

                    if (plItem != null) {
                        // Deletion goes through the bound service when there is one, otherwise
                        // through a DELETE intent to AudioCacheService with the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(plItem.uri);

                        } else {
                            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", plItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                // Play item
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pauses only when the service plays this list and the row is its current track.
                // Any other row is ignored, but the menu event still counts as handled.
                if (audioService != null && this.playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case 17:
                // Same guard as the pause case: only the current track of this list can be stopped
                // from its row.
                if (audioService != null && this.playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case 18:
                // Rewinds the row to 0. The current track on this list is seeked in the service
                // and its cache progress reset. Any other row only has its cache progress reset,
                // which needs the cache service. Rows are redrawn only when one of these happened.
                boolean seeked = false;

                if (audioService != null && this.playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUri(id), 0);
                        }

                        seeked = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress2(this.playlist.getUri(id), 0);
                        seeked = true;
                    }

                    if (seeked) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // These groups are left to the superclass, the same as unknown groups.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                return super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154691_activity_title);

        // The music controls are inflated by hand. NO_ID makes the inflated root keep its own id
        // instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate the stub manually.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set; onStop clears the title view and seek
        // bar but not these buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // R.layout.audio_main must contain R.id.recycler, because recyclerView is used here and in
        // several later methods without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }

        // Marks a track-info fetch that was under way before recreation. Like an open info dialog,
        // it makes the playlist load below use max age 0.
        boolean trackInfoTaskPending = false;
        Intent intent = getIntent();
        boolean isResuming = false;

        // First, restore saved state (if any).
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingTrackInfoItem != null) {
                trackInfoTaskPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Restores the old title text right away, before the service can supply one.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (intent != null) {
            // AutoPlayTrack names a track to start, with -1 meaning none. fromNotification marks a
            // relaunch from the notification, which turns off auto-play below.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isResuming = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play immediately if not restoring saved state.
        this.autoPlayPending = savedInstanceState == null && !isResuming;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. Example: a fresh launch with no manager work computes
        // expandability here, while a rotation during an expand only restarts the spinner below.
        if (!Audio154691_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check whether the playlist has to be expanded.
            this.playlistExpandable = Playlist.isExpandable(this
                , R.array.Audio154691_track_types
                , R.array.Audio154691_track_files);

            // An expandable list gets the refresh action. The list itself arrives later through
            // PlaylistManagerReceiver: a LOADED broadcast adopts it, and NOT_LOADED triggers
            // expandPlaylist.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load the saved playlist; it is expanded again when it is missing or too old.
                schedulePlaylistLoad(showingTrackInfo || trackInfoTaskPending ? 0 : 24 * 60 * 60 * 1000);

            } else {

                // Build the playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and id here are the same ones expandPlaylist sets, so a list built from
                // resources and one built by the manager carry the same identity.
                builder.name = "Audio154691/playlist_623573_341420_154691";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this
                    , R.array.Audio154691_track_files
                    , R.array.Audio154691_track_titles
                    , R.array.Audio154691_track_descriptions
                    , R.array.Audio154691_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();

                // Attaches the adapter and, if the service is already bound, runs any pending
                // auto-play.
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio154691_track_types
                    , R.array.Audio154691_track_files);

                // Only a fresh start recomputes these; after recreation the values restored from
                // the bundle stay.
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio154691_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume buttons will control music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine which way is up in our current rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real text color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only shown when the playlist can be expanded.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // known.
            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            this.refreshMenuItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean checked = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service: its now-playing text, unless that is the
                // no_track placeholder, plus the uri for remote items. Example: now-playing text X
                // from a remote uri U gives listening_to with X, then a space and U. Without a
                // service track, the list's current item is described by getNowPlayingText.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem aItem = audioService.getCurrentItem();

                    if (aItem != null && aItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += aItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing could be described, the text falls back to listening_to with the
                // accent-color label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                checked = true;
                break;

            case R.id.goto_current_track:
                // The item is handled here by showing the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                checked = true;
                break;

            case R.id.refresh:
                // Scroll position and player state are saved before the manager is asked to
                // rebuild the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                checked = true;
                break;

            // The shuffle cases leave checked false, so the item is also offered to the superclass
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Changing the repeat mode needs a playlist; without one, checked stays false and
                // the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    checked = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    checked = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    checked = true;
                }
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                checked = true;
                break;
        }

        if (!checked) {

            // Let the base class handle all other items.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks come from the saved preferences, not from the live playlist, and are set
        // again each time the menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS, OFF included, checks
                // repeat_mode_off.
                int itemId = R.id.repeat_mode_off;

                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is refilled every time it is shown, because showDialog reuses the dialog
        // onCreateDialog made once. If showingTrackInfo is false or the view isn't inflated yet,
        // the old contents stay.
        if (dialogId == 2) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        // A null or empty title shows track_has_no_title.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field shows its heading, divider and text only when it is
                    // non-empty; otherwise all three are GONE so no empty section remains. The
                    // album, year, stream-status and description blocks below follow the same
                    // rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height. It restores trackInfoScrollY: the offset
                            // saved before recreation, or 0 after showTrackInfo.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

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
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (dialogId == 3) {
            // Dialog 3 starts a fetch for pendingTrackInfoItem each time it is prepared. The task
            // depends on the source: StreamInfoTask for live streams, AssetInfoTask for assets,
            // CacheInfoTask for everything else. Every callback goes to showTrackInfo.
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not queried again. It goes
                    // straight to showTrackInfo with an empty result, which shows only the title
                    // and description.
                    if (isNewHtml(item.uri)) {

                        this.pendingTrackInfoItem = item;

                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                // Asset, resource, file, or URL.
                this.pendingTrackInfoItem = item;

                final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

                    @Override
                    public void onMetadataLoaded(DownloadResult result) {
                        showTrackInfo(item, result);
                    }
                };

                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // a and uri b.mp3 open a/b.mp3, while a null or empty folder opens b.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        String basePath = this.playlist != null ? this.playlist.folder : null;

                        if (basePath != null && !"".equals(basePath)) {
                            fileName = basePath + "/" + fileName;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;

                    } catch (IOException ioexc) {
                        // When the asset can't be opened, the fetch state is cleared and an info
                        // dialog built from an empty result is posted.
                        ioexc.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                CacheInfoTask task = new CacheInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, dialog 3 has nothing to wait for. Its removal is posted, so it
            // runs after the current showDialog call finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved every time the screen leaves the foreground.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background with an expandable list, an EXPANDED status triggers a new
        // expand. A SAVED status triggers a load with max age 86,400,000 ms, the same value
        // onCreate writes as 24*60*60*1000. Any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154691_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when present, so onCreate's getParcelable returns null
        // otherwise.
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is shown. Otherwise the
        // key is absent, and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // True here means a spinner was requested but never shown; restoring it lets the new menu
        // start the spinner.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackColor, int defaultTextColor) {
        // A back color of -1 leaves the controls bar as it is. The text color always goes to
        // applyThemeColors, where -1 means derive it from the theme.
        if (defaultBackColor != -1) {
            this.toolbarColor = defaultBackColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(defaultTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info task and drops the pending item before the activity goes
        // away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns audio_event, lower-casing Audio and adding the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service when
        // it isn't running. serviceBinding blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, so repeated onStart calls never register it
        // twice. onStop unregisters and nulls each one, which restores that condition.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Before the bind completes this shows the idle state; onServiceConnected refreshes again
        // once the service is known.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio154691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The flags are reset only after a completed bind is undone.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again on return. A null
        // progressBar also makes the next progress poll stop.
        this.trackTitleView = null;
        this.progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return getString(R.string.Audio154691_activity_title);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 is created once and reused. Its OK and cancel both clear
                // showingTrackInfo, so onSaveInstanceState stops capturing its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(android.content.DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling dialog 3 stops the running fetch, forgets the pending item and
                // removes the dialog. When no task exists, cancelling leaves those fields as they
                // are.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences, the activity-private file that holds scroll and player state.
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is absent. Enum valueOf throws
     * IllegalArgumentException for a stored string that isn't a ShuffleMode name. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;

            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup for REPEAT_MODE with OFF as the default; a stored name that isn't a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager returns -1. When a list exists, it also stores the list's player state name and
     * current index. commit writes synchronously, and nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int listIndex = 0;

        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    String key = "playerState";
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString(key, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a list, and a match between the list and the service's list
        // under Playlist.matches. Transport buttons, seeking and every AudioServiceReceiver
        // broadcast are gated on it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void applyThemeColors(int themeDefaultColor) {
        // With -1, the toolbar theme's foreground color becomes highlightColor; if the theme
        // attribute doesn't resolve, highlightColor keeps its previous value. iconColor becomes
        // the theme's inactive variant of highlightColor, or highlightColor itself without a
        // theme. Play, pause, prev, next and the text views get highlightColor, while shuffle and
        // repeat start in iconColor.
        if (themeDefaultColor == -1) {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context themed = ThemeAttrs.getThemedContext(this, theme);
                themeDefaultColor = ThemeAttrs.getForegroundColor(themed);
                this.highlightColor = themeDefaultColor;
            }

        } else {
            this.highlightColor = themeDefaultColor;
        }

        this.iconColor = this.highlightColor;
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context themed = ThemeAttrs.getThemedContext(this, theme);
            this.iconColor = ThemeAttrs.getInactiveColor(themed, this.highlightColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);

        if (v != null) {
            v.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);

        if (v != null) {
            v.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }

        v = (ImageView)findViewById(R.id.prev);

        if (v != null) {
            v.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);

        if (v != null) {
            v.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_shuffle);

        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);

        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
    }

    private void schedulePlaylistLoad(long maxFileAgeInMillis) {
        // Asks the manager service to load the saved JSON file, passing the maximum accepted file
        // age. PlaylistManagerReceiver handles the outcome: a loaded list is adopted, and a
        // not-loaded one triggers expandPlaylist.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.LOAD",
            null, this, Audio154691_PlaylistManager.class);

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
            "Audio154691_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxFileAgeInMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists from Android M on; earlier versions have no such runtime
        // check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    private void checkWriteSettingsPermission(int requestCode, int position) {
        // Records the sound kind and row, explains the need, and on OK opens the system
        // write-settings screen for this package with request code 50, where onActivityResult
        // continues. The negative button, any other button, or dismissing the dialog clears the
        // pending pair.
        this.permissionRequestCode = requestCode;
        this.permissionSoundType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    switch (which) {

                        // OK
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        // Cancel
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio154691.this.permissionRequestCode = -1;
                            Audio154691.this.permissionSoundType = -1;
                            break;
                    }
                }}, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio154691.this.permissionRequestCode = -1;
                    Audio154691.this.permissionSoundType = -1;
                }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // That settings screen returns no grant result, so for request 50 the setting is checked
        // again. On success the saved pair resumes with the storage-permission check; on refusal
        // the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionSoundType != -1) {
                    checkPermissionAndSetSound(this.permissionRequestCode, this.permissionSoundType);
                }

            } else {
                this.permissionRequestCode = -1;
                this.permissionSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Otherwise the phone type must
        // not be NONE: a device reporting PHONE_TYPE_NONE yields false, which hides the ringtone
        // entry and blocks setting a ringtone.
        return tm == null || tm != null && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view if the menu exists. Otherwise refreshSpinning
        // stays true, and onCreateOptionsMenu starts it later.
        this.refreshSpinning = true;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the action view when the item exists and always clears the pending flag.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio154691_PlaylistManager.class);

        // Gives the manager a playlist built only from this screen's name, source, saved modes and
        // id. The intent then supplies the resource ids and file name so the manager can build,
        // expand and save the list. The EXPANDED or ERROR_EXPANDING broadcast stops the spinner
        // started below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154691/playlist_623573_341420_154691";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();

        Audio154691_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio154691_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio154691_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio154691_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio154691_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
            "Audio154691_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter = null;

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as both listeners; after that only its
        // playlist is swapped.
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                this, // Context
                this, // ItemClickListener
                this, // ContextMenuListener
                this.playlist, // Playlist
                R.layout.audio_list_row_audio154691); // Layout resource ID

            this.recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Apply saved scroll position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            // The row stored by savePlaybackState, or 0 when none has been saved.
            int listIndex = sp.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play runs here when the service is already bound, with the same rules as in
        // onServiceConnected: play only if the service is stopped, or paused on a different list,
        // then clear the flags.
        if (this.playlist != null && this.audioService != null) {
            Playlist servicePlaylist = null;
            boolean isServicePlayingSameList = false;

            if (this.autoPlayTrack >= 0) {
                servicePlaylist = this.audioService.getPlaylist();
                isServicePlayingSameList = playlist.matches(servicePlaylist);

                if ((audioService.isStopped()) || (audioService.isPaused() && !isServicePlayingSameList)) {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;

            } else if (this.autoPlayPending) {
                servicePlaylist = this.audioService.getPlaylist();
                isServicePlayingSameList = playlist.matches(servicePlaylist);

                if ((audioService.isStopped()) || (audioService.isPaused() && !isServicePlayingSameList)) {
                    playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing is true and the service plays this list; every other
        // case shows play. Example: a service playing another list still shows the play button
        // here.
        boolean hidePlayButton = false;

        if (playing) {
            if (isPlayingThisPlaylist()) {
                hidePlayButton = true;
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (hidePlayButton) {
                this.playButton.setVisibility(View.GONE);

            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (hidePlayButton) {
                this.pauseButton.setVisibility(View.VISIBLE);

            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looks the seek bar up on every call, so it works again after onStop nulled it. A layout
        // without the seek bar skips the whole refresh.
        this.progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.progressBar == null) {
            return;
        }

        // Without a service playing this list, the controls are reset to the idle look, blinking
        // stops and the rows are redrawn.
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Playing this playlist
        this.progressBar.setEnabled(true);

        if (this.audioService.hasTrack()) {
            int duration = this.audioService.getDuration();
            this.progressBar.setMax(duration);

            // The service's text replaces the title only when no title view is cached, or the
            // title is null or no_track. Otherwise the current text, such as an error message,
            // stays.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            String progressString = "0:00";
            int progress = this.audioService.getPosition();

            if (progress != -1) {
                this.progressBar.setProgress(progress);
                progressString = TimeFormatter.format(progress);

            } else {
                this.progressBar.setProgress(0);
            }

            setCurrentTime(progressString);

            progressString = "0:00";
            // The duration is read again; -1 leaves the total label at 0:00.
            duration = this.audioService.getDuration();

            if (duration != -1) {
                progressString = TimeFormatter.format(duration);
            }

            setTotalTime(progressString);

            if (this.audioService.isPlaying()) {
                // Starts the one-second poll while the service plays.
                this.progressBar.postDelayed(this.progressUpdater, 1000);
            }

        } else {
            this.progressBar.setProgress(0);
        }

        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while this list is playing; the label follows the
                // drag even when no seek is sent.
                if (fromUser && audioService != null){
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayButtons(this.audioService.isPlaying());
    }

    private void setCurrentTime(String time) {
        // The label is looked up lazily and cached; a layout without it makes the call do nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {

            // SHUFFLE only recolors with highlightColor and keeps the current drawable. SEQUENTIAL
            // and any other mode set the shuffle drawable in iconColor.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to this list and separately to the service's list, shuffling this list
        // first. The service's list is shuffled only when its order then differs from ours, or
        // when this screen has no list. The mode is saved, and a non-empty message is toasted.
        Playlist dbgList = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            dbgList = this.audioService.getPlaylist();
        }

        if (dbgList != null) {
            dbgList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                if (this.playlist != null) {
                    if (!dbgList.hasSameOrder(this.playlist)) {
                        dbgList.shuffle();

                    }
                } else {
                    dbgList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, and the other modes use the plain repeat
        // drawable. ONE_TRACK and ALL_TRACKS are tinted highlightColor, while OFF and any other
        // mode get iconColor. In ALL_TRACKS the second setColorFilter call replaces the first.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {

            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the mode goes through the service's setter rather than its list. The
        // local list, the indicator and the saved REPEAT_MODE follow.
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String getSoundTypeName(int type) {
        int nameResId = 0;

        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // setAsSound passes only those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent = null;

        // Play hands this list to the service and starts its current index, or index 0 without a
        // list, with player type 0.
        if (id == R.id.play) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
                    playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When the service plays this list, prev and next go to the service. Otherwise only
            // the list's own cursor moves and the rows redraw, and no playback starts.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between its two modes based on the saved value and toasts the new
            // state.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeat = getSavedRepeatMode();

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch (repeat) {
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

    private void setAsSound(int typeIndex, int ringtoneType) {
        // typeIndex is a playlist index and ringtoneType a RingtoneManager type. The request needs
        // mounted external storage, a valid item that isn't a live stream, and telephony for
        // ringtones; each failure toasts and returns. On success SetRingtoneService receives the
        // item, the playlist folder and the type.
        String path = Environment.getExternalStorageState();
        boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(path)? true : false;

        if (isMediaMounted) {
            AudioItem item = null;

            if (this.playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast
                // below.
                if (this.playlist.isValidIndex(typeIndex)) {
                    item = this.playlist.getItem(typeIndex);
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String soundTypeName = getSoundTypeName(ringtoneType);

                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName),
                        Toast.LENGTH_LONG).show();
                    return;
                }

            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            boolean telephony = hasTelephony();

            if (!telephony) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void checkPermissionAndSetSound(int permissionType, int item) {
        // Stores the pair, then checks WRITE_EXTERNAL_STORAGE. If the user refused before, a
        // rationale dialog comes first, and its OK requests the permission with the stored code.
        // Otherwise the request goes out directly with permissionType as its code. Either answer
        // lands in onRequestPermissionsResult.
        this.permissionRequestCode = permissionType;
        this.permissionSoundType = item;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showPermissionDialog(getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                // OK
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio154691.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio154691.this.permissionRequestCode
                                    );
                                    break;

                                // Cancel
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio154691.this.permissionRequestCode = -1;
                                    Audio154691.this.permissionSoundType = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio154691.this.permissionRequestCode = -1;
                            Audio154691.this.permissionSoundType = -1;
                        }
                    }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }

        } else {
            // With the permission already granted, setAsSound runs at once using the stored pair,
            // which is then cleared; a code outside 1 to 3 only clears it.
            switch (this.permissionRequestCode) {
                case 1:
                    setAsSound(this.permissionSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(this.permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(this.permissionSoundType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionSoundType = -1;
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Returns early when the label was never looked up, so the blinker keeps running in that
        // case.
        if (this.blinker == null || this.currentTimeView == null) {
            return;
        }

        this.blinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.action.SAVE",
            null, this, Audio154691_PlaylistManager.class);

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
            "Audio154691_playlist.json");

        // Put playlist into Audio154691_PlaylistManager.
        Audio154691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int index) {
        AudioItem item = null;

        // The list's cursor is set first, and the item is then read through the adapter. Without
        // an adapter or an item, nothing plays.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (this.audioService != null) {
                // The service gets this list with start position 0 and auto-start off before PLAY
                // with the index is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());

                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);

                startService(intent);

                // Nulling the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;

                // If the service isn't bound yet, it is bound with the same PLAY intent, and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);

                } else {

                    // If already bound, refresh UI.
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void inlineAttachPlaylist(Playlist newPlaylist) {
        // Moves the service onto a newly loaded or expanded list while keeping its current track.
        // When the service list isn't equal to ours, it must match the new one, or nothing
        // changes. The new list then takes the service's state, and the service switches to it,
        // even when the service had no list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched for in the new list by identity, then
                    // by uri. Example: a service item at old index 4 that now sits at 6 gives
                    // index 6, and an item found nowhere leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceIsSameList is computed against the old list, before playlist is replaced.
                // It is also true when the service has no list at all.
                boolean serviceIsSameList = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            serviceIsSameList = true;
                        }

                    } else {
                        serviceIsSameList = true;
                    }
                }

                // The saved modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio154691_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Attaches the service to the new list, redraws the rows and indicators, and
                    // writes the list back through savePlaylist.
                    inlineAttachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();

                    if (serviceIsSameList) {
                        // audioService can't be null here, because serviceIsSameList only becomes
                        // true inside the service null check.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that couldn't be loaded is rebuilt through the manager, which also starts
                // the spinner.
                expandPlaylist();

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsSameList = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            serviceIsSameList = true;
                        }

                    } else {
                        serviceIsSameList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Handled like a loaded list, except that the list isn't saved again here and the
                // playback UI isn't refreshed. The spinner is stopped even when no list came back.
                Playlist expanded = Audio154691_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineAttachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (serviceIsSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
                return;

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus; only ERROR_EXPANDING needs action, stopping the
                // spinner. A missing extra ends handling, and a name that isn't a constant makes
                // valueOf throw.
                String playlistStatus = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(playlistStatus);

                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:

                            // Nothing to do
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void showToast(String message) {
        // Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
        // toasts; empty or null messages show nothing.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

        }
    }

    /**
     * Off the UI thread, it checks the cache service's records against files on disk and against
     * live playback, returning whether rows need redrawing. onPostExecute redraws unless
     * cancelled, and onStop cancels the task. It reads the playlist and services through its
     * activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio154691 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUiUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean isCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;

                    // Off this list, an empty item stands in as the current one, so no row counts
                    // as the current track.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();

                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per track, so a cancel from onStop ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cItem = activity.cacheService.getItem(uri);

                            // The downloaded flag is cleared when caching is off or the file is
                            // gone. A DOWNLOADED state without the flag is promoted when the file
                            // exists, or reset to NONE otherwise; either case asks for a redraw.
                            if (cItem.downloaded) {

                                // Verify that the file still exists in the cache
                                if (!cachingEnabled || !isCachedFile(activity, cItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needUiUpdate = true;
                                }

                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Verify that the file still exists in the cache
                                if (cachingEnabled && isCachedFile(activity, cItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);

                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needUiUpdate = true;
                            }

                            CacheItem.CacheState state = cItem.state;

                            // With auto-download on, queued items that are downloadable and not
                            // live streams start downloading. PLAYING or STREAMING on any row
                            // other than the current track of this list becomes STOPPED.
                            if (isCaching && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }

                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !currentTrack) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }
                            }

                        }

                        // Update state on current item only.
                        if (playingThisPlaylist && currentTrack) {
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and stopped leaves it
                            // untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                needUiUpdate = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needUiUpdate = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cItem = activity.cacheService.getItem(uri);

                            if (cItem.downloaded) {

                                // Verify that the file still exists in the cache
                                if (!cachingEnabled
                                    || !isCachedFile(activity, cItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needUiUpdate = true;
                                }

                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Verify that the file still exists in the cache
                                if (cachingEnabled && isCachedFile(activity, cItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);

                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needUiUpdate = true;
                            }
                        }
                    }
                }

            }

            // Boxes the flag for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;

            // Skips the redraw when the task was cancelled, the flag is false, or there is no list
            // view.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or isn't a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    case Preparing:
                        // Preparing shows the service's text and the pause button, stops blinking,
                        // and resets the bar and label to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Stopped looks the bar up again if onStop dropped it, resets it, shows play,
                    // and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused shows play and starts blinking; Playing refreshes the whole UI and
                    // stops blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from SEEK_POSITION, 0 when absent, moves the bar and the
                // current-time label.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Text that arrives while the service is
                // stopped blanks the title unless the title already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }

                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                // Error text replaces the title, and refreshPlaybackUi leaves it there until a
                // no_track title lets the service's text back in.
                String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The uri parameter is a cache file name here. The result is false without a cache service or
     * with an empty name; otherwise it is whether the file at getFilePath exists.
     */
    private static boolean isCachedFile(Audio154691 activity, String uri) {
        if (activity.cacheService == null) {
            return false;
        }

        if (uri == null || uri.length() == 0) {
            return false;
        }

        return new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds the title with a parenthesized list of artist, album and year, leaving out empty
     * parts, and appends the uri for remote items. The result is wrapped in listening_to. Example:
     * title Song, album A and year 1999 with no artist give Song (A, 1999). Without a title, the
     * uri alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {

            // The text is built from the playlist item, not from AudioService.
            title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    title += " ";
                    title += "(";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * A non-empty result adds the stream's song title under the item title after a blank line. It
     * also builds a status block with one line each for online or offline, current and unique
     * listeners, peak, maximum and bitrate; a status of 0 reads offline. Artist, album and year
     * are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String tempMessage;

        if (result != null && result != DownloadResult.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();

            } else {
                this.trackInfoTitle = item.title;
            }

            tempMessage = getString(result.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);

            tempMessage += lineSep;
            tempMessage += getString(R.string.metadata_current_listeners,
                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));

            tempMessage += lineSep;
            tempMessage += getString(R.string.metadata_peak_listeners,
                Integer.valueOf(result.peakListeners));

            tempMessage += lineSep;
            tempMessage += getString(R.string.metadata_max_listeners,
                Integer.valueOf(result.maxListeners));

            tempMessage += lineSep;
            tempMessage += getString(R.string.metadata_bitrate,
                Integer.valueOf(result.bitrate));

        } else {
            this.trackInfoTitle = item.title;
            tempMessage = "";
        }

        this.trackInfoShoutcast = tempMessage;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Task and pending item are cleared at once. The dialog swap is posted, so it runs on the
        // handler's thread whatever thread the callback came from: dialog 3 closes, the fields are
        // filled, the scroll resets to 0, and dialog 2 opens.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
}
