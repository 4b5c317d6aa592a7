/*
 * Removes dialog 3 from the outer Audio154706 and shows the unable_to_get_track_info message as a
 * Toast.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154706$19 implements Runnable {
    final Audio154706 outer;

    Audio154706$19(Audio154706 audio154706) {
        outer = audio154706;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
