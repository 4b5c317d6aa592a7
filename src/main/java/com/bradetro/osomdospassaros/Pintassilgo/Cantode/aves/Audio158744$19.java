/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio158744$19 implements Runnable {
    final Audio158744 audio;

    Audio158744$19(Audio158744 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
