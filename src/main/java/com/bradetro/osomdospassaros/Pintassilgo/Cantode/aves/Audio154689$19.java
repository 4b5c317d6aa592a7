/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154689$19
        implements Runnable
{
    final Audio154689 activity;

    Audio154689$19(Audio154689 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
