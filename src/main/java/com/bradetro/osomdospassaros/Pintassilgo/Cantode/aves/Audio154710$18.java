/*
 * The fallback when track info cannot be fetched: closes dialog 3 and opens dialog 2 with only the
 * item's title and description.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154710$18 implements Runnable {
    final AudioItem item;
    final Audio154710 audio;

    Audio154710$18(Audio154710 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio154710.access$5300(this.audio);
        Audio154710.access$5500(this.audio);
        // Artist, album, year and shoutcast are emptied so values from an earlier lookup do not
        // show.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio154710.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
