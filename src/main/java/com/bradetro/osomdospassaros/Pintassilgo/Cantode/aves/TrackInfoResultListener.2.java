/*
 * Adapter that passes a metadata task's result for one item on to the outer object's
 * handleTrackInfoLoaded.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackInfoResultListener
implements RemoteMetadataTask.ResultListener {
    final Audio154717 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio154717 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.outer.handleTrackInfoLoaded(this.item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in trackInfoError; every other error code is
        // ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.trackInfoError = message;
    }
}
