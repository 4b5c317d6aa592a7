/*
 * Callback that passes loaded metadata for its item to owner.showTrackInfo. On error it keeps the
 * content in owner.lastBadHtml only for reason codes -3 and -1, and ignores every other code.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackLoadCallback implements TrackInfoTask.Callback
{

	final Audio154704 owner;
	final AudioItem item;

	TrackLoadCallback(Audio154704 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String content, int reason)
	{
		switch (reason)
		{
			case -3:
			case -1:
				owner.lastBadHtml = content;
				break;
			default:
				break;
		}
	}


}
