/*
 * Fallback that removes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * path, clearing artist, album, genre and description.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154699$18
    implements Runnable
{
    final Audio154699 this$0;
    final AudioItem item;

    Audio154699$18(Audio154699 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio154699.access$5300(this$0);
        // Unlike the TrackInfo listener, this calls access$5500 before the fields are set.
        Audio154699.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoDescription = "";
        this$0.infoPath = item.path;
        Audio154699.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
