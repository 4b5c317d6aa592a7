package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$18 implements Runnable {
    final /* synthetic */ Audio154716 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio154716$18(Audio154716 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available. It shows the item's own title and description,
        // with the other fields blanked so old values do not appear.
        this.this$0.removeDialog(3);
        Audio154716.access$5300(this.this$0);
        Audio154716.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio154716.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
