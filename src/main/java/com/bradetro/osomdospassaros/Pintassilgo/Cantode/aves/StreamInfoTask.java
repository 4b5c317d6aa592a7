package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a live stream's server for its status page (7.html: "current listeners, status, peak
 * listeners, maximum listeners, unique listeners, bitrate, song title") and reads it.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * The codes passed to Callback.onError. Zero means the page was read and parsed.
     */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_UNEXPECTED = -3;
    private String source;
    /**
     * Written on the background thread and read in onPostExecute on the main thread. AsyncTask
     * runs the two in that order.
     */
    private int error;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first uri is used.
        source = uris[0];
        Uri stream = Uri.parse(source);
        try {
            URL page = new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                InputStream in = connection.getInputStream();
                // The \A delimiter makes next() return the whole body as one token. An empty body
                // gives the empty string.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                in.close();
                // Removes every tag, so <body>12,1,...</body> becomes 12,1,... before parsing.
                DownloadResult result = parse(body.replaceAll("<[^>]*>", "").trim());
                // A page that parses to the empty result counts as being in an unexpected form.
                error = result == DownloadResult.empty() ? ERROR_UNEXPECTED : 0;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure to connect or read gives the empty result.
            error = ERROR_UNREADABLE;
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            // The error goes to the callback first. The result is still passed on to the base
            // class.
            callback.onError(source, error);
        }
        super.onPostExecute(result);
    }

    static DownloadResult parse(String text) {
        // The limit of 7 keeps commas inside the seventh field, the song title. For example,
        // 5,1,9,100,7,128,Song, Live gives the title Song, Live.
        String[] f = text.split(",", 7);
        if (f.length < 7) {
            return DownloadResult.empty();
        }
        try {
            // One non-integer among the six number fields discards the whole result.
            DownloadResult r = new DownloadResult(f[6].trim());
            r.currentListeners = Integer.parseInt(f[0].trim());
            r.status = Integer.parseInt(f[1].trim());
            r.peakListeners = Integer.parseInt(f[2].trim());
            r.maxListeners = Integer.parseInt(f[3].trim());
            r.uniqueListeners = Integer.parseInt(f[4].trim());
            r.bitrate = Integer.parseInt(f[5].trim());
            return r;
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
    }
}
