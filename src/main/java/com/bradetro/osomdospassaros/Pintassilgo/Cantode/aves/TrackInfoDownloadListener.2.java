/*
 * Relays StreamInfoTask download outcomes to Audio158750. A result is passed, together with the
 * AudioItem, to showStreamInfo. An error stores the failing id in failedTrackId only for error
 * codes -3 and -1; all other codes are ignored.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio158750 this_;
	final private AudioItem i;
	
	TrackInfoDownloadListener (final Audio158750 this_,
								 final AudioItem item) {
        this.this_ = this_;
		i = item;
	}
	
	@Override
	public final void onResult (final DownloadResult result) {
        this_.showStreamInfo(i, result);
	};

	@Override
	public final void onError (final String id,
								final int errorCode) {
		switch( errorCode ) {
			case -3:
			case -1:
				this_.failedTrackId = id;
				break;
		}
	};
}
