/*
 * When track info arrives for an AudioItem, closes dialog 3, fills Audio154710's track-info fields
 * from the result and the item, and opens dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154710$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio154710 audio;

    Audio154710$17(Audio154710 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio154710.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so the dialog shows no values left over
        // from an earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths; the title and description always come from
        // the item, not from trackInfo.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio154710.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio154710.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
