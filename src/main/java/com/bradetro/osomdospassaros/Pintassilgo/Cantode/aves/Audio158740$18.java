package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Fills the same trackInfo fields as the TrackInfoListener does, using only the item's title and
 * description, then shows dialog 2.
 */
final class Audio158740$18 implements Runnable {
	final Audio158740 outer;
	final AudioItem item;

	Audio158740$18(Audio158740 paramAudio, AudioItem paramAudioItem) {
		this.outer = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio158740.access$5300(this.outer);
		Audio158740.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// There are no track details here, so artist, album, year and Shoutcast text are all
		// blanked.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio158740.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
