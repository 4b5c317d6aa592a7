/*
 * Handles a TrackInfoTask result for one item. It removes dialog 3 and resets the owner's
 * track-info state, then takes the title and description from the item. Artist, album and year
 * come from info, or are empty strings when info is null; it then shows dialog 2.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackInfoResultListener implements TrackInfoTask.Callback
{

	final Audio154704 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio154704 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
