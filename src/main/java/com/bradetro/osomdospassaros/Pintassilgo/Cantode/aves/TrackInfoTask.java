package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and tells its callback on the main thread; what it
 * looks at (a stream's server, an asset, a cached or remote file) is the subclass's part.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
    /** Told what a lookup found; a screen overrides the calls it uses. */
    public interface Callback {
        /** The result: a stream's status, or a file's title (DownloadResult.empty() for none). */
        default void onMetadataLoaded(DownloadResult result) {
        }

        /** A file's tags; each may be null. */
        default void onTrackInfo(String title, String artist, String album, String year) {
        }

        /**
         * A stream's status page could not be read (code -1) or was not in the expected form
         * (code -3); source names the stream, so that a screen can skip it next time.
         */
        default void onError(String source, int code) {
        }
    }

    final Callback callback;
    /** The file's title, artist, album and year, when the task read a file's tags. */
    private String[] tags;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Reads the tags of the file the retriever is set to, and the result they give. */
    DownloadResult readTags(MediaMetadataRetriever retriever) {
        tags = new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        return tags[0] == null || tags[0].length() == 0 ? DownloadResult.empty() : new DownloadResult(tags[0]);
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (tags != null) {
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
        callback.onMetadataLoaded(result);
    }
}
