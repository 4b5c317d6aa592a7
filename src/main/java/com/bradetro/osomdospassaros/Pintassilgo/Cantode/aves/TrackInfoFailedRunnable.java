/*
 * Runnable that removes dialog 3 on Audio158750 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio158750 this_;
	
	TrackInfoFailedRunnable (final Audio158750 this_)	 {
        this.this_ = this_;
	}
	
	@Override
	public final void run () {
        this_.removeDialog(3);
		Toast.makeText(this_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
