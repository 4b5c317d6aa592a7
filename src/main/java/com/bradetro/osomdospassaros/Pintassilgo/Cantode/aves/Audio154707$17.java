/*
 * Closes dialog 3, resets the owner's track fields, then fills artist, album and year from the
 * loaded TrackInfo, or with empty strings when it is null. Title and description always come from
 * the AudioItem; the views are refreshed before dialog 2 is shown.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154707$17 implements TrackInfoListener
{
	@Override
	public final void onInfoLoaded(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio154707 owner;
	final AudioItem item;

	Audio154707$17(Audio154707 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
