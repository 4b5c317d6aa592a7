package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.widget.Toast;

/**
 * Runnable to show a Toast to inform the user that track
 * info could not be obtained.
 * 
 */
final class Audio154712$19 implements Runnable {
  final Audio154712 audio;
  
  Audio154712$19(Audio154712 a) {
	  audio = a;
  }

  // --------
  
  /**
   * (Overrides inherited method)
   */
  @Override
  public final void run() {
	  // Dialog 3 is removed so it does not stay on screen above the Toast.
	  audio.removeDialog(3);
	  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
