/*
 * Relays a metadata download for one AudioItem back to Audio154697: the result is passed with the
 * item to showTrackInfo, and for status -3 or -1 the HTML string is kept in lastBadHtml.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154697$16 implements MetaDataProcessor.DownloadListener {

	final Audio154697 this$0;
	final AudioItem item;

	Audio154697$16(Audio154697 audio154697, AudioItem audioitem) {
		this.this$0 = audio154697;
		this.item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.this$0.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String htmlStirng, int status) {
		if (status == -3 || status == -1) {
			this.this$0.lastBadHtml = htmlStirng;
		}
	}
}
