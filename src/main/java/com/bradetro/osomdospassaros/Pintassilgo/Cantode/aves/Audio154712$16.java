package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Listener that passes a result on to Audio154712 to show the track info,
 * and keeps the content of some errors.
 * 
 */
final class Audio154712$16 implements TrackInfoTask.Callback {
  final Audio154712 audio;
  final AudioItem item;
  
  Audio154712$16(Audio154712 a, AudioItem ai) {
	  audio = a;
	  item = ai;
  }
  
  // --------
  
  /**
   * (Overrides inherited method)
   */
  @Override
  public final void onMetadataLoaded(DownloadResult loaded) {
	  Audio154712.showTrackInfo(audio, item, loaded);
  }
  
  // --------
  
  /**
   * (Overrides inherited method)
   */
  @Override
  public final void onError(final String content,
		  final int errorCode)
  {
	  // Only error codes -3 and -1 keep their content; other codes are ignored, and no UI is shown
	  // on any error.
	  if (errorCode == -3
	      ||
		  errorCode == -1)
	  {
		  audio.lastBadHtml = content;
	  }
  }
};
