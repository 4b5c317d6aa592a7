package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$16 implements TrackInfoTask.Callback {
    final /* synthetic */ Audio154716 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio154716$16(Audio154716 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result) {
        Audio154716.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        int i = 1;

        // Only error codes -3 and -1 keep the returned HTML. Any other code drops it.
        if ((errorCode != -3) && (errorCode != -1))
            i = 0;

        if (i != 0)
            this.this$0.lastBadHtml = html;
    }
}
