/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154710$19 implements Runnable {
    final Audio154710 audio;

    Audio154710$19(Audio154710 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
