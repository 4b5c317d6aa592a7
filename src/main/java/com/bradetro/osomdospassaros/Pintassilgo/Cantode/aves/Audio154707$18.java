/*
 * Shows the owner's track info dialog for an AudioItem using only its title and description,
 * leaving artist, album, year and shoutcast empty, the same steps Audio154707$17 takes for a null
 * result.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154707$18 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio154707 owner;
	final AudioItem item;

	Audio154707$18(Audio154707 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
