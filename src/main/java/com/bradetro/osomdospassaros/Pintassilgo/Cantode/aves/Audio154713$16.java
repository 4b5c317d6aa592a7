/*
 * Callback that runs when track info arrives. It closes dialog 3, ends the info lookup, fills the
 * activity's track-info fields from the item and the result, scrolls the info view to the top,
 * refreshes the track list, sets showingTrackInfo and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$16 implements TrackInfoTask.Callback {
    final Audio154713 activity;
    final AudioItem item;

    Audio154713$16(Audio154713 audio154713, AudioItem audioItem) {
        this.activity = audio154713;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio154713.endInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item, and shoutcast is always cleared.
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
        Audio154713.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        Audio154713.refreshTrackList(this.activity);
        this.activity.showDialog(2);
    }
}
