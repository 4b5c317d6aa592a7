/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154691$19 implements Runnable
{
    final Audio154691 this$0;

    Audio154691$19(final Audio154691 mm) {
        this.this$0 = mm;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
