/*
 * Fills the outer Audio154706's info fields for one item after a track-info lookup. It removes
 * dialog 3, calls the outer's helpers, and then shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154706$17 implements TrackInfoListener {
    final Audio154706 outer;
    final AudioItem item;

    Audio154706$17(Audio154706 audio154706, AudioItem audioitem) {
        outer = audio154706;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio154706.access$5300(outer);
        outer.infoTitle = item.title;
        // When no TrackInfo arrives, artist, album and genre become empty strings. Title and
        // description always come from the item, and the comment is always cleared.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            Audio154706 audio154706 = outer;
            String s = "";
            audio154706.infoArtist = s;
            audio154706.infoAlbum = s;
            audio154706.infoGenre = s;
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio154706.access$5100(outer);
        // trackInfoShown is set before access$5500 and showDialog(2) run.
        outer.trackInfoShown = true;
        Audio154706.access$5500(outer);
        outer.showDialog(2);
    }
}
