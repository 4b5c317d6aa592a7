/*
 * Listener that removes dialog 3, stops loading, fills the outer object's track info fields from
 * the looked-up TrackInfo and the item, and then shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackInfoCallback
implements TrackInfoListener {
    final Audio154717 outer;
    final AudioItem item;

    TrackInfoCallback(Audio154717 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoFields();
        this.outer.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this prepares the dialog after the fields are updated.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
