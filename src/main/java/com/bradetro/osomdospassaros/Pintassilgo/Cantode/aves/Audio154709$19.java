/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * with audio as the toast's Context.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154709$19 implements Runnable {

    final Audio154709 audio;

    Audio154709$19(Audio154709 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
