/*
 * Download listener that passes a successful result to Audio158747.showTrackInfo and, for error
 * codes -3 or -1, stores the message in the activity's lastBadHtml.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio158747$16 implements StreamInfoTask.DownloadListener {

	final Audio158747 audio;
	final AudioItem item;
	
	Audio158747$16(Audio158747 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio158747.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			audio.lastBadHtml = message;
		}
	}
	
}
