/*
 * Callback for one item: downloaded metadata goes to Audio154700.showTrackInfo, and on error codes
 * -3 or -1 the returned HTML is kept on the activity.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class AudioTrackListener implements TrackInfoTask.Callback
{
    final Audio154700 activity;
    final AudioItem item;

    AudioTrackListener( Audio154700 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded( DownloadResult result )
    {
        Audio154700.showTrackInfo( this.activity, this.item, result );
    }

    @Override
    public final void onError( String html, int code )
    {
        // Errors with any other code are dropped without changing the activity.
        if( code==-3 || code==-1 ) activity.lastHtml = html;
    }
}
