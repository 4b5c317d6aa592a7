package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$15 implements TrackInfoTask.Callback {
    final Audio154713 this$;
    final AudioItem val$item;

    Audio154713$15(Audio154713 audio154713, AudioItem audioItem) {
        this.this$ = audio154713;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result) {
        Audio154713.access$2700(this.this$, this.val$item, result);
    }

    @Override
    public final void onError(String downloaded, int errorCode) {
        // Only codes -3 and -1 keep the downloaded text; every other error is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$.lastBadHtml = downloaded;
                return;
            default:
                return;
        }
    }
}
