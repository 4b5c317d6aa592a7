/*
 * Hands a finished stream info download for one AudioItem to the owner's showTrackInfo; on failure
 * codes -3 or -1 it keeps the returned text in lastBadHtml.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154707$16 implements StreamInfoTask.DownloadListener
{
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String result, int code)
	{
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = result;
		}
	}

	final Audio154707 owner;
	final AudioItem item;

	Audio154707$16(Audio154707 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
