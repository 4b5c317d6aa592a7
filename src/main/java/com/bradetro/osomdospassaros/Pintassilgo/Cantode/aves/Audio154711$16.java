/*
 * Download listener that passes a completed result to Audio154711.showTrackInfo for the stored
 * item and, on failure, keeps the failure text in lastBadHtml for codes -3 and -1 only.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154711$16 implements Downloader.DownloadListener {

    Audio154711$16(Audio154711 audioplayer, AudioItem audioitem) {
    	this.outer = audioplayer;
    	item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio154711.showTrackInfo(outer, item, downloadresult);
    }

    @Override
    public final void onDownloadFailed(String s, int i) {
        // Any other code is ignored, and lastBadHtml keeps its old value.
        if (i != -3) {
            if (i != -1)
                return;
            outer.lastBadHtml = s;
            return;
        } else {
            outer.lastBadHtml = s;
            return;
        }
    }

    final Audio154711 outer;
    final AudioItem item;
}
