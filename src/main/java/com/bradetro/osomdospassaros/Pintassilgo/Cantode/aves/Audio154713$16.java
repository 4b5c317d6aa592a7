package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154713$16 implements TrackInfoTask.Callback {
    final Audio154713 this$;
    final AudioItem val$item;

    Audio154713$16(Audio154713 audio154713, AudioItem audioItem) {
        this.this$ = audio154713;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before the info dialog 2 opens.
        this.this$.removeDialog(3);
        Audio154713.access$4600(this.this$);
        this.this$.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$.trackInfoArtist = trackInfo.artist;
            this.this$.trackInfoAlbum = trackInfo.album;
            this.this$.trackInfoYear = trackInfo.year;
        } else {
            this.this$.trackInfoArtist = "";
            this.this$.trackInfoAlbum = "";
            this.this$.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain item.
        this.this$.trackInfoShoutcast = "";
        this.this$.trackInfoDescription = this.val$item.description;
        Audio154713.access$4400(this.this$);
        this.this$.showingTrackInfo = true;
        Audio154713.access$4800(this.this$);
        this.this$.showDialog(2);
    }
}
