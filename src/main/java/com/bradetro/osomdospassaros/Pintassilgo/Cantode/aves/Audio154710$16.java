/*
 * Passes a download result for one AudioItem back to Audio154710 and keeps the message text of two
 * status codes.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154710$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio154710 audio;

    Audio154710$16(Audio154710 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio154710.access$3300(this.audio, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 store their text in lastBad7Html; any other code is ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBad7Html = str;
        }
    }
}
