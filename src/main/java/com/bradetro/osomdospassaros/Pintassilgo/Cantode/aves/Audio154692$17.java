/*
 * Receives track details for one AudioItem, fills the owner's track fields and then opens the
 * track info dialog.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154692$17 implements TrackInfoListener
{
	final Audio154692 owner;
	final AudioItem item;

	Audio154692$17(Audio154692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		Audio154692.access$5300(owner);
		owner.trackTitle = item.title;

		// On null, artist, album and genre are blanked so values from an earlier track don't
		// remain.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		// The comment is always emptied and the URL is taken from the item.
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio154692.access$5100(owner);
		owner.showTrackInfo = true;

		Audio154692.access$5500(owner);

		/** Show the track info dialog: */
		owner.showDialog(2);
	}
}
