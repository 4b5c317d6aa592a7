/*
 * Shows the track-info dialog for an item with only its title and description: the artist, album,
 * year and shoutcast fields are blanked, dialog 3 is closed and dialog 2 is opened. Unlike the
 * listener path, access$5500 runs before the fields are set.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154714$18 implements Runnable {
    final Audio154714 outer;
    final AudioItem item;

    Audio154714$18(Audio154714 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio154714.access$5300(this.outer);
        Audio154714.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio154714.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
