/*
 * Runnable run when track info cannot be fetched: it removes dialog 3 from the activity and shows
 * a long toast saying the track info is unavailable.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class AudioErrorTask implements Runnable
{
    final Audio154700 activity;

    AudioErrorTask( Audio154700 activity )
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog( 3 );
        Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
