package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; a track without a title gives the empty result.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its offset and length pick the track out of the
            // packed asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable data throws here and gives the empty result instead of failing the task.
            return noTags();
        } finally {
            try {
                // The task closes the descriptor on every path, so the caller must not reuse it
                // after execute.
                files[0].close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }
}
