/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154707$19 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio154707 owner;

	Audio154707$19(Audio154707 audio)
	{
		owner = audio;
	}
}
