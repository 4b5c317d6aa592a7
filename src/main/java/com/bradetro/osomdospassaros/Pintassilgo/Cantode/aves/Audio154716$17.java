/*
 * Callback that fills the activity's track info fields from a lookup result, then shows dialog 2
 * after removing dialog 3.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$17 implements TrackInfoTask.Callback {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716$17(Audio154716 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio154716.endInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        // A null result blanks artist, album and year. The title and description always come from
        // the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio154716.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        Audio154716.refreshTrackList(this.activity);
        this.activity.showDialog(2);
    }
}
