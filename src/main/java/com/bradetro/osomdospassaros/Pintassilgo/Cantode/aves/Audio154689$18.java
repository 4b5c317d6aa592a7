package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154689$18
        implements Runnable
{
    final Audio154689 activity;
    final AudioItem item;

    Audio154689$18(Audio154689 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Does the same as the track-info listener with no info, except that refreshTrackList runs
        // before the fields are filled.
        activity.removeDialog(3);
        Audio154689.endInfoLookup(activity);
        Audio154689.refreshTrackList(activity);
        activity.trackName = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.duration = item.description;
        Audio154689.scrollTrackInfoToTop(activity);
        activity.loaded = true;
        activity.showDialog(2);
    }
}
