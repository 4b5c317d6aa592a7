/*
 * Relays track-info lookup results for one AudioItem to the Audio154689 activity. Metadata goes to
 * openTrackInfo, while error codes -3 and -1 only record the failing filename on the activity.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154689$16
        implements TrackInfoTask.Callback
{
    final Audio154689 activity;
    final AudioItem item;

    Audio154689$16(Audio154689 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult downloadresult)
    {
        Audio154689.openTrackInfo(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.errorFilename = s;
    }
}
