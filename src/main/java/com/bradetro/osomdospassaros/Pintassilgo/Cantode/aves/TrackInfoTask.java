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

        /** A file's tags, told before the result. */
        default void onTrackInfo(TrackInfo info) {
        }

        /**
         * A stream's status page could not be read (code -1) or was not in the expected form
         * (code -3); source names the stream, so that a screen can skip it next time.
         */
        default void onError(String source, int code) {
        }
    }

    final Callback callback;
    /** The file's tags, when the task read them. */
    private TrackInfo tags;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Reads the tags of the file the retriever is set to, and the result they give. */
    DownloadResult readTags(MediaMetadataRetriever retriever) {
        // A new TrackInfo on each call; once tags is set, onPostExecute sends onTrackInfo.
        tags = new TrackInfo();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // An absent or empty title counts as none.
        return tags.title == null || tags.title.length() == 0 ? DownloadResult.empty() : new DownloadResult(tags.title);
    }

    /** A file whose tags could not be read: no tags, and the empty result. */
    DownloadResult noTags() {
        tags = new TrackInfo();
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Tags stay null when the subclass calls neither readTags nor noTags, as StreamInfoTask
        // does, so streams get no onTrackInfo.
        if (tags != null) {
            // Tags come before the result, as Callback promises.
            callback.onTrackInfo(tags);
        }
        callback.onMetadataLoaded(result);
    }
}
