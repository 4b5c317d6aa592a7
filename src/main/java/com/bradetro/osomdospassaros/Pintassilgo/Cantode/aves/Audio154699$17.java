/*
 * Fills the track-info fields of Audio154699 from a TrackInfo for one AudioItem, then shows dialog
 * 2 after removing dialog 3.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154699$17
    implements TrackInfoListener
{
    final Audio154699 this$0;
    final AudioItem item;

    Audio154699$17(Audio154699 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio154699.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked so values
        // from an earlier track don't show.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoDescription = "";
        this$0.infoPath = item.path;
        Audio154699.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio154699.access$5500(this$0);
        this$0.showDialog(2);
    }
}
