/*
 * Fills the activity's track-info fields for one AudioItem once TrackInfoTask reports, then shows
 * dialog 2. Dialog 3 is removed and the lookup ended first. Title and duration come from the item,
 * and artist, album and genre fall back to empty strings when trackinfo is null.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154689$17
        implements TrackInfoTask.Callback
{
    final Audio154689 activity;
    final AudioItem item;

    Audio154689$17(Audio154689 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio154689.endInfoLookup(activity);
        activity.trackName = item.title;
        if (trackinfo != null)
        {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.genre = trackinfo.genre;
        } else
        {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.duration = item.description;
        Audio154689.scrollTrackInfoToTop(activity);
        // loaded is set before refreshTrackList and showDialog(2) run.
        activity.loaded = true;
        Audio154689.refreshTrackList(activity);
        activity.showDialog(2);
    }
}
