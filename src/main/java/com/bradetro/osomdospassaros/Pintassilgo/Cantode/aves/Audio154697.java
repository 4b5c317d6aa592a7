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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioService.PlaybackState;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.AdvanceReason;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.PlaylistSource;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.RepeatMode;
import com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport buttons, taps on playlist rows and context-menu requests for
 * rows, so the adapter and the buttons all route back into this activity.
 */
public class Audio154697 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The playlist view; its adapter is a PlaylistAdapter created in refreshListAdapter, and
     * several handlers cast getAdapter() to that type or ask it to redraw after state changes.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private AudioCacheApi listAdapter;

    /**
     * The list this screen shows. It is replaced by the manager's list when a load or an expansion
     * finishes, and by the service's own instance when the two lists match, so that both sides
     * share one current index.
     */
    private Playlist playlist;

    /**
     * The row whose details are being fetched for the track info dialog. It is written to the
     * saved state so that a recreated activity knows a fetch was under way, and it is cleared once
     * the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingInfoItem;

    /**
     * isNewHtml treats a stream uri equal to this value as already seen, and then the track info
     * for a live stream is shown without fetching; the value survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private AudioService audioService;

    /**
     * True between onServiceConnected and either onStop's unbind or a disconnect; onStop only
     * calls unbindService while it is set.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is requested, so a second onStart before the connection arrives does
     * not bind twice; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Whether the track resources describe a list that must be expanded by the playlist manager;
     * it decides between loading and building in onCreate, and it drives the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification; the first place that has
     * both a playlist and a bound service starts track 0 and clears it.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each of these four flags gates both the matching context-menu entry and the handler branch
     * for that entry, so turning one off removes the whole feature.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The display rotation read in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * The refresh item of the options menu, or null when the menu has not been created yet or the
     * item was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh that was started before the menu existed, so onCreateOptionsMenu can
     * replay the progress view; it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;

    /**
     * True while dialog 2 (the track info dialog) is on screen; it is cleared by the dialog's OK
     * and cancel handlers and it decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists and
     * survives recreation.
     */
    private boolean refreshNeeded;

    /**
     * The content view inflated for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The following six values are the text sections of the track info dialog. fillTrackInfo sets
     * them, onPrepareDialog shows them, and they round-trip through the saved instance state so
     * the dialog can be rebuilt after a rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the description area; it is restored with a post once the dialog
     * has been laid out.
     */
    int trackInfoScrollY;

    /**
     * Mirrors the text most recently given to setTrackTitle, even while the view is missing. The
     * no_track string serves as a marker that no real title is showing, and several checks compare
     * against it.
     */
    private String statusText;

    /**
     * The background fetch started for dialog 3; it is cancelled when that dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Row index requested through the AutoPlayTrack intent extra; -1 means none. It takes
     * precedence over autoPlayPending and is cleared once it has been acted on.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Starts at -1 and is filled with the theme accent in onCreate; it is used to look up the
     * fallback label for shared text.
     */
    int themeColor = -1;

    /**
     * Foreground and inactive colours for the player controls, both recomputed by
     * applyThemeColors; the initial values apply only until the first call.
     */
    private int accentColor = -536870913;

    private int tintColor = -536870913;

    /**
     * The sound type waiting for a permission result (1 ringtone, 2 notification, 3 alarm) and, in
     * the next field, the row it applies to; -1 in either means nothing is pending. Both must
     * outlive the permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    /**
     * The player type read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the text of the
     * previous message instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * A cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Registered in onStart for the two result actions of SetRingtoneService; neither action
     * changes any state in this activity.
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
     * Walks the playlist on a background thread and brings each track's cache record into line
     * with the files on disk and with what the player is doing. It returns a Boolean that is true
     * when any record changed, and onPostExecute then redraws the list. The activity field must be
     * assigned before execute, because doInBackground dereferences it on its first line.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The screen whose playlist, cache service and audio service are read in the background.
         */
        Audio154697 activity;


        @Override
        protected final Object doInBackground(Object[] aArgs) {
            // Becomes true as soon as any cache record is rewritten; it is the task's result.
            boolean success = false;
            // Without both a playlist and a cache service there is nothing to reconcile, so the
            // result is false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                return new Boolean(success);
            }
            // Whether cached files are kept and whether queued downloads may start are read once
            // for the whole pass.
            boolean keepingCache = CacheSettings.isCacheEnabled();
            boolean usingQueue = CacheSettings.isAutoDownloadEnabled();
            boolean playingPlaylist = false;
            AudioItem currentItem = null;
            // With a service present, playback state is also mirrored onto the current track's
            // record; the branch without a service only fixes the download flags.
            if (activity.audioService != null) {
                // When the service is playing some other list, every track here is compared
                // against an empty item rather than against that list's current item.
                playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playCount = activity.playlist.size();

                int i = 0;
                while (i < playCount) {
                    // Checked before each track so that onStop's cancel(true) ends the pass early;
                    // the result so far is still returned.
                    if (isCancelled()) {
                        return new Boolean(success);
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String id = track.uri;
                        boolean currentlyPlaying = track.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(id)) {
                            CacheItem info = activity.audioCacheService.getItem(id);
                            // A record marked downloaded whose file is missing, or whose file no
                            // longer counts because caching is off, loses its downloaded flag. For
                            // example, with caching disabled every downloaded record is cleared.
                            if (info.downloaded) {
                                boolean fileExists = keepingCache && activity.hasCachedFile(info.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(id, false);
                                    success = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record whose state says DOWNLOADED but whose flag is not set
                                // is repaired in one of two ways: the flag is set when the file
                                // exists, and otherwise the state drops to NONE.
                                boolean fileExists = keepingCache && activity.hasCachedFile(info.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                success = true;
                            }

                            // The state is read from the record fetched before the updates above,
                            // so a record just changed by them is judged by its earlier state.
                            CacheItem.CacheState state = info.state;
                            // With auto-download on, queued tracks are started unless they cannot
                            // be downloaded or are live streams.
                            if (usingQueue && (state == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(track.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!playingPlaylist || !currentlyPlaying)) {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the one playing from this list is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                success = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused; in any other state its record is left as it
                        // is.
                        if (playingPlaylist && currentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                success = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                success = true;
                            }
                        }
                    }

                    ++i;
                }
            } else {
                // The same file checks as above, without touching any playback states, because
                // there is no service to read them from.
                int playCount = activity.playlist.size();
                int i = 0;
                while (i < playCount) {
                    if (isCancelled()) {
                        return new Boolean(success);
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String id = track.uri;
                        if (activity.audioCacheService.hasItem(id)) {
                            CacheItem info = activity.audioCacheService.getItem(id);
                            if (info.downloaded) {
                                boolean fileExists = keepingCache && activity.hasCachedFile(info.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(id, false);
                                    success = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepingCache && activity.hasCachedFile(info.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                success = true;
                            }
                        }
                    }

                    ++i;
                }
            }
            return new Boolean(success);
        }


        @Override
        protected final void onCancelled() {
        }


        /**
         * Runs on the UI thread after the background pass; the list is redrawn only when the pass
         * was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object output) {
            Boolean changed = (Boolean) output;
            if (!isCancelled() && changed.booleanValue()) {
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
     * Handles the results that the playlist manager broadcasts. A loaded or an expanded list
     * becomes this screen's playlist with the saved modes applied, is reconciled with the
     * service's list and is then shown. A loaded list is also saved back and the controls are
     * refreshed, while an expansion stops the refresh progress. A list that could not be loaded is
     * expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();

            // Tells whether the new list is handed to the service a second time after the views
            // are refreshed.
            boolean autoStart = true;

            // The loaded list takes the same path as an expanded list below, plus a save and a
            // refresh of the controls.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode defaultMode;

                // Get playback settings.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    // The decision uses the playlist held before replacement: with no service, or
                    // with a service holding a list that does not match, there is no second
                    // hand-off.
                    autoStart = false;
                }

                // The modes stored in preferences override whatever the loaded list carried.
                repeatMode = getSavedRepeatMode();
                defaultMode = getSavedShuffleMode();

                // The manager shares its result through a static slot, and this reads whatever
                // list it last stored there.
                Playlist loaded = Audio154697_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultMode;

                    // Leaving this labelled block early skips the hand-off to the service, which
                    // happens when there is no service or when the service holds a different list.
                    syncPlaylistWith: {
                        Playlist target = playlist;
                        if ((audioService == null) || (target == null)) {
                            break syncPlaylistWith;
                        }
                        // When the service has no list at all, the new list is given to it below
                        // without any index reconciliation.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            // An identical list needs no index work. A matching but not identical
                            // list (the same playlist after a reload, for example) keeps the
                            // service's current track.
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                // Service playlist doesn't match
                                if (!servicePlaylist.matches(target)) {
                                    // Service playlist is a different list.
                                    break syncPlaylistWith;
                                }
                                // The service list's current index is trusted only when it still
                                // points at the item the service is on; otherwise the item is
                                // searched for in the new list.
                                int current = servicePlaylist.getCurrentIndex();
                                if ((current == -1) || !AudioItem.areSame(servicePlaylist.getItem(current),
                                        audioService.getCurrentItem())) {

                                    // The search tries the item first and then its uri. For
                                    // example, if the current track moved from index 3 to index 5
                                    // in an expanded list, indexOf finds 5; with no current item
                                    // the index becomes -1.
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        current = target.indexOf(currentItem);
                                        if (current == -1) {
                                            current = target.indexOfUri(currentItem.uri);
                                        }

                                    } else {

                                        current = -1;
                                    }

                                }

                                // An index that was not found (-1) leaves the new list's own
                                // current index untouched.
                                if (target.isValidIndex(current)) {
                                    target.setCurrentIndex(current);
                                }

                            }

                            // Use the service playlist's state.
                            target.playerState = audioService.getState();
                        }

                        // Reached when the service had no list, an identical list, or a matching
                        // one; the service then plays from the new list, starting from position 0.
                        audioService.setPlaylist(target);
                        audioService.startPosition = 0;
                    }


                    // Set up player view
                    refreshListAdapter();
                    // The icons are set from saved preferences rather than from the list, keeping
                    // them in line with what the mode toggles persist.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Persist playlist
                    savePlaylist();

                    // Repeats the hand-off for the list now held in playlist, but only when the
                    // check made before the replacement allowed it.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the seek bar, the time labels and the buttons now that the list or
                    // the service's list may have changed.
                    updateControls();

                    // If the service is paused on this list, the elapsed time starts blinking
                    // again, as onServiceConnected does.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Result not found - expand async to create playlist
                expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, except that the expanded list is not
                // saved here and the controls are not refreshed.
                RepeatMode repeatMode;
                ShuffleMode defaultMode;

                // Get playback settings.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    autoStart = false;
                }

                repeatMode = getSavedRepeatMode();
                defaultMode = getSavedShuffleMode();

                // Use the expanded playlist.
                Playlist expanded = Audio154697_PlaylistManager.getCurrentPlaylist();
                // Even when no expanded list is available, the refresh progress is still hidden
                // further down.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultMode;

                    // Same index carry-over as in the loaded case: an identical list is kept, a
                    // matching list keeps the service's current track, and a different list is not
                    // handed over.
                    syncPlaylistWith: {
                        Playlist target = playlist;
                        if ((audioService == null) || (target == null)) {
                            break syncPlaylistWith;
                        }
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                // Service playlist doesn't match
                                if (!servicePlaylist.matches(target)) {
                                    // Service playlist is a different list.
                                    break syncPlaylistWith;
                                }
                                int current = servicePlaylist.getCurrentIndex();
                                if ((current == -1) || !AudioItem.areSame(servicePlaylist.getItem(current),
                                        audioService.getCurrentItem())) {

                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        current = target.indexOf(currentItem);
                                        if (current == -1) {
                                            current = target.indexOfUri(currentItem.uri);
                                        }

                                    } else {

                                        current = -1;
                                    }

                                }

                                if (target.isValidIndex(current)) {
                                    target.setCurrentIndex(current);
                                }

                            }

                            // Use the service playlist's state.
                            target.playerState = audioService.getState();
                        }

                        // The service receives the expanded list, starting from position 0.
                        audioService.setPlaylist(target);
                        audioService.startPosition = 0;
                    }

                    // Set up player view
                    refreshListAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Second hand-off, allowed only when the check made before the replacement
                    // permitted it.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress whether or not an expanded list came back.
                hideRefreshAction();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries the name of a PlaylistStatus constant; a missing extra
                // is ignored.
                String statusString = aIntent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // sender must use the enum names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion affects the UI: its refresh progress must
                            // stop, because no PLAYLIST_EXPANDED broadcast will follow.
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Receives the bound AudioService, refreshes the controls, and reconciles this screen's list
     * with the service's list before any auto-play is tried.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName aName, IBinder aBinder) {
            // The service is taken from the binder's reference; the null checks below allow for
            // that lookup returning nothing.
            audioService = (AudioService) ((ServiceBinder) aBinder).serviceRef.get();
            serviceBound = true;

            // Called before any list reconciliation, so the controls first reflect whatever the
            // service was already playing.
            updateControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // Every path below tells the service not to start playback by itself; starting is left
            // to playTrack.
            boolean autoStart = false;

            if ((playlist != null) && (audioService != null)) {
                // A missing or empty service list is replaced by ours. A non-empty one is adopted
                // only when it matches ours, and a different list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Send playlist to the service.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(autoStart);
                } else {
                    // The service has a non-empty playlist.
                    // Does the service's playlist still match?
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance lets the list view show the service's
                        // current index and the changes it makes, instead of a separate copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(autoStart);
                        // The adapter is pointed at the adopted instance so its rows follow the
                        // service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may interrupt only a stopped player, or one paused on a different
                // list. For example, a track paused in this very list is not restarted when the
                // screen rotates.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over the generic first-track auto-play; both
                // requests are consumed whether or not playback was allowed.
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

            // The icons follow the saved modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName aName) {
            serviceBound = false;
        }

    };

    /**
     * When the cache service connects, it is switched to the shared audio_cache.dat file and this
     * screen's own cache file is then merged into it; the switch must come first so that the merge
     * lands in the shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName aName, IBinder aBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) aBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.mergeCache("Audio154697_cache.dat");

        }


        // Clears the bound flag and the adapter reference; audioCacheService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName aName) {
            cacheServiceBound = false;
            listAdapter = null;
        }
    };

    private static boolean defaultFlag = true;

    /**
     * Used only by isParentReachable to check the material theme.
     */
    private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

    /**
     * Alternates the elapsed-time label between visible and invisible on each tick, which makes it
     * blink while playback is paused. It is started on a pause and stopped by stopTimeBlink, which
     * leaves the label visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time label has been looked up by setCurrentTime.
            TextView timeView = currentTimeView;
            if (timeView != null) {
                if (timeVisibleToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisibleToggle = !timeVisibleToggle;
            }
        }

    });

    /**
     * The visibility to apply on the next blink tick; it flips every time the runnable runs.
     */
    private boolean timeVisibleToggle = false;

    /**
     * Created with the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's dialog work run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and the elapsed-time label to the service's position and reposts itself
     * every 1000 ms, for as long as the service reports that it is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // A position of -1 means none is known, so the label shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        String seekClock = TimeFormatter.format(seekPosition);
                        setCurrentTime(seekClock);
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // The chain of posts ends on the first tick after playback stops; it also ends
                    // once onStop clears progressBar, because the null check then skips
                    // everything.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };


    /**
     * Plays the tapped row; a negative index, such as a position that no longer exists, is
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action and its
     * item id carries the row index, and onContextItemSelected decodes both. For example,
     * long-pressing row 4 adds a share entry with group 4 and id 4.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;

        // No menu at all for a missing playlist or an out-of-range row.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // The track info entry is offered only when the row has an item; otherwise a generic
            // header is used.
            menu.add(6, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device with telephony, which matches the check in
        // setItemAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }

    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154697_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentList = res.getStringArray(R.array.activity_000_classes);

        return parentList;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Whether the parent can be reached is decided by the shared checker against the material
     * theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Continues a sound request after the user comes back from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission passes to
        // startActivityForResult.
        if (requestCode == 50) {
            // If the permission is now granted, the remembered request moves on to the storage
            // permission step; otherwise it is dropped, so a later result cannot act on it.
            if (canWriteSettings()) {
                // Permission was granted; finish the operation.
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Permission denied. Clear pending request.
                pendingRequestCode = -1;
                pendingRequestArg = -1;

            }
        }
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the transport and mode buttons. Playback commands are sent as intents to the
     * service's own class, which is found through the bound instance, so they are sent only while
     * a service reference exists.
     */
    @Override
    public void onClick(View aView) {
        if (aView == null) {
            return;
        }

        switch (aView.getId()) {
            // Play always hands this list to the service first, so pressing play after browsing
            // another screen switches playback here.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index comes from this list's current track; without a list it stays 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", currentIndex);
                    // The player type extra is always 0 here, as it is in onStart and in the
                    // download-then-play case.
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // While the service plays this list, previous and next are forwarded to it. Otherwise
            // only the highlighted current track moves and the list is redrawn, and nothing plays.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Mirrors the previous button, using a manual advance for the local list.
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Toggles between sequential and shuffle based on the saved preference rather than on
            // the list, and setShuffleMode stores the new value back.
            case R.id.indicator_shuffle: {
                ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    // Set to shuffle mode
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set to sequential mode
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, showing a toast for
            // each step.
            case R.id.indicator_repeat: {
                RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }


    /**
     * Runs the action picked from a row's long-press menu. The item id is the row index and the
     * group id selects the action; id -1 goes to the superclass. Handled groups return true even
     * when their checks end the action early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the ones that onCreateContextMenu adds; the other numbers handle
        // play, download, cache and seek actions by group id.
        switch (item.getGroupId()) {
            // Only marks the item and opens the progress dialog; onPrepareDialog for dialog 3 then
            // starts the fetch that matches the item's kind.
            case 6: {
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }
            // Sound requests pass through two permission steps, write settings and then external
            // storage, each of which may pause for the user; the row and type are remembered in
            // pendingRequestCode and pendingRequestArg until the chain completes.
            case 1: {
                // Set as ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Can write settings, so check for external storage permission.
                        checkStoragePermissionThenSet(1, itemIndex);
                    } else {
                        // No permission, so request it, then set.
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    // Returns true as soon as the request has been started, even if the sound is
                    // later refused.
                    return true;
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // Can write settings, so check for external storage permission.
                        checkStoragePermissionThenSet(2, itemIndex);
                    } else {
                        // No permission, so request it, then set.
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Can write settings, so check for external storage permission.
                        checkStoragePermissionThenSet(3, itemIndex);
                    } else {
                        // No permission, so request it, then set.
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;
            }
            // Shares a plain-text description of the row through a send intent. When the row or
            // the list is missing, a toast appears instead and the call falls through to return
            // true.
            case 4: {
                // Share item
                if (shareEnabled) {
                    Intent chooser = null;
                    AudioItem item1 = null;
                    if (playlist != null) {
                        item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            String sharedText = buildNowPlayingText(item1);
                            // Falls back to the listening-to text built from the theme label when
                            // the description came out empty.
                            if (sharedText.length() == 0) {
                                sharedText =
                                        getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            }

                            chooser = new Intent(Intent.ACTION_SEND);
                            chooser.setType("text/plain");
                            chooser.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (chooser != null) {
                        startActivity(chooser);
                        return true;
                    }
                }
                break;
            }
            // Downloads a track and plays it once the download finishes. A play intent for the
            // service is wrapped in a PendingIntent and given to the cache service, which fires it
            // on completion. The do-while(false) lets each failed check leave the block with
            // break.
            case 11: {
                // Play.
                do {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem itemAt = playlist.getItem(itemIndex);
                    if (itemAt == null) {
                        break;
                    }

                    // Live streams and items that cannot be downloaded are skipped, because there
                    // is no file to fetch.
                    if (!itemAt.isDownloadable() || itemAt.type.isLiveStream()) {
                        break;
                    }

                    // Attempt to play when operation is complete.
                    int resultCode = IdGenerator.next();

                    // The play intent carries everything the service needs even if this activity
                    // is gone by then: the row index, the playlist id, the manager's action prefix
                    // and the title.
                    Playlist listToPlay = playlist;
                    String title = itemAt.title;

                    Intent playIntent = new Intent(
                            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", null, this,
                            AudioService.class);

                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                    if (listToPlay != null) {
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", listToPlay.id);
                    }

                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio154697_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                    }

                    // A second PendingIntent, which asks the manager to reload this screen's
                    // playlist file, travels inside the play intent so the service can rebuild the
                    // list.
                    Intent loadIntent = Audio154697_PlaylistManager
                            .createLoadIntent(this, "Audio154697_playlist.json");


                    // Each PendingIntent gets a fresh request code from IdGenerator.
                    // PendingIntents whose intents differ only in extras are otherwise treated as
                    // the same one, so the fresh codes keep each request's extras separate.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, resultCode, playIntent,
                            0);
                    if (pendingIntent != null) {
                        // The connected cache service is called directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY set starts it and carries the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(itemAt.uri, false, true, pendingIntent);
                        } else {
                            Intent dlIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", itemAt.uri);
                            dlIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(dlIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }

                } while (false);

                break;
            }
            // Download without playing: the same routes as above, but with AUTOPLAY false and no
            // completion intent.
            case 12: {
                // Download.
                do {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem itemAt = playlist.getItem(itemIndex);
                    if (itemAt == null) {
                        break;
                    }

                    if (!itemAt.isDownloadable() || itemAt.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.startDownload(itemAt.uri);
                    } else {
                        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", itemAt.uri);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                } while (false);

                break;
            }
            // Cancelling needs the connected cache service; there is no intent route for it here.
            case 13: {
                // Cancel download.
                do {
                    if (playlist == null) {
                        break;
                    }

                    if (audioCacheService == null) {
                        break;
                    }

                    AudioItem itemAt = playlist.getItem(itemIndex);
                    if (itemAt == null) {
                        break;
                    }

                    audioCacheService.cancelDownload(itemAt.uri);
                } while (false);

                break;
            }
            // Both group ids play the row right away and report the menu item as handled.
            case 14:
                // Play track.
            case 15: {
                // Play track.
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when this row is the current track of the list the service is playing,
            // so pausing a row that is not playing does nothing.
            case 16: {
                // Pause.
                do {
                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }
                    if (!playlist.matches(audioService.getPlaylist())) {
                        break;
                    }

                    if (!playlist.isCurrentIndex(itemIndex)) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                } while (false);

                break;
            }
            // Stop follows the same rule as pause: it acts only on the current track of the list
            // being played.
            case 17: {
                // Stop.
                do
                {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    if (!playlist.matches(audioService.getPlaylist())) {
                        break;
                    }

                    if (!playlist.isCurrentIndex(itemIndex)) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                } while (false);

                break;
            }
            // Resets the saved listening progress of a row to 0. For the track currently playing
            // from this list, the player also seeks to the start; for any other row only the cache
            // record changes. The list is redrawn when either path ran.
            case 18: {
                // Discard progress.
                boolean success = false;
                do {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }

                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }

                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);

                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } while (false);

                break;
            }
            // Deletes the row's cached file, either directly or by sending a DELETE intent to the
            // cache service.
            case 19: {
                // Delete file.
                do {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem itemAt = playlist.getItem(itemIndex);
                    if (itemAt == null) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(itemAt.uri);
                    } else {
                        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", itemAt.uri);
                        startService(intent);
                    }

                } while (false);

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }

        }

        return true;
    }


    /**
     * Sets up the screen in a fixed order: views and listeners first, then the restored state,
     * then the intent, and only then the playlist source, because the source choice depends on the
     * restored flags. The colours are applied last, once all the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean trackInfoPending = false;

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio154697_activity_title);

        // The transport controls are inflated from a stub. With an inflated id of -1 (View.NO_ID)
        // the inflated layout keeps its own id, which onToolbarSwatchReady later looks up as
        // music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from an earlier lookup, and they are looked up again
        // only when missing.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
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

        // The recycler is assumed to exist in the content layout; it is dereferenced without a
        // null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is filled once from the theme accent when it still holds its -1 starting
        // value.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }
        // Restores the keys written by onSaveInstanceState, so that a rotation keeps the track
        // info dialog, its contents and the refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info fetch was running; it also makes the
            // playlist load below use a cache age of 0.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is put back into the title view at once, before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack asks for a specific row to start once the service is bound and the
            // list is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch that did not come from a notification. For
        // example, after a rotation savedInstanceState is not null, so the value is false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is not already loading, this screen either requests its list from the
        // manager or builds it directly. When it is loading, the result will arrive through
        // PlaylistManagerReceiver, so no second request is made.
        if (!Audio154697_PlaylistManager.isLoading(this)) {
            // A list is expandable when its track types and files call for the manager; such a
            // list gets a refresh menu item and is loaded asynchronously.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio154697_track_types,
                    R.array.Audio154697_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long cacheAge;
                // A maximum age of 0 is passed instead of one day while track info is being shown
                // or fetched.
                if (showingTrackInfo || trackInfoPending) {
                    cacheAge = 0;
                } else {
                    // Don't read playlist if older than one day.
                    cacheAge = 86400000L;
                }

                loadPlaylist(cacheAge);
            } else {
                // A fixed list is built synchronously from four parallel resource arrays and shown
                // at once; its id is this class's name, which later lets lists be matched.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154697/playlist_623573_341420_154697";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio154697_track_files,
                        R.array.Audio154697_track_titles,
                        R.array.Audio154697_track_descriptions,
                        R.array.Audio154697_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshListAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio154697_track_types,
                        R.array.Audio154697_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion that is still running shows the refresh progress again, or marks it to
            // be shown once the menu exists.
            if (Audio154697_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * Builds the two managed dialogs: 2 shows track details and 3 is the progress shown while they
     * are fetched. Their contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both ways of closing the dialog clear the flag, so a
                                        // later rotation does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // the dialog, so the next showDialog(3) builds a fresh one and prepares it
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and replays a
     * refresh that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, aMenu);

        if (shareMenuVisible) {
            MenuItem item = aMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need refresh; refreshMenuItem is cleared
        // otherwise, so that showRefreshAction falls back to remembering the request.
        if (refreshNeeded) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater and a false flag, after this
        // screen's own items are set.
        return super.onCreateOptionsMenu(inflater, aMenu, false);
    }


    /**
     * Loads the content ad into its container again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any running fetch and drops references that callbacks could reach after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();

    }


    /**
     * Handles the options menu. Cases that set success consume the item; any other item, including
     * the two shuffle choices, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        boolean success = false;
        switch (itemIndex) {
            // Shows only a message that there is no current track.
            case R.id.goto_current_track: {
                success = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position and player state before asking the manager to rebuild the
            // list.
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

                success = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Shares what is playing: the service's now-playing text wins, with the uri added for
            // remote items. Without a service track, the text is built from this list's current
            // item, and an empty result falls back to the theme label.
            case R.id.share: {
                String sharedText = "";
                Intent chooser = null;
                if ((audioService != null) && audioService.hasTrack()) {
                    // Service is running and has track loaded.
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not something to share, so it is skipped.
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }

                            sharedText += audioItem.uri;
                        }
                    }
                } else {
                    // Playlist is loaded, but service may not have loaded a track yet.
                    if (playlist != null) {
                        // A current index of -1 means no track has been chosen, so the text stays
                        // empty and the fallback is used.
                        int current = playlist.getCurrentIndex();
                        if (current != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            sharedText = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }

                chooser = new Intent(Intent.ACTION_SEND);
                chooser.setType("text/plain");
                chooser.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(chooser);

                success = true;
                break;
            }
            // Stop sends the service its stop action when a service reference exists, and the item
            // counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                success = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat choices need a playlist, and without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    success = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    success = true;
                }

                break;
            }
        }


        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                success = true;
            }
        }

        return success;
    }


    /**
     * Saves the list position and player state each time the screen leaves the foreground; onPause
     * also ends any pending retain, because a configuration change retains the instance before
     * this runs again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }


    /**
     * Fills dialog 2 from the stored track info fields, or for dialog 3 starts the fetch that
     * matches the pending item's kind and returns at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The fields are filled only while the info dialog is marked as showing and its
                // view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title is replaced by a placeholder string, so the title
                            // line is never blank.
                            String title = trackInfoTitle;
                            if ((title == null) || (title.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }

                        // Each optional section (artist, album, year, stream status, description)
                        // has a heading, a rule and a text view; all three are shown together when
                        // the text is non-empty and are removed from the layout otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View underline = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        underline = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        underline = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        underline = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        underline = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a post, because the scroll
                                // view has no content height until layout has run.
                                final ScrollView scroll = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                    }

                }
                break;
            }
            // Dialog 3 starts the fetch for pendingInfoItem. Every path ends in showTrackInfo,
            // which closes this dialog and opens dialog 2, or in a posted removeDialog when no
            // item is pending.
            case 3: {
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    // A live stream is probed only when its uri differs from lastBadHtml;
                    // otherwise the info dialog opens with an empty result and no request is made.
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onMetadataLoaded(DownloadResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }

                    // Non-stream items are split into bundled assets and remote files below.
                    pendingInfoItem = audioItem;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onMetadataLoaded(DownloadResult result) {
                            showTrackInfo(audioItem, result);
                        }
                    };


                    // Assets are read through a file descriptor; the path is prefixed with the
                    // playlist's folder when one is set. For example, folder birds and uri a.mp3
                    // give birds/a.mp3.
                    if (audioItem.isAsset()) {
                        String path;
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor descriptor = assetManager.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets an info dialog; a null
                            // result makes fillTrackInfo use only the item's own title and
                            // description.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Remote file.
                    CacheInfoTask urlTask = new CacheInfoTask(callback);
                    // Remote files go through the cache-aware fetch, keyed by uri.
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a post that runs after this callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }


    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem((getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts from the OFF entry and is replaced for the other two modes.
                int id = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Finishes a sound request after the storage permission prompt. Request codes 1 to 3 are the
     * pendingRequestCode values passed in checkStoragePermissionThenSet; an empty result array
     * means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared on every path, including codes that belong to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }


    /**
     * On returning to the screen, an expandable list is refreshed according to the status the
     * manager last stored: an expanded but unsaved list is expanded again, and a saved one is
     * reloaded if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();


        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154697_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back, so a recreated activity can restore the dialog
     * state, the refresh progress and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under the name StartProgressWhenActionReady, which is the key onCreate reads back
        // into refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to the audio service once per start, registers the three local receivers, and
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        // Bind to the audio service.
        Intent intent;

        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);


        // bindRequested stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                    null, this, AudioService.class);
            // AUTO_CREATE creates the service if needed; the START action and player type 0 travel
            // with the bind intent.
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations stay paired across start and stop.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's load, expansion, save and error results for this screen's
        // playlist prefix.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resets or refreshes the controls for the current service state, which matters when the
        // service reference survived a stop.
        updateControls();
    }


    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds,
     * unregisters, and clears cached views so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (playlistExpandable) {
            if (!Audio154697_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is unbound; a bind still waiting for its connection keeps
        // bindRequested until then.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updateControls fetch the now-playing title from
        // the service again.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }


    /**
     * Colours the controls bar with the toolbar's swatch colour when one is given (-1 means none)
     * and recolours the controls with its text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = ((LinearLayout) findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Derives the active colour from the given text colour, or from the toolbar theme's foreground
     * when the argument is -1, and derives an inactive tint from that. Play, pause, previous, next
     * and the labels use the active colour; the shuffle and repeat indicators start with the tint
     * and are raised to the active colour by their update methods when their mode is on.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, id));
            }
        } else {
            accentColor = textColor;
        }

        // The tint falls back to the active colour when the theme attribute cannot be resolved.
        tintColor = accentColor;

        int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, id), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // later set their final colour.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }


    /**
     * Builds the sentence used when sharing a track. With a title it appends whichever of artist,
     * album and year exist in parentheses, and then the uri for remote items. For example, title
     * Song, artist A and year 1999 give Song (A, 1999). Without a title it uses the uri. The
     * result is always formatted into the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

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

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Mode preferences live in one named file, separate from the activity-private file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Reads the saved shuffle mode; the default stored name is SEQUENTIAL. A stored name that is
     * not a ShuffleMode constant makes valueOf throw. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String pref = settings.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(pref);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Reads the saved repeat mode in the same way as the shuffle mode, with OFF as the default
     * name.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String pref = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(pref);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }


    /**
     * Applies a shuffle mode to this list and to the service's list, updates the icon, stores the
     * choice and shows a toast if one is given.
     */
    private void setShuffleMode(ShuffleMode aMode, String aToast) {
        if (playlist != null) {
            playlist.shuffleMode = aMode;
            if (aMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = aMode;
            if (aMode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or its order
                // differs from the local one. When the service holds the same instance that was
                // just shuffled, the order is already shared and it is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    // Lists have different tracks, so shuffle this one.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(aMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", aMode.name());
                // commit writes synchronously, so the new mode is stored before any later read of
                // the preferences.
                editor.commit();
            }
        }

        if (aToast != null) {
            if (aToast.length() > 0) {
                showToast(aToast);
            }
        }
    }


    /**
     * Applies a repeat mode to the service, through its setter, and to this list, then updates the
     * icon, stores the choice and shows a toast if one is given.
     */
    private void setRepeatMode(RepeatMode aMode, String aToast) {
        if (audioService != null) {
            audioService.setRepeatMode(aMode);
        }
        if (playlist != null) {
            playlist.repeatMode = aMode;
        }
        updateRepeatIcon(aMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aMode.name());
                editor.commit();
            }
        }

        if (aToast != null) {
            if (aToast.length() > 0) {
                showToast(aToast);
            }
        }
    }


    /**
     * Ignores null or empty messages; the single Toast is created lazily and reused.
     */
    private void showToast(String aMessage) {
        if (aMessage != null) {
            if (aMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(aMessage);
                    toast.show();
                }
            }
        }
    }


    /**
     * Asks SetRingtoneService to install a row as a ringtone, notification or alarm sound.
     * External storage must be mounted, the row must exist and must not be a live stream, and a
     * ringtone also needs telephony; each failed check shows a toast instead.
     */
    private void setItemAsSound(int itemIndex, int aSoundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    // Don't set live stream as a sound.
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types, which are
                        // the only values passed in from this class.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(aSoundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On a device without telephony, don't set ringtone.
                    if ((!hasTelephony()) &&
                            (aSoundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the whole item plus the playlist's folder, so it can
                    // locate bundled files.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", aSoundType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(aSoundType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Set the text to show for the total time.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Expand playlist.
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild this playlist from its resource arrays and to save the
        // result, and shows refresh progress until PLAYLIST_EXPANDED or an expansion error
        // arrives.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio154697_PlaylistManager.class);

        // A list without tracks but carrying this screen's name, id and saved modes is stored as
        // the manager's current list; the manager expands from it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio154697/playlist_623573_341420_154697";

        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio154697_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed as resource ids, which the manager resolves itself.
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154697_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154697_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154697_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154697_track_types);

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154697_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }


    /**
     * Attaches the list to the RecyclerView, creating the adapter the first time and swapping the
     * list afterwards, restores the scroll position, and runs any pending auto-play.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio154697));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState into the activity-private preferences, a file
        // separate from getPrefs.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a list and a service. Otherwise the requests stay in place for
        // onServiceConnected, which applies the same rules.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Playback starts only over a stopped player or one paused on another list; the
                // request is consumed even when it is refused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending auto-play there is nothing to do, and the
                // flags are left as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }


    /**
     * Second step of a sound request: ensures external storage write permission, then sets the
     * sound. The request is stored first, because the rationale dialog and the system prompt both
     * finish in callbacks that read it back.
     */
    private void checkStoragePermissionThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is already granted the sound is set at once and the pending request
        // is cleared, since no callback will follow.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Permission granted.
            switch (requestCode) {
                case 1: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
            return;
        }

        // Permission denied or not yet asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system says an explanation is due, a confirm dialog comes before the
            // prompt. Its OK button requests the permission with the stored request code, and
            // cancel or dismissal drops the request.
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Audio154697.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            };

            showConfirmDialog(message, listener, cancelListener);
            return;
        }

        // Without an explanation, the prompt is shown directly; onRequestPermissionsResult
        // receives the same request code.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }


    /**
     * Asks the manager to read this screen's saved playlist file. A file older than aMaxAge
     * milliseconds is not used, and PLAYLIST_NOT_LOADED then triggers an expansion.
     */
    private void loadPlaylist(long aMaxAge) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.action.LOAD", null,
                this, Audio154697_PlaylistManager.class);

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154697_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
        startService(intent);
    }


    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
     * to the separate listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * A null uri is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }


    /**
     * A file counts as cached only with a connected cache service, a non-empty name, and an
     * existing file at the path that service builds.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Turns an item and an optional stream result into the dialog fields. The result is compared
     * by reference with the shared empty result, so only a real result adds the song title and the
     * stream status block. Artist, album and year are always cleared, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineBreak = System.getProperty("line.separator");
            // The song title reported by the stream goes under the item title after a blank line.
            // For example, Station and Song give Station, an empty line, then Song.
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + lineBreak + lineBreak + result.getSongTitle()
                    : item.title;
            // A non-zero status reads as online. Listener counts, peak, maximum and bitrate
            // follow, one per line.
            shoutcast = getString((result.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineBreak
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineBreak
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineBreak
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineBreak
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
     * fields, resets the scroll offset and opens the info dialog. Fetch callbacks may arrive off
     * the UI thread, which is why the dialog work is posted.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult page) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, page);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * A missing telephony service is treated as telephony being present, so only an explicit
     * PHONE_TYPE_NONE hides ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * First step of a sound request on devices that need it: explains the need for write-settings
     * permission, then opens the system screen for this package. The result comes back through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:  {
                        // Declining or dismissing drops the stored request, so a later permission
                        // result cannot act on it.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;

                        break;
                    }

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }


    /**
     * Expands the refresh item's action view when the item exists. Otherwise refreshAnimating
     * records the request so that onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean animating = true;
        if (refreshMenuItem != null) {
            animating = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = animating;
    }


    /**
     * Collapses the refresh progress if the menu item exists and clears any request still waiting
     * for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }


    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }


    /**
     * Starts playback of the given track through the audio service.
     */
    private void playTrack(int currentIndex) {
        // Track the new playlist item index
        if (playlist != null) {
            // The current index is set before the service receives the list, so the service starts
            // on the chosen track.
            playlist.setCurrentIndex(currentIndex);
        }

        // The item is taken from the adapter; with no adapter or no item at that index, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem =
                (adapter == null) ? (null) : ((AudioItem) adapter.getItem(currentIndex));

        // Playing needs a service reference; without one the call only moves the current index.
        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", currentIndex);
                startService(intent);

                // Clearing trackTitleView makes the next updateControls replace the title with the
                // new now-playing text.
                trackTitleView = null;
                // If the screen is not bound, it binds again with the play intent so that
                // onServiceConnected reconciles the list; otherwise the controls are refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, 0x0001);
                } else {
                    updateControls();
                }
            }
        }
    }


    /**
     * Stores this list in the manager's static slot before sending SAVE, because the manager saves
     * its current list to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154697.PlaylistManager.action.SAVE", null, this,
                Audio154697_PlaylistManager.class);

        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154697_playlist.json");
        Audio154697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Builds the analytics event name from the lowercased category, giving audio_event.
     */
    private static String getEventName() {
        String category = "Audio";
        category = category.toLowerCase();
        String name = category + "_" + "event";
        return name;
    }


    /**
     * Looks up the elapsed-time label on first use and ignores the call if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Records the text in statusText before touching the view, so the saved state and the no_track
     * checks see it even without a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);

        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service's list matches this one, whether or not the service is actually
     * playing; the receivers and controls use it to ignore broadcasts about other lists.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.matches(servicePlaylist)) {
            return true;
        }

        return false;
    }


    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up again each time because onStop drops it. When the service is absent or
     * busy with another list, everything is reset to an idle look.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingThisPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // The idle path also redraws the list so that rows drop their playing markers.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // From here the service is known to hold this list.
        progressBar.setEnabled(true);

        if (audioService.hasTrack()) {
            progressBar.setMax(audioService.getDuration());

            // trackTitle may be unset.
            // statusText mirrors trackTitle.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only when it is unset or shows the placeholder, so an
                // error message set by the receiver is kept.
                setTrackTitle(audioService.getNowPlayingText());
            }


            // A position of -1 means none is known, so the bar shows 0 and the label 0:00; the
            // total time is treated the same way.
            int seekPosition = audioService.getPosition();
            String seekClock = "";
            if (seekPosition != -1) {
                progressBar.setProgress(seekPosition);
                seekClock = TimeFormatter.format(seekPosition);
            } else {
                progressBar.setProgress(0);
                seekClock = "0:00";
            }

            setCurrentTime(seekClock);

            String totalClock = "";
            int total = audioService.getDuration();
            if (total != -1) {
                totalClock = TimeFormatter.format(total);
            } else {
                totalClock = "0:00";
            }
            setTotalTime(totalClock);

            // Starts the once-a-second position updates while the service plays.
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            progressBar.setProgress(0);
        }

        // Dragging the bar seeks only when the service plays this list, but the elapsed-time label
        // follows the thumb either way.
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String clockText = TimeFormatter.format(progress);
                        setCurrentTime(clockText);
                    }
                }
            }


            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        progressBar.setOnSeekBarChangeListener(changeListener);

        // Play or pause is shown from the service's playing state; updatePlayPauseButtons checks
        // again that the list matches.
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Shows pause only while this list is playing, and play in every other case; exactly one of
     * the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
     * Stops the blink and leaves the label visible, because the blinker may have stopped in its
     * hidden phase.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint, while SHUFFLE keeps the
     * current drawable and uses the active colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (indicator != null) {
            int color = tintColor;
            switch (mode) {
                case SEQUENTIAL: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = tintColor;
                    break;
                }
                case SHUFFLE: {

                    color = accentColor;
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    return;
                }

            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Picks the repeat drawable and colour: OFF shows the plain icon in the inactive tint,
     * ONE_TRACK shows the repeat-one icon in the active colour, and ALL_TRACKS shows the plain
     * icon with the final filter in the active colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = tintColor;
            switch (mode) {
                case OFF: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);

                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);

                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    int base = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(base);

                    color = accentColor;
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    return;
                }

            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the list's
     * player state and current track, in the activity-private preferences. refreshListAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }


        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor state = settings.edit();
            if (state != null) {
                state.putInt("listIndex", index);

                // Save playlist position and state
                if (playlist != null) {
                    state.putString("playerState", playlist.playerState.name());

                    // Save current track index.
                    state.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously; this runs from onPause and from the refresh action.
                state.commit();
            }
        }
    }


    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Updates the player UI from the service's local broadcasts. Every broadcast is dropped unless
     * the service holds this screen's list, so activity in another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();

            // Is the action relevant for this playlist?
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra holds a PlaybackState name and the switch maps it to the controls;
            // after any state change the list is redrawn so the row markers follow.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = aIntent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                aIntent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(stateName)) {
                    // While preparing, the title changes to the new track, pause is shown and the
                    // time resets, before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // A pause makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the position updates.
                    case Playing: {
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before it is reset.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A real title is blanked on stop, but the no_track placeholder is left as
                        // it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = aIntent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);

                    String seekClock = TimeFormatter.format(seekPosition);
                    setCurrentTime(seekClock);
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local statusText hides the field, which is why the field is reached through
                // Audio154697.this below.
                String statusText = aIntent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. Non-empty text is blanked while the service
                // is stopped and a real title is showing, so a stopped player does not show a
                // stale title.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == PlaybackState.Stopped)) {
                            if (Audio154697.this.statusText != null) {
                                if (!Audio154697.this.statusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; because it is not the placeholder,
                // updateControls keeps it until a new title arrives.
                String msg = aIntent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


}
