/*
 * Track-info callback for one item: it removes dialog 3, stops the title blink, fills the
 * track-info fields and shows dialog 2. A null TrackInfo clears artist, album and year to empty
 * strings, so no values from an earlier track remain; title and description always come from the
 * item.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154709$17 implements TrackInfoListener {

    final Audio154709 audio;
    final AudioItem item;

    Audio154709$17(Audio154709 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, so they show this track's values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
