/*
 * Fills the track info fields of an Audio154698 for one item when track info arrives, marks them
 * ready and then shows the dialog with id 2. Title and file name always come from the captured
 * item; the rest come from the TrackInfo.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154698$17 implements TrackInfoListener {
    final Audio154698 audio;
    final AudioItem item;

    Audio154698$17(Audio154698 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio154698.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null, and
        // the comment is always empty.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.fileName;
        Audio154698.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        Audio154698.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
