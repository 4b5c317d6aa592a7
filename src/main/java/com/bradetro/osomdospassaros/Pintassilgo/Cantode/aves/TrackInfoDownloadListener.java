/*
 * Hands a finished track info download for one item to the owner, and stores the remote URL in the
 * owner's lastHtml whenever the status is -3 or -1.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/** Download listener used for track info downloads. */
final class TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final private Audio154701 owner;
	final private AudioItem item;
	
	TrackInfoDownloadListener(Audio154701 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result)
	{
		owner.handleTrackInfoDownload(item, result);
	}

	@Override
	public final void onStatus(String remoteUrl, int status)
	{
		if (status == -3 ||
				status == -1) 
		{
			// remember the URL for later
			owner.lastHtml = remoteUrl;
		}
	}

}
