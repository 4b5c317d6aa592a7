/*
 * Runnable that shows the track info dialog for an item with no looked-up metadata. The title and
 * description come from the item, and the other fields are blanked.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$18 implements Runnable {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716$18(Audio154716 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the lookup callback, this refreshes the track list before filling the fields.
        this.activity.removeDialog(3);
        Audio154716.endInfoLookup(this.activity);
        Audio154716.refreshTrackList(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio154716.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
