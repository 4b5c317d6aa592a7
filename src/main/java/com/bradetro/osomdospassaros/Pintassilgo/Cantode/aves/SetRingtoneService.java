/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, asset folder
 * and sound type from the extras, and rejects live streams and unmounted storage. It then builds
 * the media-store values, opens the audio source and copies it into storage. From Android Q the
 * media store owns the file through RELATIVE_PATH. Before Q the file is written to the public
 * folder of that type and its path is inserted as DATA. Every outcome is reported by a local
 * broadcast: BROADCAST_RINGTONE_SET on success, BROADCAST_ERROR with a message otherwise.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset, a local
 * file, or a remote file read from its address) to external storage, adds it to the media store
 * and makes it the default of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and broadcast actions below, so that they are unique to this
     * package.
     */
    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    static final String EXTRA_AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "SetRingtoneService.ERROR";
    /**
     * Error broadcasts carry the reason under this key. It can be null when an IOException had no
     * message.
     */
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm gets the ringtone label here and the ringtone
        // folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // A live stream has no file to copy. A null item or a null uri gets the same message.
        if (item == null || item.type.isLiveStream() || item.uri == null) {
            fail(getString(R.string.unable_to_set_live_stream, label));
            return;
        }
        // Checked before any copying, because both branches below write to external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fail(getString(R.string.unable_to_set_no_external_storage, label));
            return;
        }
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For example, a uri ending in birds/song.mp3 gives the name song.mp3 and the extension
        // mp3, from which the MIME type is looked up.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try {
            InputStream in;
            // An asset is opened relative to the folder when one is given: folder sounds and uri
            // a.mp3 open sounds/a.mp3.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file itself, in the shared folder of that type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // The row is inserted first, then the audio is written through the row's output
                // stream. A null uri skips the copy and is reported below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                File out = new File(dir, name);
                // Creates the type folder when it is absent. If it can't be created,
                // FileOutputStream fails with an IOException that is caught below.
                dir.mkdirs();
                copy(in, new FileOutputStream(out));
                // DATA points the new row at the file just written. It is set before the insert.
                values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
                // getContentUriForPath picks the audio table that matches the file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath()), values);
            }
        } catch (IOException e) {
            // Any failure to open, read, write or close ends the intent here, with the exception's
            // message as the reason.
            fail(e.getMessage());
            return;
        }
        // A null uri means the media store refused the row. The message is then just the sound's
        // label.
        if (uri == null) {
            fail(label);
            return;
        }
        // Changing a default sound needs permission to write system settings.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The success broadcast carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The finally block closes both streams even when
     * a read or a write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it.
     */
    private void fail(String reason) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, reason));
    }
}
