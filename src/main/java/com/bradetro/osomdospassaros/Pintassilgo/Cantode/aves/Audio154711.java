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

public class Audio154711 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;

    private static ActivityState sharedState = new ActivityState();

    int themeColor = -1;

    private LocalBroadcastManager broadcastManager;

    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private int accentColor = -536870913;
    private int toolbarTint = -536870913;

    private int toolbarColor;

    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;

    boolean showingTrackInfo;

    // "Refresh" via expanding the playlist

    private boolean refreshNeeded;  // true if refresh icon is showing

    private boolean refreshSpinning;    // true if refresh button is animating

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    // UI References

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Non-UI references
    private AudioCacheApi pendingLoad;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UTILITY METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildTitle(AudioItem item) {
        // Initialize result
        String result = "";

        // If we were given an item...
        if (item != null) {
            // Get its title
            String title = item.title;

            // If it has one...
            if (title != null && title.length() > 0) {
                // Get other bits and pieces
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumOk = album != null && album.length() > 0;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean yearOk = year != null && year.length() > 0;

                // If any of the bits and pieces are present...
                if (albumOk || artistOk || yearOk) {
                    // Open parentheses
                    title += " (";

                    // If we have an album...
                    if (albumOk) {
                        // Append an album title
                        title += album;

                        // If we have an artist...
                        if (artistOk) {
                            // Append it too
                            title += ", " + artist;
                        }

                        // If we have a year too....
                        if (yearOk) {
                            // Append it also
                            title += ", " + year;
                        }
                    } else if (artistOk) {
                        // Append the artist
                        title += artist;

                        // If we have a year too...
                        if (yearOk) {
                            // Append that too
                            title += ", " + year;
                        }
                    } else if (yearOk) {
                        title += year;
                    }

                    // Close parentheses
                    title += ")";
                }

                // If this item comes from a remote source...
                if (item.isRemote()) {
                    // If we have a title so far...
                    if (title.length() > 0) {
                        // Follow it with a space
                        title += " ";
                    }

                    // Follow with the source
                    title += item.uri;
                }

                // We now have the result
                result = title;
            } else {
                // Get the source URI
                String source = item.uri;

                // If it has a value...
                if (source != null && source.length() > 0) {
                    // We'll display the source as the title
                    result = item.uri;
                }
            }
        }

        // Get a "listening to" string resource and combine it with the title to create the return
        // value
        return getString(R.string.listening_to, result);
    }

    /**
     * obtain permission to write to storage so we can write a ringtone file there
     *
     * @param code code passed to onRequestPermissionsResult to identify this request
     */
    private void requestStoragePermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio154711.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        // User doesn't want to set the file as a sound
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User doesn't want to set the file as a sound
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        code);
            }
        } else {
            // Permission has already been granted
            switch (code) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * start SetRingtoneService for the playlist item at the given index
     *
     * @param index playlist index of the item
     * @param type  RingtoneManager sound type
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * get a display name for a RingtoneManager sound type
     */
    private String getSoundTypeName(int type) {
        int resId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * get the saved shuffle mode state stored in preferences with the key PLAYLIST_MODE.
     * Will default to SEQUENTIAL if nothing is found.
     *
     * @return ShuffleMode enum for the current setting.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Initialize result
        Playlist.ShuffleMode result = null;

        // Get preferences
        SharedPreferences prefs = getAppPrefs();

        // If we have preferences...
        if (prefs != null) {
            // Get playlist shuffle mode
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we don't have a value from preferences...
        if (result == null) {
            // If we have a playlist...
            if (playlist != null) {
                // Just get the current shuffle mode
                result = playlist.shuffleMode;
            } else {
                // Otherwise...
                if (audioService != null) {
                    // Use the audio service's shuffle mode
                    result = audioService.getShuffleMode();
                } else {
                    // Otherwise, just default to sequential
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        // We now have a result
        return result;
    }

    /**
     * read preference named REPEAT_MODE to get the repeat mode, defaults to OFF
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Initialize result
        Playlist.RepeatMode result = null;

        // Get preferences
        SharedPreferences prefs = getAppPrefs();

        // If we have preferences...
        if (prefs != null) {
            // Get playlist repeat mode
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // If we don't have a value from preferences...
        if (result == null) {
            // If we have a playlist...
            if (playlist != null) {
                // Just get the current repeat mode
                result = playlist.repeatMode;
            } else {
                // Otherwise...
                if (audioService != null) {
                    // Use the audio service's repeat mode
                    result = audioService.getRepeatMode();
                } else {
                    // Otherwise, just default to off
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        // We now have a result
        return result;
    }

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
     * update the time display with the current playing time
     *
     * @param time string containing current playing time
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * update the time display with the total playing time
     *
     * @param time string containing total playing time
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Ask the user to grant WRITE_SETTINGS permission in the system settings
     *
     * @param code code passed to onRequestPermissionsResult to identify this request
     */
    private void requestWriteSettings(final int code, final int type) {
        pendingRequestCode = code;
        pendingRequestType = type;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            default:
                                // User doesn't want to grant permission
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User doesn't want to grant permission
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * set the shuffle mode in the current playlist, the audio service playlist if there is one, and
     * save the new value in the PLAYLIST_MODE preference
     *
     * @param message optional informational message
     * @param mode    new mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // If we have a playlist...
        if (playlist != null) {
            // Set its shuffle mode
            playlist.shuffleMode = mode;

            // If this is shuffle on...
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure playlist is shuffled
                playlist.shuffle();
            }
        }

        // Get audio service's playlist if it has one
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // If service playlist is valid...
        if (servicePlaylist != null) {
            // Set its shuffle mode
            servicePlaylist.shuffleMode = mode;

            // If this is shuffle on and the service playlist isn't our current playlist...
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // Shuffle it separately
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(mode);

        // Get preferences
        SharedPreferences prefs = getAppPrefs();

        // If we have preferences...
        if (prefs != null) {
            // Get preferences editor
            SharedPreferences.Editor editor = prefs.edit();

            // If editor is available...
            if (editor != null) {
                // Update the preference
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // If a message was supplied
        if (message != null && message.length() > 0) {
            // Show the message in a Toast
            showToast(message);
        }
    }

    /**
     * Show a confirm dialog
     *
     * @param message          message to show
     * @param btnClickListener listener which gets event when buttons are tapped
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener btnClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Create, configure, and show the dialog
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        btnClickListener)
                .setNegativeButton(android.R.string.cancel,
                        btnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears metadataTask and pendingTrackItem before posting, so a later cancel of the progress
     * dialog finds no task to cancel and a saved instance state no longer records an info fetch in
     * progress.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clear task reference
        metadataTask = null;

        pendingTrackItem = null;

        // Show a dialog with the info from result
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Remove the getting metadata dialog
                                 removeDialog(DIALOG_GETTING_METADATA);

                                 String title;
                                 String shoutcast;

                                 // If we have result data...
                                 if (result != null && result != DownloadResult.empty()) {
                                     // The platform line separator is used so that title and
                                     // listener lines break the same way in the TextView on every
                                     // device.
                                     String crlf = System.getProperty("line.separator");

                                     // If we have a result title
                                     if (result.getSongTitle().length() > 0) {
                                         // Use it as the main title
                                         title = item.title + crlf + crlf
                                                 + result.getSongTitle();
                                     } else {
                                         // Otherwise, just use the item title
                                         title = item.title;
                                     }

                                     // Assemble shoutcast data
                                     shoutcast = getString(
                                             result.status != 0
                                                     ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline) + crlf +
                                             getString(R.string.metadata_current_listeners,
                                                     result.currentListeners,
                                                     result.uniqueListeners) + crlf +
                                             getString(R.string.metadata_peak_listeners,
                                                     result.peakListeners) + crlf +
                                             getString(R.string.metadata_max_listeners,
                                                     result.maxListeners) + crlf +
                                             getString(R.string.metadata_bitrate,
                                                     result.bitrate);
                                 } else {
                                     // No result
                                     title = item.title;
                                     shoutcast = "";
                                 }

                                 // No album, artist or year details
                                 String album = "";
                                 String artist = "";
                                 String year = "";

                                 // Populate globals with new info
                                 trackInfoTitle = title;
                                 trackInfoShoutcast = shoutcast;
                                 trackInfoArtist = artist;
                                 trackInfoAlbum = album;
                                 trackInfoYear = year;
                                 trackInfoDescription = item.description;
                                 // Scroll is reset to zero because this is fresh info; only a
                                 // restored dialog keeps a saved offset.
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Returns false for a null source, so a null stream URI never starts a stream info task and
     * goes straight to the empty result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * All three conditions must hold before touching the file system, so a missing service or an
     * empty file name counts as "not available" rather than throwing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        // If we haven't created the toast yet...
        if (toast == null) {
            // Make an empty toast
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // If we were able to create the toast...
        if (toast != null) {
            // Set its message
            toast.setText(message);

            // Show it
            toast.show();
        }
    }

    /**
     * convenience method to help header ad template do its thing
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void applyTheme(int color) {
        // Save theme color
        if (color == -1) {
            // Get toolbar theme
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            // If we got one...
            if (themeId != 0) {
                // Get its primary color
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        toolbarTint = accentColor;
        {
            // Get toolbar theme
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            // If we got one...
            if (themeId != 0) {
                // Get its text color, falling back to the accent color
                toolbarTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), accentColor);
            }
        }


        ImageView icon;

        // Set accent color on Play button
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on Pause button
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on track title
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        // Set accent color on current time display
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        // Set accent color on Previous button
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on Next button
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set toolbar color on shuffle icon
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Set toolbar color on repeat icon
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on total time display
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * update the state of the repeat icon
     *
     * @param repeatMode new repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Get repeat icon
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        // If found...
        if (indicator != null) {
            int color;

            // Show new state
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarTint;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * update the state of the shuffle icon
     *
     * @param shuffleMode mode (sequential, shuffled)
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Get "shuffle mode" icon
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        // If found...
        if (indicator != null) {
            int color;

            // Show new state
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * set the repeat mode and save the new value in a preference
     *
     * @param repeatMode new mode
     * @param message    optional informational message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat icon
        updateRepeatIcon(repeatMode);

        // Get preferences
        SharedPreferences prefs = getAppPrefs();

        // If we have preferences...
        if (prefs != null) {
            // Get preferences editor
            SharedPreferences.Editor editor = prefs.edit();

            // If editor is available...
            if (editor != null) {
                // Update the preference
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If a message was supplied
        if (message != null && message.length() > 0) {
            // Show the message in a Toast
            showToast(message);
        }
    }

    /**
     * save list position and playback state in the activity preferences
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * @return true if the audio service is serving our playlist
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * start the refresh animation, or remember to start it once the menu item exists
     */
    private void updateRefreshItem() {
        boolean spinning;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * select a track in the playlist and have the audio service play it
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup guards the index: a position with no row item starts nothing, even
        // though the playlist index was already moved above.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Resets the service's auto-start counter and disables auto-start so the explicit play
            // request is not followed by an automatic one.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play action string comes from the service instance, so the intent matches
            // whatever action that service class listens for.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // fill it from the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the UI refresh is left to onServiceConnected, which calls
            // refreshPlayerUi once the service reference exists.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Safely update UI
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String statusText;

    /**
     * update playback time display, progress bar, play/pause buttons, and track title
     */
    private void refreshPlayerUi() {
        // Initialize progress bar reference
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        // If we have a reference...
        if (progressBar != null) {
            // If the player service is bound and it's serving the playlist...
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                // If the service has a track loaded...
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // If we haven't yet set the title, set it to the current track
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Display initial time
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        time = "0:00";

                    }
                    setCurrentTime(time);

                    // Show total time
                    int total = audioService.getDuration();
                    time = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(time);

                    // If player is presently playing...
                    if (audioService.isPlaying()) {
                        // Tell handler to update progress bar
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Monitor user requests to seek
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If request came from UI...
                        if (fromUser && audioService != null) {
                            // Make sure this is my job
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // If we have an adapter...
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * update the playback buttons
     *
     * @param playing true if player is playing
     */
    private void updatePlayButtons(boolean playing) {
        // show either play button or pause button, whichever is appropriate
        playing &= isPlayingPlaylist();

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

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist Management
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * save the current playlist to storage using PlaylistManager
     */
    private void savePlaylist() {
        // Create an intent to save the playlist
        Intent intent = new Intent(
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.action.SAVE",
                null,
                this,
                Audio154711_PlaylistManager.class);

        // Specify the filename
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154711_playlist.json");

        // Tell manager which playlist to save
        Audio154711_PlaylistManager.setCurrentPlaylist(playlist);

        // Start service
        startService(intent);
    }

    /**
     * ask PlaylistManager to load the saved playlist if it is not older than the given age
     */
    private void refreshPlaylistFile(long age) {
        // Create intent for loading playlist
        Intent intent = new Intent(
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.action.LOAD",
                null,
                this,
                Audio154711_PlaylistManager.class);

        // Tell playlist manager which file to use, and maximum age allowed (to decide if it's out of date)
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154711_playlist.json");
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);

        // Start playlist manager
        startService(intent);
    }

    /**
     * expand the current playlist using PlaylistManager service
     */
    private void expandPlaylist() {
        // Create intent for expanding playlist
        Intent intent = new Intent(
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio154711_PlaylistManager.class);

        // Create a small playlist containing the folder information so PlaylistManager can do
        // its job
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Specify the folder to use
        builder.name = "Audio154711/playlist_623573_341420_154711";

        // Indicate that this playlist is populated automatically by invoking PlaylistManager
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Set playlist modes
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Identify this Activity class as the playlist owner
        builder.id = getClass().getName();

        // Tell manager which playlist to expand
        Audio154711_PlaylistManager.setCurrentPlaylist(builder.build());

        // Supply manager with the files, titles, descriptions, and types in case it has to create a playlist
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio154711_track_files);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio154711_track_titles);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio154711_track_descriptions);
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio154711_track_types);

        // Tell PlaylistManager to use this filename
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
                "Audio154711_playlist.json");

        // Tell PlaylistManager to save the playlist when it's done
        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start service
        startService(intent);

        // Animate refresh icon
        updateRefreshItem();
    }

    /**
     * hand a newly loaded playlist to the audio service, keeping the service's current track
     * and state if it is serving the same list
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either side is null; the caller's playlist field is then used as is,
        // with no current index or state copied from the service.
        if (audioService != null && newPlaylist != null) {
            // Get the audio service's current playlist
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // If the audio service's playlist isn't this one...
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the audio service's playlist isn't the same list, leave it alone
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Get the audio service's current index
                    int index = servicePlaylist.getCurrentIndex();

                    // If that isn't the playing item...
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Get the currently-playing item
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // Get the corresponding index in the new playlist
                            index = newPlaylist.indexOf(audioItem);

                            // If that failed, try again using the source
                            if (index == -1) {
                                // Falls back to matching by source when the item itself is not
                                // found, for example when the new list holds a fresh copy of the
                                // same track.
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If we have a valid index...
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Use the same state as the audio service
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up with newPlaylist when both are non-null, even after the
            // content check above returned early only for a differing list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * update UI when playlist changes
     */
    private void updateAdapter() {
        // If we don't have a RecyclerView being used....
        if (recyclerView == null) {
            // We can't do anything
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // If we haven't yet set an adapter...
        if (adapter == null) {
            // Create an adapter for the playlist
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio154711);

            // Set the adapter in the RecyclerView
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter ad = (PlaylistAdapter) adapter;
            ad.setPlaylist(playlist);
        }

        // Position the list to where we last were
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        // If we have preferences...
        if (settings != null) {
            // Get the last-known index
            int index = settings.getInt("listIndex", 0);

            // If we have a layout manager...
            if (layoutManager != null) {
                // Scroll to the indicated item
                layoutManager.scrollToPosition(index);
            }
        }

        // If our playlist and audio service are both ready...
        if (playlist != null && audioService != null) {
            // If we have a track to auto-play...
            if (autoPlayTrack >= 0) {
                // "mine" means the service is serving a list with the same content as ours,
                // whatever object it holds.
                boolean mine = playlist.matches(audioService.getPlaylist());

                // Play if the service is stopped, or paused on another list
                if (audioService.isStopped()
                        || (audioService.isPaused() && !mine)) {
                    // Start tracks in our list
                    playTrack(autoPlayTrack);
                }

                // Clear request
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean mine = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !mine)) {
                    // Start playing first track in the list
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the flag reset below is skipped; it is already
                // false.
                return;
            }

            // Clear autoplay flag
            autoPlayPending = false;
        }
    }

    // UI References

    private SeekBar progressBar;

    // Non-UI references
    private MenuItem refreshItem;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * handles messages from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the list to the service if it isn't serving another list
                boolean autoPlay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                // Get repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the current playlist
                Playlist temp = Audio154711_PlaylistManager.getCurrentPlaylist();

                // If we got it...
                if (temp != null) {
                    // Apply modes
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the audio service in step with the new list
                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    updateAdapter();

                    // Update shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If autoplay is needed...
                    if (autoPlay) {
                        // Tell player to play our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Resume state
                    refreshPlayerUi();

                    // If we are playing the playlist and it is paused...
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded (missing or older than the max age), so the list
                // is rebuilt from its sources; PLAYLIST_EXPANDED arrives when that ends.
                expandPlaylist();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the list to the service if it isn't serving another list
                boolean autoPlay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio154711_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    // Apply modes
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the audio service in step with the new list
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Update shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update repeat icon
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status name not in PlaylistStatus, so the manager must
                    // send an exact enum name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only an expansion error affects this screen, by stopping the refresh spinner
                    // that expandPlaylist started.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // BROADCASTRECEIVER METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore if state change not from AudioService playing our list
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String theState = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string, so the sender must always
                // include a valid PlaybackState name.
                state = AudioService.PlaybackState.valueOf(theState);

                switch (state) {
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons so the user can pause while
                        // the track loads.
                        updatePlayButtons(true);

                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // If we haven't yet set an object reference to the progress bar...
                        if (progressBar == null) {
                            // Retrieve it
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        stopBlinking();

                        // Clears the title only when it holds real text; "no track" stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // If we have an adapter...
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar if present
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String theText =
                        intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

                // An empty or missing now-playing text shows "no track" instead of a blank title.
                if (theText == null || theText.length() == 0) {
                    theText = getString(R.string.no_track);
                } else {
                    // If audio service is not playing a track...
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If statusText was set by other code...
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            theText = "";
                        }
                    }
                }

                setTrackTitle(theText);
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SERVICECONNECTION METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Note the service is now bound
            serviceBound = true;

            // Show state
            refreshPlayerUi();

            // If the audio service is paused and it's my job...
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinker
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // If we've already loaded the playlist
            if (playlist != null && audioService != null) {
                // Get audio service's current playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // If it isn't there...
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set our playlist into audio player
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the audio service's current playlist if it contains
                    // the same data set as the UI playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // Tell adapter to use the new reference
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we have a track to auto-play...
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Play it
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear request
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    // Clear flag
                    autoPlayPending = false;
                }
            }

            // Update shuffle icon
            updateShuffleIcon(getShuffleMode());

            // Update repeat icon
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings; the storage step resumes only if
        // the user actually granted write-settings access.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values are -1 once a request was cancelled, and then nothing is
                // resumed.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows that no longer map to an item and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // These results are discarded; the calls have no effect here beyond the work they do.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                String title = selectedItem.title;
                menu.setHeaderTitle(title);

                // Menu group IDs select the action in onContextItemSelected and the item ID
                // carries the playlist position: 6 track info, 1 ringtone, 2 notification, 3
                // alarm, 4 share.
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is hidden on devices without a phone radio, where setAsSound
                // would refuse it anyway.
                if (isVoiceCapable()) {
                    menu.add(1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // If View is valid...
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Make sure the playlist is up to date
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Signal audio service to go to current track, initialize it,
                        // and start playing
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        // Make sure the service starts the current track of my playlist
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Signal audio service to pause
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Signal audio service to stop
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev: {
                    // When another list is playing, prev and next only move our own selection and
                    // refresh the rows; they do not touch the service.
                    if (isPlayingPlaylist()) {
                        // Signal audio service to go to previous track
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Select previous track
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        // Signal audio service to go to next track
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Select next track
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle:
                    // Toggles from the saved preference, not from the playlist, so the button
                    // reflects the setting even before a list is loaded.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Update repeat state
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Initialize result
        boolean result = true;

        // Save ID (we'll be getting an item by its index)
        int id = item.getItemId();

        // If the provided item ID is a list index...
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Update ringtone
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        // Update notification sound
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        // Update alarm
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        // Send out an intent to share the current item
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);

                            if (selectedItem != null) {
                                String title = buildTitle(selectedItem);

                                // buildTitle always wraps the text in the "listening to" string,
                                // so this fallback applies only if that resource formats to an
                                // empty string.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ThemeColors.getLabel(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {
                            // The live-stream result is not used; onPrepareDialog chooses the task
                            // type itself.
                            item2.type.isLiveStream();

                            // Show the info
                            pendingTrackItem = item2;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the metadata task for pendingTrackItem.
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }

                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent distinct from
                                    // others, since PendingIntents with equal intents and codes
                                    // are shared by the system.
                                    int requestCode = IdGenerator.next();

                                    // Download track if necessary, then start playing
                                    Playlist p = playlist;
                                    String title = item2.title;
                                    Intent bgIntent = new Intent(
                                            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    bgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", id);
                                    bgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                                    // If we have a Playlist...
                                    if (p != null) {
                                        // Put its ID in the Intent, too
                                        bgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", p.id);
                                    }

                                    bgIntent.putExtra(
                                            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio154711_PlaylistManager.getActionPrefix());

                                    // If we have a title...
                                    if (title != null && !title.isEmpty()) {
                                        // Add it as well
                                        bgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
                                    }

                                    // Add an Intent to re-load the Playlist if necessary
                                    Intent intent = Audio154711_PlaylistManager.newLoadIntent(this, "Audio154711_playlist.json");
                                    bgIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                                    PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, bgIntent, 0);

                                    // When no cache service is bound, the download request goes
                                    // through an intent so the service is started to do it.
                                    if (playTrackIntent != null) {
                                        if (cacheService != null) {
                                            // Start download and play when done
                                            cacheService.download(item2.uri,
                                                    false,
                                                    true,
                                                    playTrackIntent);
                                        } else {
                                            Intent selectedIntent = new Intent(
                                                    "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            selectedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item2.uri);
                                            selectedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                            selectedIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", playTrackIntent);
                                            startService(selectedIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(selectedItem.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause only if the selected item is the current track of our playlist
                    boolean togglePlay = audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (togglePlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: {
                    // Stop only if the selected item is the current track of our playlist
                    boolean toggleStop = audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (toggleStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18: {
                    boolean seekZero = false;

                    // If we have an AudioService...
                    if (audioService != null && playlist != null) {
                        // If the selected item is the current track of our playlist...
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Have the audio service seek to zero
                            audioService.seekTo(0);

                            // Change the item's stored position to zero
                            if (cacheService != null) {
                                // Resets the saved resume position so the track starts from zero
                                // next time as well.
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }

                            // Note that we did this
                            seekZero = true;
                        } else if (cacheService != null) {
                            // Just update the stored position
                            cacheService.setProgress2(playlist.getUri(id), 0);

                            // Note that we did this
                            seekZero = true;
                        }

                        // If we did something...
                        if (seekZero) {
                            // Show change
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio154711_activity_title);

        // Initialize player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Use supplied layout and tell stub where to put it
            stub.setLayoutResource(R.layout.music_controls);

            // -1 means the inflated layout keeps its own ID, so R.id.music_controls still finds it
            // in onToolbarSwatchReady.
            stub.setInflatedId(-1);

            // Show controls
            View inflated = stub.inflate();

            // If the controls were not successfully added...
            if (inflated == null) {
                // Hide view
                stub.setVisibility(View.GONE);
            }
        }

        // If play button wasn't found and added...
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Monitor play button
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // If pause button wasn't found and added...
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Monitor pause button
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Monitor previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Monitor next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Monitor shuffle mode indicator
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Monitor repeat mode indicator
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip relayout when only row contents change, which
        // notifyDataSetChanged does often here.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // Initialize for not showing dialogs yet
        boolean needInfo = false;

        // Retrieve or initialize state
        if (icicle != null) {
            // needInfo tracks whether a track info dialog is being restored so the saved-list age
            // limit can be relaxed below.
            needInfo = showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(STATE_LAST_BAD_7HTML);
            // A non-null item means a metadata fetch was in progress; the progress dialog restored
            // by the system restarts it through onPrepareDialog.
            pendingTrackItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                needInfo = true;
            }

            trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = icicle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        // If we were given an intent...
        Intent intent = getIntent();
        if (intent != null) {
            // Choose a track to play automatically
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that didn't come from the notification
        autoPlayPending = icicle == null && !fromNotification;

        // If PlaylistManager is not working on the list...
        if (!Audio154711_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio154711_track_types,
                            R.array.Audio154711_track_files);

            // If we aren't expandable...
            if (!playlistExpandable) {
                // Playlist is built from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154711/playlist_623573_341420_154711";
                // The four resource arrays are parallel: entry i of each describes the same track.
                builder = builder.fromResources(
                        this,
                        R.array.Audio154711_track_files,
                        R.array.Audio154711_track_titles,
                        R.array.Audio154711_track_descriptions,
                        R.array.Audio154711_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                updateAdapter();
            } else {
                // Playlist can be refreshed, so show the refresh action
                refreshNeeded = true;

                // Accept a saved playlist up to one day old, or any age when a track info
                // dialog is being restored
                refreshPlaylistFile(!showingTrackInfo && !needInfo ? 86400000L : 0L);
            }
        } else {
            // After a restart the saved flags are kept; only a fresh start recomputes whether the
            // list can be expanded.
            if (icicle == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio154711_track_types,
                                R.array.Audio154711_track_files);
            }

            // If it's busy expanding the list...
            if (Audio154711_PlaylistManager.isExpanding(this)) {
                // Show "updating" in the action bar
                updateRefreshItem();
            }
        }

        // Let user control Android volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize content ad
        AdHelper.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            // Kept in a field for later comparison with the display rotation.
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_GETTING_METADATA:
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If there is a metadata task...
                        if (metadataTask != null) {
                            // Cancel it
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                };

                // Handle "Cancel" button and "Back" key
                result.setOnCancelListener(cancelListener);
                break;

            case DIALOG_TRACK_INFO:
                // Get the application's layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // Get the layout for the dialog's contents
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Tell the builder it has a title
                builder.setTitle(R.string.track_info_dialog_title);

                // Set the dialog's content
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag so the dialog is not reopened on the
                        // next state restore.
                        showingTrackInfo = false;
                    }
                };

                // Handle "OK" button
                builder.setPositiveButton(android.R.string.ok, clickListener);

                DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener2);

                // Create the alert
                result = builder.create();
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

        // Configure share item
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // The inner null check repeats the outer one, so it always passes.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh item
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts the spinner that was requested before the menu existed; updateRefreshItem
            // only records the wish while refreshItem is null.
            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls an overload taking the inflater and a flag; its behaviour is defined in the
        // superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Let superclass do its thing
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Allow superclass to do its thing
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;

            // The list position is saved first so updateAdapter can scroll back to it once the
            // expanded list arrives.
            case R.id.refresh:
                // Save state
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(
                            R.string.listening_to,
                            ThemeColors.getLabel(this, themeColor));
                }

                // Build the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
            }
            result = true;
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false passes the item on to the superclass after the mode is applied.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state so we can restart it on our next pass
        savePlaybackState();

        // Reset on every pause; set again only if the system retains the instance for a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        text.setText(value);
                    }

                    // Show or hide the "artist" bits depending on whether there is a value
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the "album" bits depending on whether there is a value
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the "year" bits depending on whether there is a value
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the "shoutcast" bits depending on whether there is a value
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the "description" bits depending on whether there is a value
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the description
                                // has its height; scrolling earlier would be clamped to zero.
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

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // Copied to a final local so the callbacks below keep this item even if the field is
            // cleared.
            final AudioItem item = pendingTrackItem;

            // If the pending item is not null...
            if (item != null) {
                // If the item is a live stream...
                if (item.type.isLiveStream()) {
                    // If we didn't just show info for this URI...
                    if (isNewHtml(item.uri)) {
                        // This is the pending item
                        pendingTrackItem = item;

                        // Show the result of fetching the stream's info
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // Create task
                        StreamInfoTask task = new StreamInfoTask(callback);

                        // Save reference
                        metadataTask = task;

                        // Execute it, passing the task the stream URI
                        task.execute(new String[]{item.uri});
                    }
                    // Otherwise show the info without stream details
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                // Otherwise it's static content
                else {
                    // This is the pending item
                    pendingTrackItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                        @Override
                        public void onMetadataLoaded(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // If the audio item describes an asset...
                    if (item.isAsset()) {
                        // Create task
                        final AssetInfoTask task = new AssetInfoTask(callback);

                        // Save reference
                        metadataTask = task;

                        // Execute it, passing the task a file descriptor for the asset
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder; an empty folder
                            // leaves the source as the full asset path.
                            String pathname = playlist != null ? playlist.folder : null;

                            if (pathname != null
                                    && !"".equals(pathname)) {
                                filename = pathname + "/" + filename;
                            }

                            // openFd fails for compressed assets or missing files; the IOException
                            // branch then shows the basic info without metadata.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // Show error
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Remove the getting metadata dialog
                                        removeDialog(DIALOG_GETTING_METADATA);

                                        // Make empty info
                                        String title = item.title;
                                        String album = "";
                                        String artist = "";
                                        String year = "";
                                        String shoutcast = "";

                                        // Populate globals with new info
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = shoutcast;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    // Otherwise read the info from the source
                    else {
                        // Create task
                        CacheInfoTask task = new CacheInfoTask(callback);

                        // Save reference
                        metadataTask = task;

                        // Execute it, passing the task the item source
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item (for example after the fetch ended before a restore), so the
                // stale progress dialog is removed instead of waiting forever.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remove obsolete dialog
                        removeDialog(DIALOG_GETTING_METADATA);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle and repeat items
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem activeItem = submenu.findItem(id);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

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

                MenuItem activeItem = submenu.findItem(id);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set selected file
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set selected file
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set selected file
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending code and type
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        // Let superclass do its thing
        super.onRestart();

        // If the playlist can be expanded...
        if (playlistExpandable) {
            AdHelper.refresh();

            // Chooses the refresh by manager status: an expanded list is expanded again, a saved
            // one is reloaded if under 24 h (86400000 ms) old.
            PlaylistStatus result = Audio154711_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                refreshPlaylistFile(86400000L);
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
        // Remember that we are being recreated for a configuration change
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Let superclass do it's thing
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        // Stored even when null, so a restore always overwrites the field.
        state.putString(STATE_LAST_BAD_7HTML, lastBadHtml);

        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    // Reads the live scroll offset so the restored dialog reopens at the same
                    // place.
                    trackInfoScrollY = view.getScrollY();
                    state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // If the audio service is not bound and not yet requested...
        if (!serviceBound && !bindRequested) {
            // Request it (causes our onServiceConnected method to be called when binding is complete)
            bindRequested = true;
            Intent intent = new Intent(
                    "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If we haven't already registered to be notified when the player changes...
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            // Register to be notified when the player changes
            if (audioReceiver != null) {
                // Receivers are registered with the local broadcast manager, so only broadcasts
                // sent inside this app through it reach them.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // If we haven't already registered to be notified when ringtone sets...
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register to be notified when we try to set a ringtone
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // If we haven't already registered to be notified when the playlist changes...
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154711.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service is bound; it then shows the idle state, and onServiceConnected
        // refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Let superclass do it's thing
        super.onStop();

        // If we can expand the playlist and PlaylistManager isn't busy with it...
        if (playlistExpandable
                && !Audio154711_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the list
            savePlaylist();
        }

        // If we have a cache task...
        if (cacheTask != null) {
            // Cancel it
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we are bound to the audio service...
        if (serviceBound) {
            // Unbind from it
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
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

        trackTitleView = null;
        progressBar = null;

        // Stops the spinner because refreshItem belongs to this menu; onCreateOptionsMenu restores
        // it from refreshSpinning.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar color was found; the accent is still applied.
        if (color != -1) {
            // Save color
            toolbarColor = color;

            // Show color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Save and apply accent color
        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * event handler for cacheService connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get reference to service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Note that service is bound
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it.
            cacheService.switchFile("audio_cache.dat");

            cacheService.mergeCache("Audio154711_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Drops the pending load because the service that would complete it is gone.
            pendingLoad = null;
        }
    };
    private boolean cacheBound;

    private final Handler handler = new Handler();

    private CacheSyncTask cacheTask;

    /**
     * update the time display for playing song until playback is paused.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // If there is an audioService...
            if (audioService != null && progressBar != null) {
                // Get current position
                int pos = audioService.getPosition();

                // Show current time and progress bar position
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // If the service is still playing...
                if (audioService.isPlaying()) {
                    // Check again shortly
                    progressBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // If we have a view...
            if (timeCurrentView != null) {
                // Blink it
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flip visible state
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean serviceBound = false;

    // True if we've asked the audio service to bind but haven't yet heard back
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // INNER CLASSES
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int lastRotation = -1;

    /**
     * Brings each playlist row's cache state in line with the files on disk and with what the
     * service is playing; runs on a background thread and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<String, AudioItem, Boolean> {

        /**
         * updates cache status for all items in the playlist
         *
         * @return true if any item was changed
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Initialize result
            boolean changed = false;

            // If there is a list and a cache service...
            if (playlist != null
                    && cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean mine = playlist.matches(audioService.getPlaylist());

                    // When another list is playing, the empty item is used so no row of ours
                    // counts as active.
                    AudioItem currentItem = mine ? audioService.getCurrentItem() : AudioItem.empty();

                    int position = 0;

                    final int listSize = playlist.size();
                    AudioItem listItem;

                    // Checks isCancelled on every item so onStop's cancel(true) ends the scan
                    // promptly.
                    while (position < listSize
                            && !isCancelled()) {
                        // Process the item at the current position
                        listItem = playlist.getItem(position);

                        if (listItem != null) {
                            String source = listItem.uri;
                            boolean active = listItem.isSameAs(currentItem);

                            if (cacheService.hasItem(source)) {
                                // Look up cache data for item
                                CacheItem cacheItem = cacheService.getItem(source);

                                // If the entry refers to an external file...
                                if (cacheItem.downloaded) {
                                    // If the file isn't available...
                                    if (!(keepFiles && isCachedFileAvailable(cacheItem.fileName))) {
                                        // Release file
                                        cacheService.setDownloaded(source, false);

                                        // Signal that we've made a change
                                        changed = true;
                                    }
                                }
                                // Otherwise it's a normal cached download
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry always counts as a change, whether it is
                                    // confirmed or reset to NONE.
                                    if (keepFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(source, true);
                                    } else {
                                        // Say we have none
                                        cacheService.setItemStatus(
                                                source,
                                                CacheItem.CacheState.NONE);
                                    }

                                    // Signal that we've made a change
                                    changed = true;
                                }

                                // Get status (we may have just changed it)
                                CacheItem.CacheState status = cacheItem.state;

                                // If downloading enabled and the item is waiting...
                                if (download
                                        && status
                                        == CacheItem.CacheState.QUEUED) {
                                    // Download the item
                                    if (listItem.isDownloadable()) {
                                        if (!listItem.type.isLiveStream()) {
                                            cacheService.startDownload(listItem.uri);
                                        }
                                    }
                                }
                                // If the item is marked as playing but isn't the active item...
                                else if ((status
                                        == CacheItem.CacheState.PLAYING
                                        || status
                                        == CacheItem.CacheState.STREAMING)
                                        && (!mine || !active)) {
                                    cacheService.setItemStatus(
                                            source,
                                            CacheItem.CacheState.STOPPED);

                                    // Signal that we've made a change
                                    changed = true;
                                }
                            }

                            // If this is the item the service is handling for our list...
                            if (mine && active) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState status =
                                            audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(source, status);

                                    // Signal that we've made a change
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(source,
                                            CacheItem.CacheState.PAUSED);

                                    // Signal that we've made a change
                                    changed = true;
                                }
                            }
                        }

                        // Move to next position
                        ++position;
                    }
                } else {
                    int position = 0;

                    final int listSize = playlist.size();
                    AudioItem listItem;

                    while (position < listSize
                            && !isCancelled()) {
                        // Process the item at the current position
                        listItem = playlist.getItem(position);

                        if (listItem != null) {
                            String source = listItem.uri;
                            if (cacheService.hasItem(source)) {
                                // Look up cache data for item
                                CacheItem cacheItem = cacheService.getItem(source);

                                // If the entry refers to an external file...
                                if (cacheItem.downloaded) {
                                    // If the file isn't available...
                                    if (!(keepFiles && isCachedFileAvailable(cacheItem.fileName))) {
                                        // Release file
                                        cacheService.setDownloaded(source, false);

                                        // Signal that we've made a change
                                        changed = true;
                                    }
                                }
                                // Otherwise it's a normal cached download
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(source, true);
                                    } else {
                                        // Say we have none
                                        cacheService.setItemStatus(
                                                source,
                                                CacheItem.CacheState.NONE);
                                    }

                                    // Signal that we've made a change
                                    changed = true;
                                }
                            }
                        }

                        // Move to next position
                        ++position;
                    }
                }
            } else if (playlist != null) {

            }

            return new Boolean(changed);
        }

        /**
         * refresh the list if something changed, unless the task was cancelled
         *
         * @param changed true if we should refresh the icons
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never refreshes the list, since the activity may already be
            // stopped.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Metadata display dialog
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    // Refresh
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    // AsyncTask restarting
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // Track info
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // PlaylistManager
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154711_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


}
