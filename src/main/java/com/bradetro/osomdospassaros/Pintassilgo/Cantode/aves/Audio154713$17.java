package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$17 implements Runnable {
    final Audio154713 this$;
    final AudioItem val$item;

    Audio154713$17(Audio154713 audio154713, AudioItem audioItem) {
        this.this$ = audio154713;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$.removeDialog(3);
        Audio154713.access$4600(this.this$);
        // Here access$4800 runs before the fields are set, while the listener calls it after.
        Audio154713.access$4800(this.this$);
        this.this$.trackInfoTitle = this.val$item.title;
        // Fallback with no track lookup: only the title and description come from the item.
        this.this$.trackInfoArtist = "";
        this.this$.trackInfoAlbum = "";
        this.this$.trackInfoYear = "";
        this.this$.trackInfoShoutcast = "";
        this.this$.trackInfoDescription = this.val$item.description;
        Audio154713.access$4400(this.this$);
        this.this$.showingTrackInfo = true;
        this.this$.showDialog(2);
    }
}
