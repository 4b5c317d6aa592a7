/*
 * Listens to one download for an AudioItem on behalf of an Audio154706. It keeps messages from
 * status codes -3 and -1 in lastDownloadMessage and passes the item and result to access$3300.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154706$16 implements Downloader.DownloadListener {
    final Audio154706 outer;
    final AudioItem item;

    Audio154706$16(Audio154706 audio154706, AudioItem audioitem) {
        outer = audio154706;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1) outer.lastDownloadMessage = s;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult) {
        Audio154706.access$3300(outer, item, downloadresult);
    }
}
