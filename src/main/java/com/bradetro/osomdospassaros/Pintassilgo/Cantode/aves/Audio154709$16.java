/*
 * Download callback for one Audio154709 and AudioItem: a result goes to showTrackInfo for that
 * item, while error codes -3 and -1 keep the returned html in lastBadHtml and all other codes are
 * ignored.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154709$16 implements StreamInfoTask.DownloadListener {

    final Audio154709 audio;
    final AudioItem item;

    Audio154709$16(Audio154709 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
            return;
        }
    }
}
