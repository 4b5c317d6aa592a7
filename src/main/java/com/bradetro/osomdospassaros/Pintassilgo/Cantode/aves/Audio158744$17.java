/*
 * Receives track details for one AudioItem, closes dialog 3 and clears the pending request, fills
 * the activity's track fields from the result, refreshes the views and state, then opens dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158744$17 implements TrackInfoListener {
    final Audio158744 audio;
    final AudioItem item;

    Audio158744$17(Audio158744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackTitle = item.title;
        // A null result still shows the dialog, with the item's title and file name and blank
        // artist, album and year; the comment field is blanked in every case.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackFileName = item.fileName;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoState();
        audio.showDialog(2);
    }
}
