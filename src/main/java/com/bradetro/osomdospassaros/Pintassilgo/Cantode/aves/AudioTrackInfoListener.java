/*
 * Takes a TrackInfo result for one AudioItem, fills the info fields of the Audio154690 from it and
 * from the item, then sets hasTrackInfo and shows dialog 2. Title and description always come from
 * the item; notes are always cleared.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class AudioTrackInfoListener implements TrackInfoListener 
	{
	final AudioItem f_item;
	final Audio154690 f_ativ;

	AudioTrackInfoListener(Audio154690 ativ, AudioItem item) 
		{
		f_ativ = ativ;
		f_item = item;

		} // --- fim de AudioTrackInfoListener(Audio154690, AudioItem)

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) 
		{
		f_ativ.removeDialog(3);
		Audio154690.access$5300(f_ativ);
		f_ativ.infoTitle = f_item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (trackinfo != null)
			{
			f_ativ.infoArtist = trackinfo.artist;
			f_ativ.infoAlbum = trackinfo.album;
			f_ativ.infoGenre = trackinfo.genre;

			} else
			{
			f_ativ.infoArtist = "";
			f_ativ.infoAlbum = "";
			f_ativ.infoGenre = "";
			} 
		f_ativ.infoNotes = "";
		f_ativ.infoDescription = f_item.description;
		Audio154690.access$5100(f_ativ);
		f_ativ.hasTrackInfo = true;
		Audio154690.access$5500(f_ativ);
		f_ativ.showDialog(2);
		} // --- fim de onTrackInfo(TrackInfo)

	} //--- fim de class AudioTrackInfoListener
