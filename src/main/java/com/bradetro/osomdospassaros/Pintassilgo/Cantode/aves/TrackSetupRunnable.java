/*
 * Removes dialog 3, resets the owner's track-info fields and fills them from the item alone, with
 * artist, album, year and shoutcast empty, then shows dialog 2. This matches the null-info path of
 * TrackInfoResultListener.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackSetupRunnable implements Runnable
{

	final Audio154704 owner;
	final AudioItem item;

	TrackSetupRunnable(Audio154704 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
