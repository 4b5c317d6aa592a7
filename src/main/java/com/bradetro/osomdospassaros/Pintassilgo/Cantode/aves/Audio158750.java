/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, binds to AudioService for playback, and mirrors the service's state in a seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators. User taps and menu choices become
 * intents sent to AudioService, Audio158750_PlaylistManager, AudioCacheService and
 * SetRingtoneService. Results come back as local broadcasts handled by the inner receivers, which
 * update the shared fields playlist, audioService and statusText. onStart binds the service and
 * registers the receivers, and onStop undoes both, so code that needs the service must cope with
 * audioService being null until onServiceConnected runs. Shuffle and repeat modes persist in named
 * preferences, the list scroll position in the activity's own preferences, and track-info dialog
 * state in the saved instance Bundle.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the playlist rows. setupAdapter passes it to the PlaylistAdapter
 * constructor three times for that reason.
 */
public class Audio158750 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Checks whether this activity's parent is reachable
    private static AndromoActivity.ActivityState themeChecker = new AndromoActivity.ActivityState();

    // This activity's toolbar color
    private int toolbarColor;

    /**
     * -1 means the accent color is not resolved yet; onCreate replaces it with the theme accent
     * color. The share handlers pass it to ThemeColors.getLabel to build fallback text.
     */
    int accentColor = -1;

    // Ringtone type and track index kept for the asynchronous permission request callbacks
    private int permissionRequestCode = -1;
    /**
     * -1 in either field means no ringtone request is pending. onActivityResult resumes the
     * request only when both fields hold real values.
     */
    private int permissionTrackIndex = -1;

    // Player type is read from user preference in onStart().
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast. A new message replaces the text of the toast
     * already on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;

    // Active color for playlist indicators
    private int activeColor = Color.WHITE ^ 0x20000000;

    // In-active color for playlist indicators
    private int inactiveColor = Color.WHITE ^ 0x20000000;

    // Last html received as non-shoutcast response
    volatile String lastBadHtml;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceStarted marks that a bind was already requested, so onStart does not bind a second
     * time while a connection is still pending. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    // Properties
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags both adds its context menu entry in onCreateContextMenu and allows the
     * matching group in onContextItemSelected. shareMenuEnabled instead decides whether the
     * toolbar keeps its share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The receivers are created and registered with localBroadcast in onStart, then unregistered
     * and set to null in onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This is the list shown in the RecyclerView. It is replaced whenever the playlist manager
     * broadcasts a load or an expansion. It can become the very object the service holds when
     * onServiceConnected finds a matching list.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly. It decides whether onRestart reloads the playlist and onStop saves it, and
     * it survives rotation through the instance Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate for a fresh launch that was not opened from a notification. Whichever of
     * onServiceConnected or setupAdapter first has both a playlist and a service consumes it; it
     * plays track 0 only if the service is idle.
     */
    private boolean autoPlayPending;

    // Local broadcast manager used for the receivers
    private LocalBroadcastManager localBroadcast;

    /**
     * These view references are looked up lazily with findViewById and then cached. playTrackAt
     * and onStop set some of them to null so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so its runnables run on the UI
     * thread. showTrackInfo and the asset error path post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once consumed, whether or not the track
     * actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the last text put into the track title label, even when the label view is missing.
     * refreshControls and the receiver compare it with the no_track string before overwriting it,
     * and it is saved across rotation.
     */
    private String statusText;

    /**
     * Assigned in onCreate from R.id.recycler and then dereferenced directly by many methods
     * through recyclerView.getAdapter(). The layout must therefore provide that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when the activity hands over a non-configuration instance during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Menu item whose action view is expanded and collapsed to show refresh progress. It is null
     * until the options menu is built, and also when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that was requested before refreshItem existed, so
     * onCreateOptionsMenu can start the spinner later. It is also saved in the instance Bundle
     * under KEY_START_PROGRESS_WHEN_READY.
     */
    private boolean refreshAnimating;

    private TextView totalTimeView;

    /**
     * Content view inflated for the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Service instance taken from the binder. It is null until onServiceConnected and again after
     * onDestroy, which is why each use checks it first.
     */
    private AudioService audioService;
    /**
     * Receives the bound AudioService, hands it the screen's playlist or adopts the service's
     * matching one, and performs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service, so
            // this works only when the service runs in this process. The checks below allow the
            // reference to yield null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Controls are refreshed before the playlist handoff so the seek bar, time labels and
            // buttons reflect whatever the service is already doing.
            refreshControls();

            if (audioService != null) {
                // A paused session of this list starts blinking the current time again. Pause
                // broadcasts sent while the activity was stopped never reached the unregistered
                // receiver, so the blink state is rebuilt here.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // The service's start offset is reset to 0 and auto start is turned off as the
                    // list is handed over, so the list change by itself does not begin playback.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Service already has a playlist, so use it if it is the same list.

                    if (playlist.matches(activePlaylist)) {
                        // The activity adopts the service's instance so both sides share one
                        // Playlist object. The adapter is pointed at that object too, so its rows
                        // show the list the service updates.
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // sameList is computed again here because playlist may have just been replaced by
                // activePlaylist in the branch above.
                boolean sameList = playlist.matches(activePlaylist);
                // The service counts as idle when it is stopped, or when it is paused on a
                // different list. A paused session of this same list is left alone. Example:
                // paused on this list gives idle false, so the pending auto play is cleared
                // without playing.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // The intent's explicit track wins over generic auto play. Both flags are cleared
                // even when the service was busy, so auto play is not retried on a later
                // connection.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from the saved preferences, the same place
            // setShuffleMode and setRepeatMode store the user's choice.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * cacheService is used directly when set; the context-menu actions otherwise fall back to
     * intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            // The service reference is stored and the flag set before the cache files are selected
            // and merged.
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio158750_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Timer that alternates the visibility of current time
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    // Each tick applies the current timeVisible and then flips it, so successive
                    // ticks alternate VISIBLE and INVISIBLE. stopBlinking forces the label back to
                    // VISIBLE afterwards.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingCacheTask;

    /**
     * Polls the service about once per second while playing. Each run updates the seek bar and the
     * label, then schedules itself again only while the service reports playing. The loop
     * therefore ends by itself on pause or stop, and also once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service reports no position. The bar then gets -1, which
                    // SeekBar clamps to its minimum of 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting through the seek bar ties the callback to that view. refreshControls
                    // posts the first run when playback is active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Make a short description of an audio item
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts, appends the URI for remote
        // items, and uses the bare URI when there is no title. Example: title T, no album, artist
        // A and year Y give "T (A, Y)".
        String message = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one detail is present. With album B and
                // year Y but no artist, the steps give "T (" then "T (B" then "T (B, Y" and
                // finally "T (B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message = message + album;

                        if (hasArtist) {
                            message = message + ", " + artist;
                        }

                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasArtist) {
                        message = message + artist;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }

                    message = message + ")";
                } else {
                    message = title;
                }

                // Remote items also get their URI after a single space, for example "T (A)"
                // followed by a space and the URI.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Without a title the message is the URI alone, and it stays empty when the URI is
                // empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The description is passed as the argument of the listening_to format. An item with
        // neither a title nor a URI contributes an empty argument.
        return getString(R.string.listening_to, message);
    }

    // Set ringtone after obtaining storage permission from the user if needed.
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Save the parameters so the permission callbacks can use them.
        permissionRequestCode = ringtoneType;
        // The ringtone codes 1, 2 and 3 are also used as the permission request code, so
        // onRequestPermissionsResult can tell which ringtone type was being set.
        permissionTrackIndex = trackIndex;

        // Storage access is checked at run time. When it is already granted, the type is resolved
        // at once in the else branch and no callback is involved.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener. Only the positive
                                // button goes on to request the permission, using the saved type
                                // as the request code.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio158750.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Dialog was cancelled so clear the pending info.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog was cancelled so clear the pending info.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted. Resolve ringtone type and start the service.
            switch (ringtoneType) {
                // Maps this class's codes to RingtoneManager types: 1 to ringtone, 2 to
                // notification and 3 to alarm. Any other code starts nothing but still clears the
                // pending fields below.
                case 1:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The fields are cleared after a synchronous start, since no permission callback will
            // read them.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    // Request that the playlist manager will load the playlist from local file.
    private void requestPlaylistLoad(long freshPeriod) {
        // Explicit intent to the playlist manager service. The LOAD action names the JSON file,
        // and freshPeriod is sent as the maximum age in milliseconds. The outcome comes back to
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.LOAD", null,
                this, Audio158750_PlaylistManager.class);

        // expandPlaylist and savePlaylist send this same file name, so all three requests work on
        // one stored playlist.
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio158750_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", freshPeriod);

        startService(intent);
    }

    // Show the track info dialog with the metadata that was loaded.
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The loader and pending item are cleared first to mark the lookup as finished. A later
        // cancel of the progress dialog or a save of instance state then finds nothing in
        // progress.
        trackInfoLoader = null;
        pendingTrackItem = null;

        // The dialog work is posted to the main handler so it runs on the UI thread after the
        // current callback or prepare step has returned.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Tell android we are done with the progress dialog for track info.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // The check compares by reference with what DownloadResult.empty() returns.
                    // Any other non-null result fills the title and stream sections below.
                    if (result != null && result != DownloadResult.empty()) {
                        // line.separator is "\n" on Android, so each piece of stream information
                        // goes on its own line.
                        String crlf = System.getProperty("line.separator");

                        // Copy the information for display
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title from the server is placed below the item
                            // title after a blank line, for example "Station", an empty line, then
                            // "Song".
                            trackTitle = item.title + crlf + crlf + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status counts as online. The block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the bitrate.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;

                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // Only the title, the stream block and the item's description remain visible.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A newly opened dialog starts scrolled to the top. onSaveInstanceState
                    // records the real offset if the activity is recreated while the dialog is
                    // showing.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the dialog's
                    // views only while this flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Preference key for the shuffle mode, stored as the enum constant's name in the file returned
     * by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Update the shuffle mode icon and color filter
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The indicator is optional in the layout. SRC_IN replaces the drawable's colors with the
        // tint while keeping the drawable's shape.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color = inactiveColor;

            // SHUFFLE keeps whatever drawable is set and tints it activeColor. SEQUENTIAL, and any
            // other value, resets the shuffle drawable and tints it inactiveColor.
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set shuffle mode and display toast
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both this screen's playlist and the service's playlist, because the two
        // can be separate objects.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is read only while the service is bound; with no service only the
        // local list and the preference change.
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local list, or when
            // hasSameOrder reports that its order differs from the local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously on the UI thread. The stored enum name is what
                // getSavedShuffleMode parses back with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null message, so they give no toast. Indicator taps pass a
        // message that is shown in the shared toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat mode icon and color filter
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color = inactiveColor;

            // ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and OFF share the repeat
            // drawable and differ only in their tint.
            switch (mode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                // The colorPrimary filter set in this case is replaced by the SRC_IN filter
                // applied after the switch, so the final tint is activeColor.
                case ALL_TRACKS:
                    // Get the default color for the repeat-all icon
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);

                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(color);

                    color = activeColor;
                    break;
                case OFF:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Set repeat mode and display toast
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat is set on the service through setRepeatMode and directly on the local playlist
        // field, then saved in preferences like shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Prompt user with a confirmation dialog and provide callbacks for the result
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        // Dismissing with back or a tap outside calls the cancel listener instead of the click
        // listener, so callers must clear pending state in both.
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    // Set visibility of play / pause buttons depending on whether player is actually active.
    private void updatePlayControls(boolean audioPlaying) {
        // Playback counts only when the service is playing this screen's list. While another list
        // plays, the play button stays visible so the user can start this one. When both views
        // exist, exactly one of play and pause is visible.
        boolean playing = audioPlaying && isPlayingThisPlaylist();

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

    // Returns true if this html is not the same as the last observed in a response
    private boolean isNotLastBad(String html) {
        // Returns false for null input and for a string equal to lastBadHtml. On the live-stream
        // path a false result shows the dialog with empty results instead of querying the server.
        return html != null && !html.equals(lastBadHtml);
    }

    // Request permission to write to system settings (might require API 23 or higher).
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        // Save the parameters so onActivityResult() can use them.
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = trackIndex;

        // From API 23 on, writing ringtone settings needs a grant the user gives in system
        // settings. The positive button opens that screen, and the reply arrives in
        // onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scopes the settings screen to this app, so it
                                // must match the application id.
                                intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hand the service's position over to the given playlist and make it the service's playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track and playback state over to a newly loaded list, then
        // gives that list to the service with its start offset reset.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // When isEqualTo reports the service's list equal to the current playlist field,
                // the index step is skipped. Otherwise a service list that does not match
                // newPlaylist ends the method without replacing the service's playlist.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's index is used only if it points at the item the service
                    // is actually playing. Otherwise the playing item is found in newPlaylist with
                    // indexOf, then indexOfUri. Example: a stale index 4 while the playing item
                    // sits at 2 in the new list gives index 2.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, or one out of range for newPlaylist, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // including when the index step above was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new list is
            // handed over without any index or state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only retargeted, so quick
            // successive calls update a single toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set active and inactive colors to either explicit or theme-relative color.
     *
     * @param color Explicit color value, or -1 to use default.
     */
    private void applyThemeColor(int color) {
        // An explicit color comes from onToolbarSwatchReady's title text color. -1 takes the
        // foreground color of the toolbar theme, or keeps the current activeColor when that theme
        // attribute resolves to 0.
        if (color != -1) {
            this.activeColor = color;
        } else {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        }

        // inactiveColor starts equal to activeColor and is only changed when a toolbar theme
        // exists, so without one both colors stay the same.
        this.inactiveColor = this.activeColor;

        // The toolbar theme is resolved again here, and the inactive shade is derived from
        // activeColor, whichever branch above set it.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Transport buttons and time labels take activeColor. Shuffle and repeat indicators take
        // inactiveColor here and are recolored per mode by updateShuffleIcon and updateRepeatIcon.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These indicator tints are the starting state; the per-mode icon updates replace them
        // with a mode-specific filter.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        // Each check shows a long toast and returns on failure, in this order: storage not
        // mounted, live-stream item, ringtone on a device without a phone radio, then a missing
        // item or playlist.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields null, which leads to the could_not_get_selected_item toast
            // rather than an exception.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE is refused on a device without a phone radio; notification
                // and alarm sounds still proceed there.
                if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work is handed to SetRingtoneService with the item, the playlist folder and
                // the RingtoneManager type. The service's outcome comes back as a RINGTONE_SET or
                // ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up on first use and cached. Nothing is shown when the layout has no total-time
        // label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Start playing track at given index
    private void playTrackAt(int index) {
        // The playlist's current index is changed before the item is looked up, so it moves even
        // when the lookup or the service call does not follow.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is read through the adapter. A null item stops the method without contacting
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            // Nothing is sent before the service is connected; a tap that early only moves the
            // playlist's current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // Both the play action and the target class come from the service instance.
                // TRACK_INDEX tells the service which track to start.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;

                // If the binding was lost, the service is bound again and onServiceConnected
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int ringtoneType) {
        int resId = 0;
        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for
        // anything else. TYPE_RINGTONE is 1 and TYPE_NOTIFICATION is 2, like the menu codes, but
        // TYPE_ALARM is 4 while the alarm menu code is 3, so callers must map codes first.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    // Set track title to given string
    private void setTrackTitle(String title) {
        // statusText records the text even when the view is missing, so onSaveInstanceState still
        // has it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Expand and refresh contents of playlist
    private void expandPlaylist() {
        // The intent targets the manager through the application context. The playlist template is
        // handed over through a static setter on Audio158750_PlaylistManager rather than inside
        // the intent, and it is set before startService is called.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio158750_PlaylistManager.class);

        // Make expander and build playlist
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // The builder carries only name, source, modes and id. The track arrays travel as resource
        // ids for the manager to expand.
        expander.name = "Audio158750/playlist_623573_341420_158750";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        // The template carries the saved shuffle and repeat modes, so the expanded list starts
        // with the user's choices.
        Audio158750_PlaylistManager.setCurrentPlaylist(expander.build());

        // SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file that
        // requestPlaylistLoad reads later.
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158750_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158750_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158750_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158750_track_types);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio158750_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop collapses it.
        startRefreshAnimation();
    }

    private void setupAdapter() {
        // Without a RecyclerView there is nothing to bind, and the auto play step below is skipped
        // too.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the row layout. Later calls keep the adapter and
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio158750));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that saveListPosition wrote. getPreferences is the
        // activity's own file, separate from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt(CURRENT_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Same auto play rule as onServiceConnected. Whichever of the two first runs with both a
        // playlist and a service consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file that holds the shuffle and repeat modes, separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get saved repeat mode.
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the saved name with OFF as the default. valueOf either returns a constant or
        // throws, so whenever prefs is non-null mode is non-null. The playlist and service
        // fallbacks apply only when prefs is null.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: saved preference, then the playlist's mode, then the service's mode,
        // then OFF.
        return mode != null ? mode :
                playlist != null ? playlist.repeatMode :
                        audioService != null ? audioService.getRepeatMode() :
                                Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as the repeat mode, with SEQUENTIAL as the default. A stored name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode != null ? mode :
                playlist != null ? playlist.shuffleMode :
                        audioService != null ? audioService.getShuffleMode() :
                                Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Keys in the getPreferences file: the first visible row, the playlist's player state name and
     * its current track index.
     */
    private static final String CURRENT_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    // Remember where user was in list
    private void saveListPosition() {
        if (layoutManager != null) {
            // Called from onPause and before a refresh, so the position survives a rebuild of the
            // adapter.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is completely visible, for example in an empty
            // list, and 0 is saved instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_INDEX, firstVisible);

                    // The player state and current track are written only when a playlist exists;
                    // the scroll position is written regardless.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Matching, not identity, decides whether the service's list is this screen's. The result
        // is false while unbound or before a playlist exists.
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            return playlist.matches(activePlaylist);
        }

        return false;
    }

    // Return true if this version of Android will let us write to system ringtone settings.
    private boolean canWriteSettings() {
        boolean answer = true;

        // Before API 23 (M) there is no runtime grant for system settings, so the answer stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            answer = Settings.System.canWrite(this);
        }

        return answer;
    }

    private boolean isCellular() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular. PHONE_TYPE_NONE, as on a device without a
        // phone radio, counts as not cellular.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Start the refresh animation, or remember to start it once the refresh item exists
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the animation. When the menu is not
        // built yet, the request is kept in refreshAnimating and replayed by onCreateOptionsMenu.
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

    // Update state of controls based on whether service is active
    private void refreshControls() {
        // The seek bar is looked up on every call, which also restores it after onStop set it to
        // null. Nothing changes when the layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // When there is no track, the bar stays enabled at 0 and the labels keep their
                // current text.
                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    // The maximum is set before the progress so the position is measured against
                    // the current track's duration.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so an error
                    // message or text from a newer broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the display falls back to 0 and
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // -1 means the duration is unknown, and the total shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while the service plays.
                    if (audioService.isPlaying()) {
                        // Schedule update for playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every refresh. Only user drags seek, and only
                // while this playlist is the service's, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                // Reached when the service is unbound or plays another list. Controls reset to
                // 0:00 and the no_track title, blinking stops, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The adapter is told its data changed so the rows redraw against the reset player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Save the active playlist
    private void savePlaylist() {
        // Hands the current playlist to the manager through its static setter and asks it to save
        // to the JSON file. Completion arrives as PLAYLIST_SAVED, which the receiver takes no
        // action on.
        Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.action.SAVE", null,
                this, Audio158750_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio158750_playlist.json");

        Audio158750_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopBlinking() {
        // Visibility is forced back to VISIBLE because the blinker may stop right after a tick
        // that made the label invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Item whose track info is being loaded, if any
    AudioItem pendingTrackItem;

    // Task to get track info asynchronously
    TrackInfoTask trackInfoLoader;

    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills the views
     * only while it is set, and it is saved so a recreated activity can still fill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog, kept in fields and saved in the Bundle so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    String trackTitle;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; changing a key value
     * makes state saved under the old value unreadable.
     */
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_TRACK_NOT_LAST_BAD = "LastBad7Html";
    static final String KEY_PENDING_TRACK_ITEM = "GettingTrackInfo";
    static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Key for the dialog ScrollView's vertical offset.
     */
    static final String KEY_SCROLLY = "TrackInfoScrollY";

    /**
     * Vertical scroll offset restored into the description ScrollView by onPrepareDialog.
     */
    int trackInfoScrollY;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is removed with removeDialog, so each lookup creates a fresh one.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, distinct from the codes 1 to 3 used for
     * storage permission requests.
     */
    private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Handle item click event
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Handle context menu creation for item
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries carry their action in the group id and the row position in the item id, and
        // onContextItemSelected reads both back. The groups are 6 track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the refusal in
            // startSetRingtone.
            if (ringtoneEnabled && isCellular()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string used for analytics, the same resource as the toolbar title set in onCreate.
        return getString(R.string.Audio158750_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Return true if the parent activity is reachable with the "material" theme.
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle ACTION_MANAGE_WRITE_SETTINGS.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // After returning from the system settings screen, a granted permission with a pending
            // request resumes at the storage permission step with the saved type and index. A
            // refusal clears the pending request.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Clear these when permission is denied.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class still receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Dispatches on the view id. Play, pause and stop are sent to the service as start intents
        // even though it is bound.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service first, replacing any other list it
                // was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // The track is the playlist's current index, or 0 when there is no playlist.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only need a connected service; they act on whatever it is currently
            // playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the local list moves and the rows are redrawn, without playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // previous() and next(MANUAL) act on the local list alone; the adapter is notified
                // so the change appears in the rows.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // The toggle reads the saved mode, not the playlist, so the indicator and the stored
            // value stay in step.
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();

            String message;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast.
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action. An id of -1
        // goes straight to the base class.
        int menuId = item.getItemId();
        if (menuId != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();

            // Groups 1 to 4 and 6 match the entries built in onCreateContextMenu. The other groups
            // act on the cache service or the player for the row at menuId.
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // pendingTrackItem must be set before showDialog, because preparing
                            // DIALOG_PROGRESS reads it to pick and start the loader.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                // Groups 3, 2 and 1 check the write-settings grant first. Without it the settings
                // screen is requested, and the flow resumes in onActivityResult.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuId);
                        } else {
                            requestSettingsPermission(3, menuId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, menuId);
                        } else {
                            requestSettingsPermission(2, menuId);
                        }
                        return true;
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, menuId);
                        } else {
                            requestSettingsPermission(1, menuId);
                        }
                        return true;
                    }
                    break;
                // Share sends the item's description as plain text through a chooser-free
                // ACTION_SEND intent.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuId);
                            if (selectedItem != null) {
                                String message = describeItem(selectedItem);
                                // describeItem already wraps its text in listening_to. The
                                // ThemeColors label is used only when that result is empty.
                                String text = message.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor))
                                        : message;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Group 19 deletes the row's cached file, either directly through a bound cache
                // service or with a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent msg = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                                startService(msg);
                            }
                            return true;
                        }
                    }
                    break;
                // Group 16 pauses only when the row is the service's current track in this list.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(menuId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrackAt(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Group 17 stops only when the row is the service's current track in this list.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(menuId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 18 restarts from the beginning. A playing row is sought to 0 and its saved
                // cache progress reset. Any other row only has its saved progress reset, which
                // needs the cache service. A redraw reports the item handled.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(menuId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(menuId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(menuId), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, only for downloadable non-live items.
                // AUTOPLAY false is sent when the fallback intent is used.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri);
                                return true;
                            }
                            intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 13 cancels a download and needs a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                // Group 11 downloads and then plays. A PendingIntent wrapping a PLAY intent for
                // this row is handed to the cache service as the autoplay intent, together with a
                // PendingIntent that reloads this playlist from its JSON file.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents from being merged with
                            // earlier ones, since PendingIntent.getService returns an existing one
                            // when the request code and intent match.
                            int requestId = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio158750_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                            }

                            // The load intent is wrapped with its own request code, so it stays
                            // separate from the play intent that carries it.
                            Intent loadIntent = Audio158750_PlaylistManager.createLoadIntent(this, "Audio158750_playlist.json");
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0 return a new or matching PendingIntent; a null result leads
                            // to the error toast below.
                            PendingIntent play = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (play != null) {
                                // A bound cache service receives the PendingIntent directly;
                                // otherwise it travels in a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, play);
                                } else {
                                    Intent msg = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                                    msg.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                    msg.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", play);
                                    startService(msg);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // When no PendingIntent could be made, an error toast is shown and the
                            // selection still counts as handled.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            // Cases that break, including disabled or failed ones, still report the selection as
            // handled.
            return true;
        }
        // Only an item id of -1 reaches this fallback.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio158750_activity_title);

        // The controls bar is inflated from a ViewStub into the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file instead of the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // A null inflation result hides the stub.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and the activity becomes their click listener; views the
        // layout lacks are skipped.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // updates skip a re-layout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved once, only while it still holds the -1 sentinel.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean updatePending = false;
        // Restoring: dialog fields, scroll offset, title text and the refresh and expandable flags
        // come back from the Bundle before the playlist decision below uses showingTrackInfo and
        // updatePending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            // Restores the last value isNotLastBad compares with, so a URI already found bad is
            // not queried again after recreation.
            lastBadHtml = savedInstanceState.getString(KEY_TRACK_NOT_LAST_BAD);

            // Get the track info being loaded, if still in progress.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_ITEM);

            // A lookup still pending at save time forces a fresh playlist load with max age 0
            // below, as an open dialog does.
            updatePending = pendingTrackItem != null;

            trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLY, 0);

            // The saved title is shown at once so the label does not flash no_track before the
            // service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are read here and applied later by onCreateOptionsMenu, onRestart
            // and onStop.
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a track to play; fromNotification suppresses generic auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Play immediately unless created from notification or restored from a saved state.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no new request is sent, and the receiver registered
        // in onStart gets the running one's result.
        if (!Audio158750_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158750_track_types, R.array.Audio158750_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 while a dialog is shown or a lookup is pending, and one day
                // otherwise; a normal launch passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long period = showingTrackInfo || updatePending ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(period);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio158750/playlist_623573_341420_158750";
                // fromResources returns the builder that carries the tracks, so the remaining
                // fields are set on that returned object, not on expander.
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Audio158750_track_files, R.array.Audio158750_track_titles,
                        R.array.Audio158750_track_descriptions,
                        R.array.Audio158750_track_types);
                // Source, modes and id match what expandPlaylist puts in its template, so lists
                // from both paths carry the same settings.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                setupAdapter();
            }
        } else {
            // Only a fresh creation recomputes these flags; a recreated activity keeps the values
            // restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio158750_track_types, R.array.Audio158750_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion that is already running gets its spinner back.
            if (Audio158750_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored only when a display was returned.
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies an explicit
        // color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog provides its own container. The
                // view is kept in trackInfoView for onPrepareDialog to fill.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so a later
                                        // save records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the running loader and removes the dialog, so the next lookup
                // builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only while a loader is active; otherwise cancelling
                        // just dismisses the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled the item is shown as an always-visible toolbar action with the share
        // icon; otherwise it is removed from the menu.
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

        // Refresh is offered only for expandable playlists. A spinner request kept in
        // refreshAnimating is replayed now that refreshItem exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload decides the final result.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running metadata lookup is cancelled so its callback does not open a dialog on a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here; unbinding is left to onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter can restore it
                // once the rebuilt list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices leave result false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat choices count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.share:
                String msg = "";
                // Share text prefers the service's now-playing text, followed by the URI of a
                // remote item. Example: now-playing "Song" for a remote item gives listening_to
                // with "Song", then a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    msg = describeItem(playlist.getCurrentItem());
                }

                // When both sources give nothing, the ThemeColors label fills the listening_to
                // format.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                result = true;
                break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so setupAdapter can restore it later.
        saveListPosition();

        // The flag turns true again only when the next configuration change hands over an
        // instance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog. For track info it fills the view from the
        // track fields, showing each section with its heading and divider only when that section's
        // text is non-empty.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows track_has_no_title.
                String text = trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title);
                titleView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            TextView v = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // The same show-or-hide pattern repeats for album, year, stream information and
            // description below.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackArtist);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            // Album section follows the artist pattern.
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            v = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackAlbum);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            v = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackYear);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            // The stream section holds the status and listener text built in showTrackInfo.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackShoutcast);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            // Only the description section restores the scroll offset.
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            v = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackDescription);
                    v.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description text has been laid
                    // out.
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {

            // Preparing the progress dialog is what starts the lookup. Live streams query the
            // stream's server, assets are read from the APK, and other items go through the cache
            // task. Each loader reports through its callback to showTrackInfo, which removes this
            // dialog.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams take the server path; a URI equal to lastBadHtml skips the query.
                if (item.type.isLiveStream()) {
                    // A URI rejected by isNotLastBad shows the dialog with empty results and no
                    // query.
                    if (isNotLastBad(item.uri)) {
                        // Get the info from the stream's server.
                        this.pendingTrackItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask remoteTask = new StreamInfoTask(callback);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // The empty result makes showTrackInfo show just the item title and
                        // description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onMetadataLoaded(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Assets are opened relative to the playlist folder when one is set; for
                    // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        // Get the metadata from a local asset
                        AssetInfoTask localTask = new AssetInfoTask(callback);
                        trackInfoLoader = localTask;
                        try {
                            String fileName = item.uri;
                            // A null or empty folder leaves the uri as the asset path.
                            String relativeName = playlist != null ? playlist.folder : null;

                            if (relativeName != null && !"".equals(relativeName)) {
                                fileName = relativeName + "/" + fileName;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed, and the catch then shows an empty dialog.
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // Loader state is cleared so the progress dialog's cancel handler
                            // finds nothing left to stop.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            // The fallback is posted so showTrackInfo runs after this prepare step
                            // returns.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live items are looked up by URI through CacheInfoTask.
                        CacheInfoTask streamTask = new CacheInfoTask(callback);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The removal is posted so it happens after showDialog, which is still running
                // this prepare step, has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to load, so close the progress dialog.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the saved shuffle mode is checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                int subId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // The repeat submenu uses the same approach, with OFF as the default.
                int subId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. Each
        // starts the matching RingtoneManager type only when the first result is a grant.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes from other requests go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Always clear the pending request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background re-checks the manager's stored status. EXPANDED triggers
        // a new expansion and SAVED a load with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The status is read through a static helper, not from a broadcast, so it is available
            // even though the receivers were unregistered while stopped.
            PlaylistStatus playlistStatus = Audio158750_PlaylistManager.readStatus(this);

            // Check to see if we need to expand or load a playlist.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that this activity is handing state to its replacement during a configuration
        // change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when non-null; onCreate treats its presence as an
        // unfinished lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(KEY_TRACK_NOT_LAST_BAD, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the dialog is
        // showing; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_SCROLLY, trackInfoScrollY);
            }
        }
        // All dialog texts are saved even when no dialog is open, so a restored activity keeps the
        // last values.
        outState.putString(KEY_TRACK_TITLE, trackTitle);
        outState.putString(KEY_TRACK_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_YEAR, trackYear);
        outState.putString(KEY_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, trackDescription);

        // Refresh and expandable flags go with the state so the menu and playlist decisions
        // survive recreation.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the user's preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor already requested, so repeated starts during
        // a pending connection send one bind.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the START action in the intent
            // reaches it through its binding.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent in this
        // process through that manager arrive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver =
                    new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The audio receiver listens for state, now-playing text, position, track and
                // error broadcasts.
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for the RINGTONE_SET and ERROR broadcasts from
        // SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver covers loaded, not loaded, saved, expanded and error broadcasts
        // from the manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed even before the connection arrives, showing the disabled state
        // until onServiceConnected refreshes them again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio158750_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop at the next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Receivers are unregistered and set to null so onStart creates and registers fresh ones.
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

        // Cached views are dropped so they are looked up again after a restart. Setting seekBar to
        // null also ends the progress loop at its next run.
        trackTitleView = null;
        seekBar = null;

        // Any running spinner is collapsed, and refreshAnimating is cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no swatch color, and the controls bar keeps its background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // applyThemeColor receives the title color even when the swatch had no primary color, and
        // -1 there falls back to the toolbar theme.
        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Synchronizes the cache states of the playlist items with the files and the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it is read on the worker thread and must
         * be set before execute.
         */
        Audio158750 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The rows are redrawn only when doInBackground reported a
            // change and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Update the play buttons
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist on a background thread, reconciling each cached entry with the
            // file system and with the player, and returns whether anything changed.
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // With caching turned off keepCached is false, so every downloaded entry is
                // treated as missing and reset.
                boolean keepCached = CacheSettings.isCacheEnabled();
                // stopQueued holds CacheSettings.isAutoDownloadEnabled(); when true, queued
                // entries are started below.
                boolean stopQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean servicePlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = servicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked per row, so a cancel from onStop ends the walk
                        // quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // playingUri marks the row that matches the service's current item.
                            boolean playingUri = item.isSameAs(serviceItem);

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // Make sure downloaded flag reflects the file on storage.
                                // NOTE: This may cause switching state from DOWNLOADED to NONE.
                                if (cacheItem.downloaded) {
                                    // When downloaded file should exist.
                                    boolean found = keepCached && (owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!found) {
                                        // File is missing, so mark not downloaded.
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: the flag is set if the file exists, or else the
                                    // state drops to NONE. Both outcomes count as a change.
                                    boolean found = keepCached && (owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (found) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    // This change is reported even when only the flag was set.
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, a queued downloadable non-live entry
                                // starts downloading. Otherwise a PLAYING or STREAMING mark on a
                                // row the service is not playing is reset to STOPPED.
                                if (stopQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!servicePlaying || !playingUri)) {
                                    // Mark as stopped.
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Copy the service's state to the item it is playing.
                            if (servicePlaying && playingUri) {
                                // The playing row mirrors the player: STREAMING or PLAYING while
                                // playing, and PAUSED when paused. A stopped service leaves the
                                // row as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only synchronize the downloaded state.
                    int size = owner.playlist.size();
                    // Without a service only the downloaded state is reconciled, using the same
                    // file check as above.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Rows with no cache entry are skipped.
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // Make sure downloaded flag reflects the file on storage.
                                // NOTE: This may cause switching state from DOWNLOADED to NONE.
                                if (cacheItem.downloaded) {

                                    // When downloaded file should exist.
                                    boolean found = keepCached && (owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!found) {
                                        // File is missing, so mark not downloaded.
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same settle-either-way rule as in the service branch.
                                    boolean found = keepCached && (owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (found) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
        }
    }

    // Handle broadcast due to player activity
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts for this screen's list and updates the title, seek bar,
            // time labels, buttons and blink state.
            String action = intent.getAction();

            // Broadcasts arriving while unbound or for another list are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button ahead of playback and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        refreshControls();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused starts blinking the current time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped looks up the seek bar if needed and resets the position display.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayControls(false);
                        stopBlinking();

                        // A shown track title is blanked rather than replaced with no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and label to the broadcast's position, defaulting
                // to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. If the service has stopped while a title is shown,
                // the new text is replaced by an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");

                // An error message replaces the title; a null message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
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
            if (!"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results and swaps in the manager's current playlist.
            String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new list only if it
                // had none or held one matching the old list.
                boolean playThisTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The saved modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded list is read from the manager's static slot, not from the broadcast.
                Playlist activePlaylist = Audio158750_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's position is carried into the new list before the adapter shows
                    // it.
                    syncWithServicePlaylist(playlist);

                    // setupAdapter also runs any pending auto play, now that a playlist exists.
                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Remember the loaded playlist.
                    savePlaylist();

                    // Hands the list over only in the case computed above, resetting the start
                    // offset.
                    if (playThisTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are refreshed, and a paused session of this list
                    // starts blinking again.
                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the list is not saved again here and the
                // refresh spinner is stopped afterwards.
                boolean playThisTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist activePlaylist = Audio158750_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playThisTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager had no current playlist.
                stopRefreshAnimation();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio158750.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name.
                String statusName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only ERROR_EXPANDING needs action: it stops the refresh spinner. The other
                    // statuses change nothing.
                    switch (status) {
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
