/*
 * Relays a download's outcome for one AudioItem back to the owning Audio154692 screen.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154692$16 implements StreamInfoTask.DownloadListener
{
	final Audio154692 owner;
	final AudioItem item;

	Audio154692$16(Audio154692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audio154692.access$3300(owner, item, result);
	}

	@Override
	public final void onMessage(final String msg, int msgType)
	{
		// Only types -3 and -1 store the text; any other type is ignored, and each stored message
		// replaces the last.
		switch (msgType)
		{
			case -3:
			case -1:
			{
				/** Just record the message: */
				owner.streamMessage = msg;

				break;
			}
		}
	}
}
