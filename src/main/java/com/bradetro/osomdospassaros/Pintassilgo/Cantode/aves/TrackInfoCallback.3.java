/*
 * Callback that fills Audio158750's track info fields when a TrackInfo result arrives, then shows
 * dialog 2. Title and description come from the AudioItem. Artist, album and genre come from the
 * result, or are blank when the result is null. The comment is always blank.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio158750 this_;
	final private AudioItem i;

	TrackInfoCallback (final Audio158750 this_,
						final AudioItem item) {
		this.this_ = this_;
		i = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo result) {
        this_.removeDialog(3);
        this_.stopProgress();
    	this_.infoTitle = i.title;
    	if( result != null ) {
    		this_.infoArtist = result.artist;
            this_.infoAlbum = result.album;
            this_.infoGenre = result.genre;
    	} else {
	    	this_.infoArtist = ""; //$NON-NLS-1$
	    	this_.infoAlbum = ""; //$NON-NLS-1$
	    	this_.infoGenre = ""; //$NON-NLS-1$
    	}
    	this_.infoComment = ""; //$NON-NLS-1$
    	this_.infoDescription = i.description;
        this_.updateTrackInfo();
    	this_.trackInfoShown = true;
        this_.refreshInfoDialog();
    	this_.showDialog(2);
	}
}
