/*
 * Callback that passes loaded metadata for item to the outer Audio154702 through showTrackInfo; on
 * error statuses -3 or -1 it stores the returned HTML in lastBadHtml, and it ignores other
 * statuses.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154702$16 implements TrackInfoTask.Callback {
	final Audio154702 outer;
	final AudioItem item;

	Audio154702$16(Audio154702 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				break;
		}
	}
}
