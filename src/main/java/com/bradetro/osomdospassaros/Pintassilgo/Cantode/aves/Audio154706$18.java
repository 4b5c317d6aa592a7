/*
 * Fills the info fields of an Audio154706 from the item alone, leaving artist, album, genre and
 * comment empty. It removes dialog 3 and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154706$18 implements Runnable {
    final Audio154706 outer;
    final AudioItem item;

    Audio154706$18(Audio154706 Audio154706, AudioItem AudioItem) {
        outer = Audio154706;
        item = AudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio154706.access$5300(outer);
        // Unlike the TrackInfoListener path, access$5500 runs here before the info fields are set
        // and before access$5100.
        Audio154706.access$5500(outer);
        outer.infoTitle = item.title;
        String s = "";
        outer.infoArtist = s;
        outer.infoAlbum = s;
        outer.infoGenre = s;
        outer.infoComment = s;
        outer.infoDescription = item.description;
        Audio154706.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
