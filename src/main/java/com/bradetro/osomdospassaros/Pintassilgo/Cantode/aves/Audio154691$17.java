/*
 * Fills the owning Audio154691's track-info fields from a looked-up TrackInfo and the captured
 * item, then redraws the layout and opens dialog 2 after removing dialog 3.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154691$17 implements TrackInfoListener
{
    final Audio154691 this$0;
    final AudioItem val$item;

    Audio154691$17(final Audio154691 mm, final AudioItem audioItem) {
        this.this$0 = mm;
        this.val$item = audioItem;
        
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio154691.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo sets artist, album and year to empty strings instead of null; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The layout is redrawn only after every field is set, so it shows the new values.
        Audio154691.updateTrackInfoLayout(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio154691.stopRefreshSpinner(this.this$0);
        this.this$0.showDialog(2);
    }
}
