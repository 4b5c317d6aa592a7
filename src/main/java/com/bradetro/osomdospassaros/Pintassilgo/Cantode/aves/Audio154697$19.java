/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as context.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154697$19 implements Runnable {

	final Audio154697 this$0;

	Audio154697$19(Audio154697 audio154697) {
		this.this$0 = audio154697;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
