/*
 * Runnable that shows the track info dialog using only the item's title and description. It
 * removes dialog 3, stops loading and prepares the dialog. Then it blanks the artist, album, year
 * and shoutcast fields, refreshes the outer object's fields and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class ShowTrackInfoRunnable
implements Runnable {
    final Audio154717 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio154717 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
