/*
 * Shows track info built from the captured item alone: title and description from the item, all
 * other fields empty, then dialog 2 replaces dialog 3.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154691$18 implements Runnable
{
    final Audio154691 this$0;
    final AudioItem val$item;

    Audio154691$18(final Audio154691 mm, final AudioItem audioItem) {
        this.this$0 = mm;
        this.val$item = audioItem;
        
    }
    
    @Override
    public final void run() {
        // Unlike Audio154691$17, no lookup result is used here, and the spinner stops before the
        // fields are filled.
        this.this$0.removeDialog(3);
        Audio154691.resetTrackInfo(this.this$0);
        Audio154691.stopRefreshSpinner(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio154691.updateTrackInfoLayout(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
