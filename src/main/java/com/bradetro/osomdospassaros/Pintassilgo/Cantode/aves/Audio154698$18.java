/*
 * Runnable that fills the same track info fields as Audio154698$17 does for a null TrackInfo:
 * title and file name from the item, empty artist, album, genre and comment, then sets the ready
 * flag and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154698$18 implements Runnable {
    final Audio154698 audio;
    final AudioItem item;

    Audio154698$18(Audio154698 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Unlike Audio154698$17, access$5500 runs here before the fields are filled rather than
        // after trackInfoReady is set.
        Audio154698.access$5300(this.audio);
        Audio154698.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.fileName;
        Audio154698.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
