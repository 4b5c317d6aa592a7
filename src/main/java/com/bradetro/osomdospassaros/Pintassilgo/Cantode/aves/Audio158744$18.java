/*
 * Fallback that shows dialog 2 for one AudioItem with only its title and file name, blanking the
 * other track fields after closing dialog 3 and clearing the pending request.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158744$18 implements Runnable {
    final Audio158744 audio;
    final AudioItem item;

    Audio158744$18(Audio158744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        // The state is refreshed here, before showingTrackInfo becomes true, whereas the listener
        // path refreshes after setting it.
        audio.refreshTrackInfoState();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackFileName = item.fileName;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
