/*
 * Runnable that shows an item's track info without looked-up details. It closes dialog 3, ends the
 * lookup and refreshes the track list, then sets title and description from the item. It clears
 * artist, album, year and shoutcast, scrolls to the top and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$17 implements Runnable {
    final Audio154713 activity;
    final AudioItem item;

    Audio154713$17(Audio154713 audio154713, AudioItem audioItem) {
        this.activity = audio154713;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio154713.endInfoLookup(this.activity);
        Audio154713.refreshTrackList(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio154713.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
