package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/** A runnable that shows the track info dialog with the item's own title and description. */
final class ShowTrackInfoRunnable implements Runnable
{
	final private Audio154701 owner;
	final private AudioItem item;
	
	ShowTrackInfoRunnable(Audio154701 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/** @see java.lang.Runnable#run() */
	@Override
	public final void run()
	{
		// This shows dialog 2 without any lookup result: only the item's own title and description
		// are filled in.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here the lookup is finished before the fields are set, unlike TrackInfoCallback, which
		// sets them first.
		owner.finishTrackInfoLookup();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
