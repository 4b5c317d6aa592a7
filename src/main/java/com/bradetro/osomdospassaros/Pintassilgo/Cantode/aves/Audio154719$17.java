/*
 * Once track info arrives, closes dialog 3, ends the lookup, fills the owner's track-info fields
 * from the item and the result, then scrolls to the top, redraws the list and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154719$17 implements TrackInfoTask.Callback {
    final Audio154719 owner;
    final AudioItem item;

    Audio154719$17(Audio154719 audio154719, AudioItem audioItem) {
        this.owner = audio154719;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        Audio154719.endInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // lookup are not shown.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio154719.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        Audio154719.refreshTrackList(this.owner);
        this.owner.showDialog(2);
    }
}
