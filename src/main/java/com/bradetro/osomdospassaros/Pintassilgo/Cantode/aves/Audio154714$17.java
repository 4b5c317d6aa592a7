/*
 * When track information arrives for an item, closes dialog 3 and fills the activity's track-info
 * fields from the item's title and description plus the info's artist, album and year. It then
 * marks the info as showing and opens dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154714$17 implements TrackInfoListener {
    final Audio154714 outer;
    final AudioItem item;

    Audio154714$17(Audio154714 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio154714.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null info gives empty strings rather than nulls for artist, album and year.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio154714.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio154714.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
