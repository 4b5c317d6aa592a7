/*
 * Listens to a download for one AudioItem: it forwards the result to Audio158740.access$3300 and
 * stores the status message in outer.streamError.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158740$16 implements StreamInfoTask.DownloadListener {
	final Audio158740 outer;
	final AudioItem item;

	Audio158740$16(Audio158740 paramAudio, AudioItem paramAudioItem) {
		this.outer = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult paramDownloadResult) {
		Audio158740.access$3300(this.outer, this.item,
				paramDownloadResult);
	}

	@Override
	public final void onStatusChanged(String paramString, int paramInt) {
		// only codes -1 and -3 store the message
		switch (paramInt) {
		default:
			return;
		// These two codes fall out of the switch into the assignment below; every other code
		// returns before it.
		case -1:
		case -3:
		}
		this.outer.streamError = paramString;
	}
}
