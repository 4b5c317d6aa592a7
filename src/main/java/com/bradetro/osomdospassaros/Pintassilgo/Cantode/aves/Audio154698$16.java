/*
 * Passes a stream download's result and status messages on to an Audio154698 instance, tied to the
 * one AudioItem captured at construction.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154698$16 implements StreamInfoTask.DownloadListener {
    final Audio154698 audio;
    final AudioItem item;

    Audio154698$16(Audio154698 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The result is handed on together with the captured item.
        Audio154698.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        switch (code) {
        case -3:
        case -1:
            this.audio.streamErrorMessage = message;
            break;
        }
    }
}
