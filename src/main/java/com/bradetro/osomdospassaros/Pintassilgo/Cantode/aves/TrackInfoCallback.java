/*
 * Fills the owner's track info fields for one item once the lookup reports back, then swaps dialog
 * 3 for dialog 2 to show them.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/** Shows the track info dialog once the track info has been retrieved. */
final class TrackInfoCallback implements TrackInfoListener
{
	final private Audio154701 owner;
	final private AudioItem item;
	TrackInfoCallback(Audio154701 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year blank, while the title and description always
		// come from the item itself.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.finishTrackInfoLookup();
		owner.showDialog(2);
	}
}
