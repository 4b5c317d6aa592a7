/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154719$19 implements Runnable {
    final Audio154719 owner;

    Audio154719$19(Audio154719 audio154719) {
        this.owner = audio154719;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
