/*
 * Runnable that shows only the item's title and description, clearing every other track-info field
 * to empty, and closes dialog 3 and opens dialog 2 like the track-info listener.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154709$18 implements Runnable {

    final Audio154709 audio;
    final AudioItem item;

    Audio154709$18(Audio154709 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
