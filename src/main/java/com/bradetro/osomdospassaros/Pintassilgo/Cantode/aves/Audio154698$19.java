/*
 * Runnable that removes dialog 3 and shows a long toast with the string
 * R.string.unable_to_get_track_info.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154698$19 implements Runnable {
    final Audio154698 audio;

    Audio154698$19(Audio154698 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
