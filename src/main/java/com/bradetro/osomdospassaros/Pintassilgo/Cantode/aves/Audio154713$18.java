package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154713$18 implements Runnable {
    final Audio154713 this$;

    Audio154713$18(Audio154713 audio154713) {
        this.this$ = audio154713;
    }

    @Override
    public final void run() {
        this.this$.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$, R.string.unable_to_get_track_info, 1).show();
    }
}
