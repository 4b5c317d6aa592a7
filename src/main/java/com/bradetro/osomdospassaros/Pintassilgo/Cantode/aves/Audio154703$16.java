/*
 * Download listener for one audio item: a result goes, with the activity and item, to
 * Audio154703.access$3300, while a failure only records the response text on the activity.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154703$16 implements Downloader.DownloadListener {
    final Audio154703 activity;
    final AudioItem item;

    Audio154703$16(Audio154703 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio154703.access$3300(activity, item, result);
    }

    @Override
    public final void onFailure(String response, int code) {
        // only these error codes keep the bad response
        if (code != -3 && code != -1) {
            return;
        }
        // This overwrites any response stored earlier; every code other than -3 and -1 returned
        // above.
        activity.lastBadHtml = response;
    }
}
