/*
 * Runnable that removes dialog 3, hides the track-info panel before filling the fields, and shows
 * dialog 2 with only the AudioItem's title and description. The artist, album, year and shoutcast
 * fields are cleared.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158747$18 implements Runnable {

	final Audio158747 audio;
	final AudioItem item;
	
	Audio158747$18(Audio158747 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio158747.resetTrackInfo(audio);
		Audio158747.hideTrackInfoPanel(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio158747.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
