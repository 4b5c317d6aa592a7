/*
 * Closes dialog 3, then tells the user in a long toast that track info was unavailable.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class Audio154692$19 implements Runnable
{
	final Audio154692 owner;

	Audio154692$19(Audio154692 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
