/*
 * Track-info callback bound to one activity and item. When metadata loads, it opens the track info
 * for that item with the result. On error codes -3 and -1 it keeps the downloaded text in the
 * activity's lastBadHtml, and it ignores every other code.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$15 implements TrackInfoTask.Callback {
    final Audio154713 activity;
    final AudioItem item;

    Audio154713$15(Audio154713 audio154713, AudioItem audioItem) {
        this.activity = audio154713;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result) {
        Audio154713.openTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String downloaded, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = downloaded;
                return;
            default:
                return;
        }
    }
}
