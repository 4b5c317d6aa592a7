/*
 * Callback that copies the item's title and description, plus the artist, album and year from a
 * track-info result, into the Audio154712 fields, refreshes the views and then shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Listener that fills in the track info of an AudioItem
 * and shows the track info dialog.
 * 
 */
final class Audio154712$17 implements TrackInfoTask.Callback {
  final Audio154712 audio;
  final AudioItem item;
  
  Audio154712$17(Audio154712 a, AudioItem ai) {
	  audio = a;
	  item = ai;
  }
  
  // --------
  
  /**
   * (Overrides inherited method)
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	  audio.removeDialog(3);
	  Audio154712.resetTrackInfo(audio);

	  audio.trackInfoTitle = item.title;
	  // A null result still shows the dialog, with artist, album and year set to empty strings.
	  if (trackInfo != null) {
		  audio.trackInfoArtist = trackInfo.artist;
		  audio.trackInfoAlbum = trackInfo.album;
		  audio.trackInfoYear = trackInfo.year;
	  } else {
		  audio.trackInfoArtist = "";
		  audio.trackInfoAlbum = "";
		  audio.trackInfoYear = "";
	  }
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;

	  // Runs only after every field above is assigned, so the views show the new values.
	  Audio154712.updateTrackInfoViews(audio);
	  audio.showingTrackInfo = true;

	  Audio154712.prepareTrackInfoDialog(audio);
	  audio.showDialog(2);
  }
}
