package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154716$17 implements TrackInfoTask.Callback {
    final /* synthetic */ Audio154716 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio154716$17(Audio154716 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. The track fields are filled first so the
        // dialog shows them.
        this.this$0.removeDialog(3);
        Audio154716.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;

        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are blanked instead of left null, so stale values
            // from an earlier track are not shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio154716.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio154716.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
