/*
 * Fills the Audio154690 info fields from the AudioItem alone, blanking artist, album, genre and
 * notes, then sets hasTrackInfo and shows dialog 2. It matches the listener's null-result case
 * except that access$5500 runs before the fields are set.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class AudioTrackInfoRunnable implements Runnable 
	{
	final Audio154690 f_ativ;
	final AudioItem f_item;

	AudioTrackInfoRunnable(Audio154690 ativ, AudioItem item) 
		{
		f_ativ = ativ;
		f_item = item;

		} // --- fim de AudioTrackInfoRunnable(Audio154690, AudioItem)

	@Override
	public final void run() 
		{
		f_ativ.removeDialog(3);
		Audio154690.access$5300(f_ativ);
		Audio154690.access$5500(f_ativ);
		f_ativ.infoTitle = f_item.title;
		f_ativ.infoArtist = "";
		f_ativ.infoAlbum = "";
		f_ativ.infoGenre = "";
		f_ativ.infoNotes = "";
		f_ativ.infoDescription = f_item.description;
		Audio154690.access$5100(f_ativ);
		f_ativ.hasTrackInfo = true;
		f_ativ.showDialog(2);
		} // --- fim de run()

	} //--- fim de class AudioTrackInfoRunnable
