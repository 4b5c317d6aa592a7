/*
 * Callback for a track metadata lookup. Loaded metadata opens the track info for the item, and an
 * error can keep the returned HTML.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$16 implements TrackInfoTask.Callback {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716$16(Audio154716 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result) {
        Audio154716.openTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        int i = 1;

        // The HTML is stored only for error codes -3 and -1; any other code is ignored.
        if ((errorCode != -3) && (errorCode != -1))
            i = 0;

        if (i != 0)
            this.activity.lastBadHtml = html;
    }
}
