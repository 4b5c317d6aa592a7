/*
 * Track-info callback bound to one Audio154719 and one AudioItem: loaded metadata goes to
 * Audio154719.openTrackInfo with that item, and on download status -3 or -1 the HTML is kept in
 * lastBadHtml.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154719$16 implements TrackInfoTask.Callback {
    final Audio154719 owner;
    final AudioItem item;

    Audio154719$16(Audio154719 audio154719, AudioItem audioItem) {
        this.owner = audio154719;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult streamInfoHtml) {
        Audio154719.openTrackInfo(this.owner, this.item, streamInfoHtml);
    }

    @Override
    public final void onError(String html, int downloadStatus) {
        if (downloadStatus == -3 || downloadStatus == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
