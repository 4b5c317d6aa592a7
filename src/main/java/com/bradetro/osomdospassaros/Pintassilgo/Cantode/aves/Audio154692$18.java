/*
 * Opens the track info dialog for one AudioItem using only its title and URL.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154692$18 implements Runnable
{
	final Audio154692 owner;
	final AudioItem item;

	Audio154692$18(Audio154692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio154692.access$5300(owner);
		Audio154692.access$5500(owner);
		owner.trackTitle = item.title;
		// Artist, album, genre and comment are cleared so nothing from a previous track is shown.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio154692.access$5100(owner);
		owner.showTrackInfo = true;

		/** Show the track info dialog: */
		owner.showDialog(2);
	}
}
