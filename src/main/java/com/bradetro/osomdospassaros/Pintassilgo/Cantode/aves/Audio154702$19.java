/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, with the outer object
 * as the context.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154702$19 implements Runnable {
	final Audio154702 outer;

	Audio154702$19(Audio154702 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
