/*
 * Callback that receives track info for one AudioItem. It clears dialog 3 and the title blink,
 * then copies the item's title and description, plus artist, album and year from the result, into
 * the activity. Finally it refreshes the list adapter, shows the refresh item and opens dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class AudioInfoCallback implements TrackInfoTask.Callback
{
    final Audio154700 activity;
    final AudioItem item;

    AudioInfoCallback( Audio154700 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo ti )
    {
        this.activity.removeDialog( 3 );
        Audio154700.stopTitleBlink( this.activity );
        this.activity.trackTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so no values from a previous
        // track are left behind.
        if ( ti != null )
        {
        	this.activity.trackArtist = ti.artist;
        	this.activity.trackAlbum = ti.album;
        	this.activity.trackYear = ti.year;
        }
        else
        {
        	this.activity.trackArtist = "";
        	this.activity.trackAlbum = "";
        	this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio154700.refreshAdapter( this.activity );
        this.activity.showingTrackInfo = true;
        Audio154700.showRefreshItem( this.activity );
        this.activity.showDialog( 2 );
    }
}
