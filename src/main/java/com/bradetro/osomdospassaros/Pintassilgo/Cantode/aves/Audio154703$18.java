/*
 * Runnable that shows dialog 2 for an item without fetched details: title and description come
 * from the item, and every other track field is blanked.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154703$18 implements Runnable {
    final Audio154703 activity;
    final AudioItem item;

    Audio154703$18(Audio154703 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio154703.access$5300(activity);
        // Unlike the listener in Audio154703$17, access$5500 runs here before the fields are set.
        Audio154703.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio154703.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
