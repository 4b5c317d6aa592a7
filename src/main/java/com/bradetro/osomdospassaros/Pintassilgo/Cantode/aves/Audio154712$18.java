package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Runnable to display the track info dialog with only the
 * title and description of an AudioItem.
 * 
 */
final class Audio154712$18 implements Runnable {
  final Audio154712 audio;
  final AudioItem item;
  
  Audio154712$18(Audio154712 a, AudioItem ai) {
	  audio = a;
	  item = ai;
  }
  
  // --------
  
  /**
   * (Overrides inherited method)
   */
  @Override
  public final void run() {
	  audio.removeDialog(3);
	  Audio154712.resetTrackInfo(audio);
	  // Unlike Audio154712$17, this prepares the dialog before filling the fields;
	  // updateTrackInfoViews still runs after they are set.
	  Audio154712.prepareTrackInfoDialog(audio);
	  audio.trackInfoTitle = item.title;
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  Audio154712.updateTrackInfoViews(audio);
	  audio.showingTrackInfo = true;

	  audio.showDialog(2);
  }
};
