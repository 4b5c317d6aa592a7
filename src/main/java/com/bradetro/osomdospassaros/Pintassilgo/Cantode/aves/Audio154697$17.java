/*
 * When track info arrives for an AudioItem, dismisses dialog 3, clears and refills the activity's
 * track info fields, rebuilds the info, updates the buttons and shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154697$17 implements TrackInfoListener {

	final Audio154697 this$0;
	final AudioItem item;

	Audio154697$17(Audio154697 audio154697, AudioItem audioitem) {
		this.this$0 = audio154697;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.clearInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// With no info, artist, album and year are blanked; the title and description come from
		// the item in either case.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.buildTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateTrackInfoButtons();
		this.this$0.showDialog(2);
	}
}
