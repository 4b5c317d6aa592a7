/*
 * Shows a list of audio tracks with transport controls, and drives a bound playback service from
 * it. The list comes from resource arrays or, when expandable, from a playlist manager service
 * that replies by local broadcasts. onStart binds the service and registers three local receivers;
 * onStop undoes both, so broadcasts only reach a started screen. The activity's Playlist is pushed
 * to the service when playback starts or a loaded list matches; shuffle and repeat modes persist
 * in preferences. Context actions assign ringtones after permission checks, share, download and
 * show track info.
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
 * Serves as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu listener. Every position those callbacks receive is used directly as an index
 * into playlist, so the adapter and playlist must list tracks in the same order.
 */
public class Audio154686 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Runs on every start, including after onRestart. The serviceBound and serviceStarted pair
     * keeps a second bind from being issued while one is outstanding; onStop clears both after
     * unbinding so the next start binds again. Each receiver field is null-checked before
     * registering, and onStop nulls them after unregistering, so a receiver is never registered
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start rather than once in onCreate, so the current stored value is used
        // each time the screen comes back.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            // Set before binding so that a later onStart skips the bind until onServiceConnected
            // sets serviceBound or onStop resets both flags.
            this.serviceStarted = true;
            // The action and player-type extra travel to the service's onBind; binding does not
            // run onStartCommand, so playback commands in this class are sent separately with
            // startService.
            Intent action = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", (Uri) null, this, AudioService.class);
            action.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            // The service reference arrives asynchronously in audioConnection.onServiceConnected;
            // until then audioService keeps whatever value it had, which is null on the first
            // start of this instance.
            bindService(action, this.audioConnection, 1);
        }
        // Listens for the five actions the audio service broadcasts. AudioServiceReceiver drops
        // every one of them unless this screen's playlist is the one the service currently holds.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            // Under IntentFilter matching, an intent with no categories still matches a filter
            // that lists DEFAULT, so this category does not shut out plain broadcasts.
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        // Outcome broadcasts from SetRingtoneService, which setAs starts.
        if (this.ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, audioFilter);
            }
        }
        // Replies from the playlist manager: LOADED and EXPANDED replace the activity's playlist,
        // NOT_LOADED triggers an expansion and ERROR may stop the refresh animation.
        if (this.playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, audioFilter);
            }
        }
        // Called before the bind completes, so on a first start this shows the idle state; on a
        // later start it uses the service reference kept from the earlier binding, and
        // onServiceConnected redraws again once bound.
        refreshPlaybackUi();
    }

    /**
     * Stays -1 until onCreate resolves the theme accent. The fallback share text is built from a
     * label derived from this value.
     */
    int accentColor = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onStop has unbound; nearly every use null-checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound tracks a live connection while serviceStarted marks a bind already requested;
     * onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Both -1 means no set-as request is pending. They carry the requested sound type and row
     * across the rationale dialog, the system permission prompt and the write-settings screen, and
     * each path that ends a request resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; its background loops check isCancelled before each item.
     */
    private Audio154686.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, -1 when absent, while
     * autoPlayPending asks for track 0 on a fresh launch. Whichever of setupRecyclerView and
     * onServiceConnected first has both a playlist and a service consumes and clears them, so
     * auto-play is attempted at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by cacheConnection. The download and delete actions fall back to starting the cache
     * service with an intent while this is null; cancelling a download needs it.
     */
    private AudioCacheService cacheService;
    private boolean retainingConfig;
    /**
     * The activity's own list. It is replaced by the service's instance in onServiceConnected when
     * they match, and by the manager's current playlist in PlaylistManagerReceiver, so code must
     * not keep an older reference across those callbacks.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the tracks go through the playlist manager instead of being built in onCreate;
     * saved in instance state and consulted by onStop and onRestart.
     */
    private boolean playlistExpandable;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper for the parent-reachability
     * check.
     */
    private static AndromoActivity.ActivityState navigationHelper = new AndromoActivity.ActivityState();
    /**
     * Keeps the refresh entry in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * Last text given to setTrackTitle. Several checks compare it with the no_track string to tell
     * the idle title from a real one, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * replays it, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * Default until onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * applyThemeColors updates both. activeColor tints play, pause, skip and time views and the
     * active mode icons; inactiveColor tints the idle mode icons.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Private and only read in this class, so each stays true. The first three gate the sound
     * entries of the context menu, shareEnabled the share entry, and shareActionEnabled the share
     * action of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker on each tick to alternate the current-time label's visibility.
     */
    private boolean timeVisible = false;
    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Snapshot the track info dialog displays. showTrackInfo fills these, onSaveInstanceState
     * saves them and onCreate restores them, so a dialog restored after recreation shows the same
     * content and scroll position.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and saved
     * under GettingTrackInfo, so onCreate can tell a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Dialog ids for showDialog: UI_TRACK_INFO_DIALOG shows the gathered info, this one shows
     * progress while a task fetches it.
     */
    private static final int UI_GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Compared by isNewHtml with a live stream's URI, and saved and restored across recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Merged into the shared cache file each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio154686_cache.dat";
    /**
     * The three set-as request codes. onContextItemSelected maps menu groups 1, 2 and 3 onto them,
     * and they come back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    private static final int UI_TRACK_INFO_DIALOG = 2;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, well inside int range; it is widened to long
     * when passed to loadPlaylist.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it, and
     * onCreate uses it to request a maximum age of 0 when loading.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return Audio154686.navigationHelper.isReachable(this, "material");
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio154686_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    private static boolean isCacheVerbose() {
        return false;
    }
    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a null manager is
     * treated as having one. The result hides the ringtone context entry and is checked again in
     * setAs.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Builds the share text for one item. With a title, the present album, artist and year follow
     * in brackets in that order, comma-separated: title "Dawn", no album, artist "Lark", year
     * "1999" gives "Dawn (Lark, 1999)". Remote items then get a space and their URI. Without a
     * title the URI alone is used. The result always goes through the listening_to string, even
     * with an empty pattern.
     */
    private String describeItem(AudioItem item) {
        String pattern = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three parts is non-empty, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                if (item.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                pattern = t;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    pattern = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, pattern);
    }
    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid index with an
     * item, a non-live item, and telephony for the ringtone case. The first failing check shows a
     * long toast and nothing else happens; only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setAs(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // typeLabel throws for any type other than the three RingtoneManager
                        // types, so the messages that name the type need a valid one.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Stores the request first so later callbacks can resume it. Three outcomes: an already held
     * permission runs setAs now and clears the request; a rationale case shows a confirm dialog
     * whose OK asks the system; otherwise the system prompt is shown directly. Both prompts end in
     * onRequestPermissionsResult, which reads the stored track index.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // A nonzero check result sends the request through a prompt; zero runs setAs at once
        // below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs later, so it reads the stored request code
                                    // rather than the method parameter.
                                    ActivityCompat.requestPermissions(Audio154686.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio154686.this.permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel or any other button abandons the request.
                                default:
                                    Audio154686.this.permissionRequestCode = -1;
                                    Audio154686.this.permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio154686.this.permissionRequestCode = -1;
                            Audio154686.this.permissionTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // A request code outside the three known ones does nothing here, but the stored
            // request is still cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    this.setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    this.setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                    this.setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }
    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException before a string is fetched.
     */
    private String typeLabel(int type) {
        int labelResourceId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(labelResourceId);
    }
    /**
     * Passes the stored file name and maxAge to the manager service. Its reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.LOAD", (Uri) null, this, Audio154686_PlaylistManager.class);
        loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154686_playlist.json");
        loadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }
    /**
     * Puts a playlist built with name, source, current modes and id into the manager's static
     * slot, then asks the service to fill it from the four track resource arrays and save it
     * afterwards. The refresh animation starts here and stops on PLAYLIST_EXPANDED, on an
     * ERROR_EXPANDING status, or in onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio154686_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio154686/playlist_623573_341420_154686";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        // The class name is the playlist id, the same id the non-expandable path in onCreate
        // assigns.
        playlistBuilder.id = this.getClass().getName();
        Audio154686_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154686_track_files);
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154686_track_titles);
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154686_track_descriptions);
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154686_track_types);
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154686_playlist.json");
        expandIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }
    /**
     * Hands the activity's playlist to the manager through its static slot and starts a save into
     * the same file name loadPlaylist reads.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.action.SAVE", (Uri) null, this, Audio154686_PlaylistManager.class);
        saveIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154686_playlist.json");
        Audio154686_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    /**
     * Writes the first fully visible row, plus player state and current index when a playlist
     * exists, into this activity's own preferences. setupRecyclerView scrolls back to listIndex;
     * this class reads back only that key.
     */
    private void savePositionState() {
        if (this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, as with an empty list;
            // the stored index then becomes 0.
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity";
        return this.getSharedPreferences(prefsName, MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE with OFF as the default; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. When no mode was read it falls back to the
     * playlist's, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same pattern for PLAYLIST_MODE: SEQUENTIAL as the default, then the playlist's, the
     * service's, and SEQUENTIAL as the fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to both the activity's playlist and the service's, updates the icon,
     * persists it and optionally toasts. Choosing SHUFFLE reorders; choosing SEQUENTIAL only sets
     * the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceOrderedPlaylist = null;
        if (this.audioService != null) {
            serviceOrderedPlaylist = this.audioService.getPlaylist();
        }
        if (serviceOrderedPlaylist != null) {
            serviceOrderedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist the service list is always reshuffled; otherwise only
                // when hasSameOrder reports an order different from the activity's, which skips a
                // second shuffle when the two already agree.
                boolean newShuffle = this.playlist != null ? !serviceOrderedPlaylist.hasSameOrder(this.playlist) : true;
                if (newShuffle) {
                    serviceOrderedPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Null or empty text shows no toast; menu-driven changes pass null.
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }
    /**
     * Sets the service's mode through its setter and the playlist's field directly, then updates
     * the icon and persists REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }
    /**
     * False when either side is missing; otherwise Playlist.matches decides whether the service is
     * working on this screen's list. Seek forwarding, button state and broadcast handling all
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    /**
     * Requires a bound cache service and a non-empty name, then checks the resolved path on disk.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    /**
     * Redraws the player bar from the service. The seek bar is looked up on each call because
     * onStop nulls it. With the service on this playlist, the bar spans the track duration, the
     * labels show position and duration, and progressUpdater is scheduled one second out while
     * playing. Otherwise every control returns to the idle state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no title view is cached yet, nothing was
                    // shown, or the idle text is shown, so an error or status set by a broadcast
                    // is not overwritten. playTrack nulls the view to force this rewrite.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText = null;
                    // A position of -1 from the service shows progress 0 and "0:00"; the duration
                    // below is treated the same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    String durationText = null;
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    this.setTotalTimeText(durationText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. A user drag always updates the time
                // label but seeks only while the service plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && Audio154686.this.audioService != null) {
                                if (Audio154686.this.isPlayingThisPlaylist()) {
                                    Audio154686.this.audioService.seekTo(progress);
                                }
                                Audio154686.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                        @Override public final void onStartTrackingTouch(SeekBar seekBar)   {

                        }
                        @Override public final void onStopTrackingTouch(SeekBar seekBar)    {

                        }
                    }
                );
                // isPlaying is filtered again by isPlayingThisPlaylist inside
                // updatePlayPauseButtons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Looks the label up once and caches it; onStop does not clear this view, unlike the title
     * view and the seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Same lookup-and-cache pattern for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * SEQUENTIAL and any other mode restore the plain shuffle drawable with the inactive tint;
     * SHUFFLE keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint, ALL_TRACKS the same
     * icon in the active tint, and ONE_TRACK the repeat-one icon in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Both icons follow the stored preferences rather than the playlist's fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * is on this playlist, play otherwise. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackState = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playbackState) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playbackState) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Zeroes the progress and the current time, leaving the total-time label as it was.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    /**
     * statusText is updated even when no title view exists, so the saved instance state keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    /**
     * Starts alternating the current-time label; used for the paused state.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    /**
     * Stops the blinker and forces the time label visible, since stopping can land on the
     * invisible phase. Nothing happens while the time view has not been looked up yet.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * False for null and for a value equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
    /**
     * Hands newPlaylist to the service while carrying over the service's current track and player
     * state; nothing happens without a service or a new list. Callers assign this.playlist =
     * newPlaylist first, so the equality test compares the service's list with the new one. If the
     * service holds an unequal list that does not match the new one, the service keeps its list
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // Index carry-over runs only when the service's list is not equal to the new one.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If we have a matching item at the same index, go with that
                    int oldPos = oldPlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, that item is
                    // looked up in the new list by item and then by URI: an item at index 3 in the
                    // old list found at 5 in the new one moves the new list's cursor to 5. An
                    // index the new list rejects as invalid leaves its cursor unchanged.
                    if (oldPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPos), this.audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = this.audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            oldPos = newPlaylist.indexOf(oldAudioItem);
                            if (oldPos == -1) {
                                oldPos = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        } else {
                            oldPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldPos)) {
                        newPlaylist.setCurrentIndex(oldPos);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Resets startPosition to 0 after the hand-over, as every setPlaylist call in this
            // class does.
            this.audioService.startPosition = 0;
        }
    }
    /**
     * Background task that reconciles the cache service's per-item records with files on disk and
     * with what the service is playing, returning whether any record changed. owner must be
     * assigned before execute, since doInBackground reads owner's fields directly. onPostExecute
     * redraws the list only for an uncancelled run that changed something; onStop cancels it and
     * each loop stops at the next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio154686 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // The names are kept as they are: the first holds whether caching is enabled, the
                // second whether automatic downloading is.
                boolean isWifi = CacheSettings.isCacheEnabled();
                boolean isWifiAndPower = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // For another playlist a placeholder from AudioItem.empty() is compared; rows
                    // only get playing or paused marks below when samePlaylist is true.
                    AudioItem currItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentItem = item.isSameAs(currItem);
                            if (this.owner.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(fileName);
                                // A record marked downloaded loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && this.owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.owner.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only with auto-download on, and
                                // never for live streams or items that are not downloadable.
                                if (isWifiAndPower && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs whether or not the
                            // cache service already had a record for the row.
                            if (samePlaylist && currentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and the DOWNLOADED state
                    // are reconciled; items already consistent hit continue and leave changed
                    // alone.
                    int n = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (this.owner.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (isWifi && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && this.owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object o) {
            // Redraws only when the run was not cancelled and reported a change.
            Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    /**
     * Receives the audio service's local broadcasts. Every action is ignored unless
     * isPlayingThisPlaylist is true, so broadcasts about another list leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio154686.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                // Preparing shows the now-playing text and the pause button, and zeroes the
                // progress and time.
                case Preparing:
                    if (Audio154686.this.audioService != null) {
                        String trackTitle = Audio154686.this.audioService.getNowPlayingText();
                        Audio154686.this.setTrackTitle(trackTitle);
                    }
                    Audio154686.this.updatePlayPauseButtons(true);
                    Audio154686.this.resetBlink();
                    if (Audio154686.this.seekBar != null) {
                        Audio154686.this.seekBar.setProgress(0);
                    }
                    Audio154686.this.setCurrentTimeText("0:00");
                    break;
                // Playing redraws everything through refreshPlaybackUi, which also restarts the
                // once-a-second progress updates.
                case Playing:
                    Audio154686.this.refreshPlaybackUi();
                    Audio154686.this.updatePlayPauseButtons(true);
                    Audio154686.this.resetBlink();
                    break;
                // Paused switches to the play button and blinks the time label.
                case Paused:
                    Audio154686.this.updatePlayPauseButtons(false);
                    Audio154686.this.startBlink();
                    break;
                // Stopped clears progress and blanks the title unless it already shows the idle
                // text.
                case Stopped:
                    Audio154686.this.resetSeekBar();
                    Audio154686.this.updatePlayPauseButtons(false);
                    Audio154686.this.resetBlink();
                    if (Audio154686.this.statusText != null && !Audio154686.this.statusText.equals(Audio154686.this.getString(R.string.no_track))) {
                        Audio154686.this.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = Audio154686.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio154686.this.seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    Audio154686.this.seekBar.setProgress(seekPos);
                    Audio154686.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text falls back to the idle string; while the service is
                // stopped and a real title is shown, the title is blanked instead, matching the
                // Stopped case.
                String statusText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = Audio154686.this.getString(R.string.no_track);
                } else if (Audio154686.this.audioService != null && Audio154686.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio154686.this.statusText != null && !Audio154686.this.statusText.equals(Audio154686.this.getString(R.string.no_track))) {
                    statusText = "";
                }
                Audio154686.this.setTrackTitle(statusText);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                // Shows the message in the title slot; a null message changes nothing.
                String error = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio154686.this.setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Runs when a metadata task finishes, or directly with an empty result. Clearing the loader
     * and pending item first marks the fetch as over. The UI work is posted to mainHandler so it
     * runs on the main thread: it removes the progress dialog, stores the fields onPrepareDialog
     * reads, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        Audio154686.this.removeDialog(Audio154686.UI_GETTING_TRACK_INFO_DIALOG);
                        String shoutcastInfo = "";
                        // DownloadResult.empty() is compared by reference, meaning "no metadata". Only
                        // real results add the stream title and listener lines.
                        if (result != null && DownloadResult.empty() != result) {
                            String lineSeparator = System.getProperty("line.separator");
                            // A non-empty song title is appended after a blank line: item "Radio"
                            // with song "Tune" gives "Radio", two line separators, then "Tune".
                            Audio154686.this.trackTitle = (result.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                            // Five lines: online or offline from a nonzero status, current and
                            // unique listeners, peak, maximum and bitrate.
                            shoutcastInfo = shoutcastInfo
                                + Audio154686.this.getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + Audio154686.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + Audio154686.this.getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + Audio154686.this.getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + Audio154686.this.getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            Audio154686.this.trackTitle = item.title;
                        }
                        Audio154686.this.trackShoutcast = shoutcastInfo;
                        // Artist, album and year are always blanked here, so those dialog sections
                        // stay hidden.
                        Audio154686.this.trackArtist = "";
                        Audio154686.this.trackAlbum = "";
                        Audio154686.this.trackYear = "";
                        Audio154686.this.trackDescription = item.description;
                        // The dialog opens scrolled to the top.
                        Audio154686.this.trackInfoScrollY = 0;
                        Audio154686.this.showingTrackInfo = true;
                        Audio154686.this.showDialog(UI_TRACK_INFO_DIALOG);
                        Audio154686.this.isNewHtml(item.uri);
                    }
                }
            );
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Saves list position and playback state on every pause, and clears the retention mark that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePositionState();
        this.retainingConfig = false;
    }
    /**
     * Persists the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds and resets both bind flags so onStart binds afresh, unregisters and nulls the
     * receivers so onStart registers them again, and nulls the cached title view and seek bar so
     * they are looked up again. audioService itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio154686_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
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
    /**
     * For an expandable list this reacts to the manager's last stored status: EXPANDED expands
     * again and SAVED loads with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154686_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }
    /**
     * Cancels an outstanding info task and drops the service reference before the base teardown.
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
    /**
     * Return from the write-settings screen. If access was granted and a request is stored, it
     * continues to the storage permission step; otherwise the request is dropped. Every result
     * still reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setAsWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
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
     * OK and Cancel share one listener that tells them apart by the button value; back or outside
     * taps go to the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder show = new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
        show.setOnCancelListener(onCancelListener);
        show.create().show();
    }
    /**
     * Stores the request, then on OK opens the system write-settings screen for this package; the
     * answer returns to onActivityResult under REQUEST_WRITE_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                            Audio154686.this.startActivityForResult(intent, Audio154686.REQUEST_WRITE_SYSTEM_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            Audio154686.this.permissionRequestCode = -1;
                            Audio154686.this.permissionTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio154686.this.permissionRequestCode = -1;
                    Audio154686.this.permissionTrackIndex = -1;
                }
            }
        );
    }
    /**
     * Reuses one Toast so quick repeated messages replace the text instead of queueing; null or
     * empty text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }
    /**
     * With the menu item present the action view is expanded and nothing stays pending; without it
     * the flag is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, even without a menu item.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }
    /**
     * Saves the pending info item, the dialog state and contents, the live scroll offset of an
     * open info dialog, the menu flags, expandability and the title text; onCreate reads the same
     * keys back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Runs before each display of a managed dialog. For the info dialog, each of the artist,
     * album, year, stream and description sections shows its heading, divider and text only when
     * its field is non-empty, and hides all three otherwise. For the progress dialog it starts the
     * metadata task, or removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case UI_TRACK_INFO_DIALOG: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title falls back to track_has_no_title when empty.
                        textView.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : this.getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the text has been laid
                            // out; only done when a description is shown.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio154686.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case UI_GETTING_TRACK_INFO_DIALOG: {
                // With no pending item there is nothing to wait for, so the dialog is removed;
                // posting lets the removal run after the dialog finishes showing.
                if (this.pendingTrackItem == null) {
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio154686.this.removeDialog(Audio154686.UI_GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }
                else {
                    final AudioItem item = this.pendingTrackItem;
                    // Live streams go to StreamInfoTask only when isNewHtml accepts the URI;
                    // otherwise the dialog opens at once with an empty result.
                    final boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            final TrackInfoTask.Callback trackLoadedListener = new TrackInfoTask.Callback() {
                                @Override
                                public final void onMetadataLoaded(final DownloadResult result) {
                                    Audio154686.this.showTrackInfo(item, result);
                                }
                            };
                            final StreamInfoTask loader = new StreamInfoTask(trackLoadedListener);
                            this.trackInfoLoader = loader;
                            loader.execute(new String[] { item.uri });
                            break;
                        }
                        this.showTrackInfo(item, DownloadResult.empty());
                        break;
                    }
                    else {
                        this.pendingTrackItem = item;
                        final TrackInfoTask.Callback trackLoadedListener2 = new TrackInfoTask.Callback() {
                            @Override
                            public final void onMetadataLoaded(final DownloadResult result) {
                                Audio154686.this.showTrackInfo(item, result);
                            }
                        };
                        // Bundled assets are opened from the playlist folder: folder "sounds" and
                        // URI "lark.mp3" give "sounds/lark.mp3"; an empty or missing folder uses
                        // the URI alone.
                        if (item.isAsset()) {
                            final AssetInfoTask loader2 = new AssetInfoTask(trackLoadedListener2);
                            this.trackInfoLoader = loader2;
                            try {
                                final String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                loader2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoLoader = null;
                                this.pendingTrackItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio154686.this.showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        // Every other item goes to CacheInfoTask with its URI.
                        final CacheInfoTask loader3 = new CacheInfoTask(trackLoadedListener2);
                        this.trackInfoLoader = loader3;
                        loader3.execute(new String[] { item.uri });
                        break;
                    }
                }
            }
            default: {
                break;
            }
        }
    }
    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved dialog and title state, then chooses where the playlist comes from. With the manager
     * idle, an expandable list is requested from it and a fixed list is built from resources right
     * away; with the manager busy, its result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // onStart registers receivers through this, so it must exist before the first start.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio154686_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }
        // Set when the saved state held an item whose info was still being fetched.
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is applied at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only for a fresh launch that did not come from a
        // notification.
        this.autoPlayPending = (bundle == null && !fromNotification);
        if (!Audio154686_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio154686_track_types, R.array.Audio154686_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long loadMax = 0L;
                // While an info dialog is showing or being fetched, the load asks for a maximum
                // age of 0; otherwise 24 hours.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    loadMax = 0L;
                } else {
                    loadMax = MAX_PLAYLIST_AGE_MILLISECS;
                }
                this.loadPlaylist(loadMax);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, and the list is shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio154686/playlist_623573_341420_154686";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio154686_track_files, R.array.Audio154686_track_titles, R.array.Audio154686_track_descriptions, R.array.Audio154686_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.setupRecyclerView();
            }
        } else {
            // The manager is busy; expandability is recomputed only on a fresh start, since a
            // recreated activity restored it from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio154686_track_types, R.array.Audio154686_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An ongoing expansion keeps the refresh animation going across recreation.
            if (Audio154686_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. If both playlist and service exist it handles pending auto-play: an explicit
     * track wins over the default track 0, and the track plays only when the service is stopped,
     * or paused while its list does not match this one. Both auto-play fields are cleared after
     * the attempt.
     */
    private void setupRecyclerView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio154686);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPos);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistChanged = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playlistChanged)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else {
                // Nothing pending means no auto-play at all.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playlistChanged = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playlistChanged)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    /**
     * Managed dialogs are created once per id and reused until removeDialog. Closing the info
     * dialog with OK or cancel clears showingTrackInfo; cancelling the progress dialog cancels a
     * running task and removes the dialog, so the next showDialog builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case UI_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        Audio154686.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(final DialogInterface dialogInterface) {
                                    Audio154686.this.showingTrackInfo = false;
                                }
                            }
                        );

                dialog = adb.create();
                break;
            case UI_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                if (Audio154686.this.trackInfoLoader != null) {
                                    Audio154686.this.trackInfoLoader.cancel(true);
                                    Audio154686.this.trackInfoLoader = null;
                                    Audio154686.this.pendingTrackItem = null;
                                    Audio154686.this.removeDialog(UI_GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );

                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * The share entry is shown as an action when enabled and removed otherwise; the refresh entry
     * exists only while refreshNeeded is set, and a pending animation is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Shuffle selections update the mode yet report unhandled, so the base class also receives
     * them. Repeat selections count as handled only with a playlist. Refresh saves the scroll
     * position before expanding. Anything left unhandled goes to the base class, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;

            case R.id.refresh:
                this.savePositionState();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus the URI of a remote item;
                // without a track it describes the playlist's current item; if still empty it
                // falls back to a label derived from the accent color.
                String shareSubject = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareSubject = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = this.playlist.getCurrentItem();
                        shareSubject = this.describeItem(item2);
                    }
                }
                if (shareSubject.length() == 0) {
                    shareSubject = this.getString(R.string.listening_to,
                            ThemeColors.getLabel(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareSubject);
                this.startActivity(shareIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeIcon = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeIcon != null) {
            SubMenu shuffleModeSubMenu = shuffleModeIcon.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int shuffleModeChoiceId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeChoice = shuffleModeSubMenu.findItem(shuffleModeChoiceId);
                if (shuffleModeChoice != null) {
                    shuffleModeChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatModeIcon = menu.findItem(R.id.repeat_mode);
        if (repeatModeIcon != null) {
            SubMenu repeatModeSubMenu = repeatModeIcon.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int repeatModeChoiceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeChoice = repeatModeSubMenu.findItem(repeatModeChoiceId);
                if (repeatModeChoice != null) {
                    repeatModeChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The three set-as codes resume setAs with the stored track index; other codes go to the base
     * class. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                // setAs runs only when the array is non-empty and its first entry is 0.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAs(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAs(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAs(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    /**
     * The menu item id is the row position and the group id picks the action. Groups 1 to 3 set
     * sounds, 4 shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and 19 deletes the cached file;
     * other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
            case 2:
            case 3:
                // A disabled sound type ends the action but still reports it handled.
                if ((groupId == 1 && !this.ringtoneEnabled) ||
                        (groupId == 2 && !this.notificationEnabled) ||
                        (groupId == 3 && !this.alarmEnabled)) {
                    break;
                }

                int requestCode = PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND;
                switch (groupId) {
                    case 1:
                        requestCode = Audio154686.PERMISSION_REQUEST_CODE_SET_RINGTONE;
                        break;
                    case 2:
                        requestCode = Audio154686.PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND;
                        break;
                    case 3:
                        requestCode = Audio154686.PERMISSION_REQUEST_CODE_SET_ALARM_SOUND;
                        break;
                }
                // Write-settings access is checked before storage permission, so
                // setAsWithPermission only runs once the first step has passed.
                if (this.canWriteSettings()) {
                    this.setAsWithPermission(requestCode, pos);
                } else {
                    this.requestWriteSettings(requestCode, pos);
                }
                break;
            case 4:
                // Shares one row's description; a missing playlist or item shows a toast instead
                // of sharing.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(pos);
                        if (item2 != null) {
                            String shareSubject = this.describeItem(item2);
                            if (shareSubject.length() == 0) {
                                shareSubject = this.getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareSubject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(pos);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the matching metadata task.
                        this.pendingTrackItem = item2;
                        this.showDialog(UI_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents differing only in extras are treated as the same and
                        // would reuse the first one's extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String queueTitle = audioItem.title;
                        // The play intent names the row, the playlist id, the manager prefix and
                        // the title, and carries a PendingIntent that starts a load of the saved
                        // playlist file.
                        Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio154686_PlaylistManager.actionPrefix());
                        if (queueTitle != null && !queueTitle.isEmpty()) {
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", queueTitle);
                        }
                        Intent loadIntent = Audio154686_PlaylistManager.createLoadIntent(this, "Audio154686_playlist.json");
                        playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the URI,
                            // autoplay and the play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    // Downloads a downloadable non-live row without auto-play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(pos);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, stop and restart act on the service only when the row is the current
                // index of the matching list the service holds.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    boolean isThisTrackPlaying = isCurrentPlaylist && this.playlist.isCurrentIndex(pos);
                    if (isThisTrackPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    boolean isThisTrackPlaying = isCurrentPlaylist && this.playlist.isCurrentIndex(pos);
                    if (isThisTrackPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    boolean isThisTrackPlaying = isCurrentPlaylist && this.playlist.isCurrentIndex(pos);
                    boolean updateUi = false;
                    // Restarting the current track seeks to 0 and clears its cached progress; any
                    // other row only has its cached progress reset. The list is redrawn when
                    // something changed.
                    if (isThisTrackPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                        }
                        updateUi = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                            updateUi = true;
                        }
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        // Deletes the cached copy directly, or by starting the cache service with
                        // a DELETE intent.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Moves the activity's cursor to pos, then with a service hands it the playlist and sends PLAY
     * for that index. The adapter lookup must return an item, or nothing is sent. Without a live
     * connection the service is also bound; otherwise the player bar is redrawn at once.
     */
    private void playTrack(int pos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", pos);
            this.startService(intent);
            // Nulling the cached title view makes the next refreshPlaybackUi rewrite the title
            // from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                // Binds with the play intent; serviceStarted is set first so onStart does not bind
                // a second time.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }
    /**
     * Play sends PLAY for the playlist's current index (0 without a playlist). Previous and next
     * go to the service when it plays this list; otherwise they only move the activity's cursor
     * and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                int posn = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", posn);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(
                        new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(
                        new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                this.startService(
                        new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                this.startService(
                        new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                this.playlist.next(advanceReason);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = this.getShuffleMode();
            String prompt = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                prompt = this.getString(R.string.audio_shuffle_is_on);
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, prompt);
            } else {
                prompt = this.getString(R.string.audio_shuffle_is_off);
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, prompt);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            String prompt = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    prompt = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(mode, prompt);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    prompt = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(mode, prompt);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    prompt = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(mode, prompt);
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing.
        if (position >= 0) {
            this.playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries use the group id for the action and the row position as item id, which
     * onContextItemSelected reads back. Track info appears only for a present item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Loads the content ad into its container again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * A toolbar color of -1 leaves the control bar background alone; the accent is passed on to
     * applyThemeColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }
    /**
     * n other than -1 becomes the active color; -1 derives it from the toolbar theme's foreground,
     * keeping the old value if the theme attribute resolves to 0. The inactive color is derived
     * from the active one through the same theme, or equals it without a theme. Play, pause, skip
     * and time views take the active tint; shuffle and repeat start inactive and are retinted per
     * mode later.
     */
    private void applyThemeColors(final int n) {
        if (n != -1) {
            this.activeColor = n;
        }
        else {
            final int a = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (a != 0) {
                this.activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, a));
            }
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat and shuffle modes, sync it into the service and refresh the
     * list and mode icons; LOADED also saves and redraws the player bar, while EXPANDED stops the
     * refresh animation whether or not a playlist arrived.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                int orderingChanged = 0;

                if (Audio154686.this.audioService != null) {
                    Playlist serviceOrderedPlaylist = Audio154686.this.audioService.getPlaylist();
                    // Computed before the activity playlist is replaced: a service with no list,
                    // or one matching the old list, is given the new list afterwards. A set flag
                    // implies audioService is non-null.
                    if (serviceOrderedPlaylist == null || serviceOrderedPlaylist.matches(Audio154686.this.playlist)) {
                        orderingChanged = 1;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio154686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio154686.this.getShuffleMode();

                Playlist currentPlaylist = Audio154686_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio154686.this.playlist = currentPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    Audio154686.this.playlist.repeatMode = repeatMode;
                    Audio154686.this.playlist.shuffleMode = shuffleMode;
                    Audio154686.this.syncServicePlaylist(Audio154686.this.playlist);
                    // setupRecyclerView can also start pending auto-play now that a playlist
                    // exists.
                    Audio154686.this.setupRecyclerView();
                    Audio154686.this.updateModeIndicators();
                    Audio154686.this.savePlaylistState();
                    if (orderingChanged != 0) {
                        Audio154686.this.audioService.setPlaylist(Audio154686.this.playlist);
                        Audio154686.this.audioService.startPosition = 0;
                    }
                    Audio154686.this.refreshPlaybackUi();
                    // A paused service on this list restarts the blinking time label.
                    if (Audio154686.this.audioService != null && Audio154686.this.isPlayingThisPlaylist()
                            && Audio154686.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio154686.this.startBlink();
                    }
                }

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int orderingChanged = 0;

                if (Audio154686.this.audioService != null) {
                    Playlist serviceOrderedPlaylist = Audio154686.this.audioService.getPlaylist();
                    if (serviceOrderedPlaylist == null || serviceOrderedPlaylist.matches(Audio154686.this.playlist)) {
                        orderingChanged = 1;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio154686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio154686.this.getShuffleMode();

                Playlist currentPlaylist = Audio154686_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio154686.this.playlist = currentPlaylist;
                    Audio154686.this.playlist.repeatMode = repeatMode;
                    Audio154686.this.playlist.shuffleMode = shuffleMode;
                    Audio154686.this.syncServicePlaylist(Audio154686.this.playlist);
                    Audio154686.this.setupRecyclerView();
                    Audio154686.this.updateModeIndicators();
                    if (orderingChanged != 0) {
                        Audio154686.this.audioService.setPlaylist(Audio154686.this.playlist);
                        Audio154686.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154686.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling, to stop the refresh animation; valueOf
                // throws for an unknown status name.
                String statusText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Updates the bar once a second from the service position, with -1 showing "0:00". It reposts
     * itself only while the service is playing, so pausing ends the cycle and refreshPlaybackUi
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
        }
    };

    /**
     * On connect it stores the service, redraws, restores blinking for a paused service on this
     * list, then reconciles lists: a non-empty service list matching this one replaces the
     * activity's and the adapter's list, so rows show the service's order and cursor; an empty or
     * missing service list receives the activity's list. Pending auto-play then follows the same
     * rules as setupRecyclerView, and the mode icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio154686.this.serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceOrderedPlaylist = audioService.getPlaylist();
                if (serviceOrderedPlaylist != null && serviceOrderedPlaylist.size() != 0) {
                    if (playlist.matches(serviceOrderedPlaylist)) {
                        playlist = serviceOrderedPlaylist;
                        audioService.startPosition = 0;
                        // setAutoStart receives the result of isCacheVerbose, which always
                        // returns false here.
                        audioService.setAutoStart(Audio154686.isCacheVerbose());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceOrderedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(Audio154686.isCacheVerbose());
                }
                boolean playlistChanged = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistChanged);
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
            updateModeIndicators();
        }
        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio154686.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to the shared cache file, then merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache(Audio154686.CACHE_FILENAME);
        }
        // Disconnect clears the bound flag and the pending cache task.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Applies the current visibility, then flips it, so successive ticks alternate visible and
        // invisible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
}
