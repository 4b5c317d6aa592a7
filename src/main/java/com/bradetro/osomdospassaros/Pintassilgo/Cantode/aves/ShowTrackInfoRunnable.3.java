/*
 * Runnable that fills Audio158750's track info fields from an AudioItem alone, then removes dialog
 * 3, stops progress and shows dialog 2. Only the title and description come from the item; artist,
 * album, genre and comment are set blank.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio158750 this_;
	final private AudioItem i;
	
	ShowTrackInfoRunnable (final Audio158750 this_,
							final AudioItem item) {
        this.this_ = this_;
		i = item;
	}
	
	@Override
	public final void run () {
        this_.removeDialog(3);
        this_.stopProgress();
        this_.refreshInfoDialog();
        this_.infoTitle = i.title;
	    this_.infoArtist = ""; //$NON-NLS-1$
	    this_.infoAlbum = ""; //$NON-NLS-1$
	    this_.infoGenre = ""; //$NON-NLS-1$
    	this_.infoComment = ""; //$NON-NLS-1$
    	this_.infoDescription = i.description;
    	this_.updateTrackInfo();
    	this_.trackInfoShown = true;
    	this_.showDialog(2);
	}
}
