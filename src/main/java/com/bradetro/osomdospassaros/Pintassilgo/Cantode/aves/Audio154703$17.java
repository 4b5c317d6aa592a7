/*
 * Callback that fills the activity's track fields from a fetched TrackInfo plus the item's own
 * title and description, then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154703$17 implements TrackInfoListener {
    final Audio154703 activity;
    final AudioItem item;

    Audio154703$17(Audio154703 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio154703.access$5300(activity);
        activity.trackTitle = item.title;
        // A null info still leads to dialog 2; artist, album and year are blanked so no values
        // from an earlier track remain.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio154703.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio154703.access$5500(activity);
        activity.showDialog(2);
    }
}
