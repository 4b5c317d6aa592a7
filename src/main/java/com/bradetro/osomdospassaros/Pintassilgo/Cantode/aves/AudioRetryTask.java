/*
 * Runnable that sets the activity's track fields from the item alone, blanking artist, album, year
 * and shoutcast, then refreshes the adapter and opens dialog 2. It ends in the same state as
 * AudioInfoCallback with no info, except that the refresh item is shown before the fields are set.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class AudioRetryTask implements Runnable
{
    final Audio154700 activity;
    final AudioItem item;

    AudioRetryTask( Audio154700 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog( 3 );
        Audio154700.stopTitleBlink( this.activity );
        Audio154700.showRefreshItem( this.activity );
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio154700.refreshAdapter( this.activity );
        this.activity.showingTrackInfo = true;
        this.activity.showDialog( 2 );
    }
}
