/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154714$19 implements Runnable {
    final Audio154714 outer;

    Audio154714$19(Audio154714 activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
