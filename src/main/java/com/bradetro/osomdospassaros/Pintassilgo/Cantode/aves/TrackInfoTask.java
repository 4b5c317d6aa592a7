package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its callback on the main
 * thread; what it looks at (a stream's server, an asset, a cached or remote file) is the
 * subclass's part.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
    public interface Callback {
        void onMetadataLoaded(DownloadResult result);

        /**
         * A stream's status page could not be read (code -1) or was not in the expected form
         * (code -3); source names the stream, so that a screen can skip it next time.
         */
        default void onError(String source, int code) {
        }
    }

    final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        callback.onMetadataLoaded(result);
    }
}
