/*
 * When track details for an AudioItem arrive, removes dialog 3, fills the outer activity's
 * trackInfo fields from the item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158740$17 implements TrackInfoListener {
	final Audio158740 outer;
	final AudioItem item;

	Audio158740$17(Audio158740 paramAudio, AudioItem paramAudioItem) {
		this.outer = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		Audio158740.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year rather than leaving values from an
		// earlier track in place.
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio158740.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio158740.access$5500(this.outer);
		// The fields are all set before showDialog, so dialog 2 is built from the new values.
		this.outer.showDialog(2);
	}
}
