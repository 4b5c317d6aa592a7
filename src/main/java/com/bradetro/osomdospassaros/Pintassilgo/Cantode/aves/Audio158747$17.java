/*
 * Track-info callback that removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Title and description always come from the AudioItem, while artist, album and year
 * come from trackInfo or become empty strings when it is null.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158747$17 implements TrackInfoListener {

	final Audio158747 audio;
	final AudioItem item;
	
	Audio158747$17(Audio158747 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio158747.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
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
		Audio158747.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio158747.hideTrackInfoPanel(audio);
		audio.showDialog(2);
	}

}
