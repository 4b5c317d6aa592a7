package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

/** Tells the user that the track info could not be retrieved. */
final class TrackInfoErrorRunnable implements Runnable
{
	final private Audio154701 owner;
	
	TrackInfoErrorRunnable(Audio154701 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast, so the failure does not leave it open.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}

}
