package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154716$19 implements Runnable {
    final /* synthetic */ Audio154716 this$0;

    Audio154716$19(Audio154716 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the long toast shows the failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
