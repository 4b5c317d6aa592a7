package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Passes download results on to the activity and records which source failed.
 */
final class AudioResultListener implements Downloader.DownloadListener 
	{
	final Audio154690 f_ativ;
	final AudioItem f_item;

	AudioResultListener(Audio154690 ativ, AudioItem item) 
		{
		f_ativ = ativ;
		f_item = item;

		} // --- fim de AudioResultListener(Audio154690, AudioItem)

	@Override
	public final void onDownloadResult(DownloadResult result) 
		{
		Audio154690.access$3300(f_ativ, f_item, result);
		} // --- fim de onDownloadResult(DownloadResult)

	@Override
	public final void onSourceStatus(String source, int completeness) 
		{
		switch (completeness)
			{
			// Only the completeness codes -1 and -3 record the source as failed. All other values
			// are ignored.
			case -1:	// fallthrough
			case -3:
				f_ativ.failedSource = source;
			}
		} //--- fim de onSourceStatus(String, int)

	} //--- fim de class AudioResultListener
