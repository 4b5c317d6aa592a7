/*
 * Callback that fills the track fields of Audio154702 from item and the fetched info, refreshes
 * the display and shows dialog 2. A null info sets artist, album and year to empty strings, and
 * the shoutcast field is always cleared. Blinking stops first and restarts after the refresh.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154702$17 implements TrackInfoTask.Callback {
	final Audio154702 outer;
	final AudioItem item;

	Audio154702$17(Audio154702 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.stopTitleBlink();
		this.outer.trackTitle = item.title;
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = item.description;
		this.outer.refreshTrackDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.startTitleBlink();
		this.outer.showDialog(2);
	}
}
