/*
 * Forwards download results for one AudioItem to its Audio158744, passing a ready track on
 * together with the item and keeping the error message only for error codes -3 and -1.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158744$16 implements StreamInfoTask.DownloadListener {
    final Audio158744 audio;
    final AudioItem item;

    Audio158744$16(Audio158744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackReady(DownloadResult downloadResult) {
        this.audio.onTrackReady(item, downloadResult);
    }

    @Override
    public final void onTrackError(String errorMsg, int errorCode) {
        // Any other code is ignored and leaves lastErrorMessage unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastErrorMessage = errorMsg;
                break;
        }
    }
}
