/*
 * Removes dialog 3 from the Audio154690 it was given and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable 
	{
	final Audio154690 f_ativ;

	AudioToastRunnable(Audio154690 ativ) 
		{
		f_ativ = ativ;
		
		} // --- fim de AudioToastRunnable(Audio154690)

	@Override
	public final void run() 
		{
		f_ativ.removeDialog(3);
		Toast.makeText(f_ativ, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	} //--- fim de class AudioToastRunnable
