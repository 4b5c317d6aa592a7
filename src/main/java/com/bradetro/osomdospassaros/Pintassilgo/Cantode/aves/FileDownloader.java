/*
 * Downloads one remote file per request on the IntentService worker thread. It streams the file
 * into a ".part" file beside the target and renames it into place once the download is complete.
 * Cancel requests are caught in onStartCommand on the main thread, before they reach the queue,
 * and their uri goes into a static set that a running download's read loop checks. Each report is
 * a local broadcast whose action ends in the state name and carries every extra of the request.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a remote file (FROM_URI) to a path (TO_PATH) over HTTP, one at a time, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each report carries the request's
 * extras. A CANCEL for a uri is acted on when it arrives, so it stops a download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    /** Uris whose download is to stop; shared, since each request may meet a new instance. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs as soon as an intent is delivered, while onHandleIntent takes
        // intents one by one, so recording the cancel here is what lets it reach a download
        // already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(P + "extra.FROM_URI");
        // The cancel was recorded when it arrived, so its queued copy has no work left.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Drops a cancel left over from an earlier request for the same uri.
        cancelled.remove(from);
        File to = new File(intent.getStringExtra(P + "extra.TO_PATH"));
        File part = new File(to.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_download_failed, code));
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Only the media type is compared, so "audio/mpeg; charset=x" becomes "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.error_not_audio, type));
            }
            // This is -1 when the server sends no length, and reports then carry TOTAL_BYTES -1.
            long total = connection.getContentLength();
            send(report(intent, "DOWNLOADING"));
            to.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check comes before every read, so a cancel takes effect within one
                // 8192-byte buffer.
                while (!cancelled.contains(from) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(report(intent, "PROGRESS").putExtra(P + "extra.PROGRESS_BYTES", done).putExtra(P + "extra.TOTAL_BYTES", total));
                }
            } finally {
                in.close();
                out.close();
                connection.disconnect();
            }
            // remove both tests for a cancel and clears it, so the set does not grow.
            if (cancelled.remove(from)) {
                part.delete();
                send(report(intent, "CANCELLED"));
                return;
            }
            // The target path gets the file only after every byte has arrived.
            if (!part.renameTo(to)) {
                throw new IOException(getString(R.string.error_download_failed, 0));
            }
            send(report(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Any failure, including a bad status or type, leaves no partial file behind and
            // reports ERROR with the message.
            part.delete();
            send(report(intent, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** A report on the request, with the request's extras. */
    private static Intent report(Intent request, String what) {
        // Copies every request extra, so a listener can tell from FROM_URI and TO_PATH which
        // download the report is about.
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent report) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
