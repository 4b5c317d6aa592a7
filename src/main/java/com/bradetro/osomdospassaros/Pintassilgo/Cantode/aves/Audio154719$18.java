/*
 * Opens track info for one item without looked-up metadata: it closes dialog 3, ends the lookup,
 * redraws the list, takes the title and description from the item, blanks every other field and
 * shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154719$18 implements Runnable {
    final Audio154719 owner;
    final AudioItem item;

    Audio154719$18(Audio154719 audio154719, AudioItem audioItem) {
        this.owner = audio154719;
        this.item = audioItem;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Audio154719.endInfoLookup(this.owner);
        Audio154719.refreshTrackList(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio154719.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
