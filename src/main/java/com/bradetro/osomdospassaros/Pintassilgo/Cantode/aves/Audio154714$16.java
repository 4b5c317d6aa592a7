/*
 * Forwards download callbacks for one AudioItem to its Audio154714 activity; a completed download
 * goes, with the item, to access$3300.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154714$16 implements Downloader.DownloadListener {
    final Audio154714 outer;
    final AudioItem item;

    Audio154714$16(Audio154714 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio154714.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String content, int code) {
        // Only codes -3 and -1 store the content in lastBadHtml; other codes are ignored.
        if(code == -3 || code == -1) {
            this.outer.lastBadHtml = content;
        }

    }
}
