/*
 * Runnable that shows only item's title and description, empties every other track field, and
 * shows dialog 2. Unlike the info callback, it restarts blinking before it refreshes the display.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154702$18 implements Runnable {
	final Audio154702 outer;
	final AudioItem item;

	Audio154702$18(Audio154702 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopTitleBlink();
		this.outer.startTitleBlink();
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = item.description;
		this.outer.refreshTrackDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
