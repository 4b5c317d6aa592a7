/*
 * Receives track info for one item and fills the player's track info fields, always taking title
 * and description from the item. It then removes dialog 3, refreshes the display and shows dialog
 * 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154711$17 implements TrackInfoListener {

    Audio154711$17(Audio154711 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio154711.stopBlinking(outer);
        outer.trackInfoTitle = item.title;
        // A null result empties artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio154711.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio154711.updateRefreshItem(outer);
        outer.showDialog(2);
    }

    final Audio154711 outer;
    final AudioItem item;
}
