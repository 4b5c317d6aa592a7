package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio158740$19 implements Runnable {
	final Audio158740 outer;

	Audio158740$19(Audio158740 paramAudio) {
		this.outer = paramAudio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
