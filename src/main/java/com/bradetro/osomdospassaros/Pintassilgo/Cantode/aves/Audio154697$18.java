/*
 * Shows the same track info dialog as the TrackInfoListener path, but fills only the item's title
 * and description and leaves artist, album, year and shoutcast empty. Here the buttons are updated
 * before the fields are filled and before showingTrackInfo is set to true.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154697$18
implements Runnable
{

    final Audio154697 this$0;
    final AudioItem item;

    Audio154697$18(Audio154697 audio154697, AudioItem audioitem)
    {
        this.this$0 = audio154697;
        this.item = audioitem;
    }

    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearInfo();
        this.this$0.updateTrackInfoButtons();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.buildTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
