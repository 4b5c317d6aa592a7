/*
 * Fallback task that shows dialog 2 with only the item's title and description after removing
 * dialog 3 and stopping the blinking. It clears artist, album, year and the shoutcast field first.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154711$18 implements Runnable {

    Audio154711$18(Audio154711 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio154711.stopBlinking(outer);
        Audio154711.updateRefreshItem(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio154711.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio154711 outer;
    final AudioItem item;
}
