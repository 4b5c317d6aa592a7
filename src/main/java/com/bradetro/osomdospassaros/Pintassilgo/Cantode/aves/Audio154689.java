/*
 * Shows one playlist as a list with a player bar and drives the bound AudioService by sending it
 * Play, Pause, Stop, Previous and Next intents, while local broadcasts from that service, from the
 * ringtone service and from Audio154689_PlaylistManager update the bar, the title and the list.
 * onCreate either builds the playlist at once from the resource arrays or, when the playlist is
 * expandable, asks the manager to load, expand and save it and waits for its broadcasts. onStart
 * binds the service and registers the three receivers, and onStop undoes both. When the service
 * connects, the activity settles which playlist instance both sides share and runs any pending
 * auto-play. Long-pressing a row opens a context menu whose group id picks the action and whose
 * item id carries the row position. Setting a track as a sound passes through the WRITE_SETTINGS
 * and storage permission steps first, and track info passes through a progress dialog and then an
 * info dialog.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists one playlist, drives the bound AudioService with Play/Pause/Stop/Prev/Next
 * intents, and offers per-track context actions (ringtone, notification and alarm sound, share,
 * info, download, cache). The playlist is either built from resource arrays or, when expandable,
 * loaded, expanded and saved through Audio154689_PlaylistManager.
 */
public class Audio154689 extends AndromoActivity implements View.OnClickListener,
        // From PlaylistAdapter
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Background pass that brings the cache service's records for each playlist entry into line
     * with the cache settings and, when a playback service is bound, with what is playing now.
     * doInBackground returns a Boolean that is true if any record was changed, and onPostExecute
     * then redraws the list once. The owner field must point at the activity before execute,
     * because every step reads its playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Becomes true as soon as any setDownloaded or setItemStatus call is made, and it is
            // the only signal onPostExecute uses to decide whether the list needs redrawing.
            boolean rc = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false without touching anything.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Check if files are supposed to be deleted.
                final boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                final boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                // With a bound playback service the loop below also corrects PLAYING, STREAMING
                // and PAUSED marks. The else branch further down repeats only the download-flag
                // part of this loop.
                if (owner.audioService != null)
                {
                    // The playing-state fixes apply only when this screen's list is the one the
                    // service holds; otherwise every playing mark in this list is out of date.
                    boolean isCurPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is used as the item
                    // each entry is compared against.
                    final AudioItem item = isCurPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt && !this.isCancelled(); ++i)
                    {
                        final AudioItem entry = owner.playlist.getItem(i);
                        if (entry == null)
                            continue;
                        final String url = entry.uri;
                        // Marks the one entry that the service is on, so that its playing mark is
                        // kept and refreshed below instead of being reset to STOPPED.
                        final boolean isPlayingItem = entry.isSameAs(item);
                        // Does it have an item?
                        if (owner.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // A record that claims a downloaded file keeps that claim only while
                            // caching is enabled and the file exists under the cache path. For
                            // example, with caching switched off, keepIt is false and the flag is
                            // cleared even if the file is still on disk.
                            if (cacheItem.downloaded)
                            {
                                // isCachedFile returns false for a null or empty fileName, so a
                                // record with no file name loses its downloaded flag.
                                boolean keepIt = keepCachedFiles && owner.isCachedFile(cacheItem.fileName);
                                if (!keepIt)
                                {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    rc = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // The state says DOWNLOADED but the flag is clear: if the file can
                                // be kept, the flag is set again, and if not, the state drops to
                                // NONE. Either way a change was made, so rc is set in both
                                // branches.
                                boolean keepIt = keepCachedFiles && owner.isCachedFile(cacheItem.fileName);
                                if (keepIt)
                                    owner.audioCacheService.setDownloaded(url, true);
                                else
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                // Set in both branches above because either call changes a record
                                // the list shows.
                                rc = true;
                            }
                            // Are we starting any downloads?
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started here only while auto-download is on, so
                            // switching it off leaves QUEUED records waiting.
                            if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED)
                            {
                                // Live streams and entries that are not downloadable stay queued
                                // without a download being started for them.
                                if (entry.isDownloadable() && !entry.type.isLiveStream())
                                    owner.audioCacheService.startDownload(entry.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark left on an entry that the service is
                                // not on, or on any entry of a list the service is not playing, is
                                // turned into STOPPED.
                                if (!isCurPlaylist || !isPlayingItem)
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    rc = true;
                                }
                            }
                        }
                        // If the current playlist is the one we're using, verify playback state.
                        if (isCurPlaylist && isPlayingItem)
                        {
                            // Stays null when the service is neither playing nor paused, so a
                            // stopped service leaves the current entry's record unchanged.
                            CacheItem.CacheState newState = null;
                            // A playing service marks its item STREAMING or PLAYING depending on
                            // whether it streams, and a paused one marks it PAUSED, so the row can
                            // show the live state.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            if (newState != null)
                            {
                                owner.audioCacheService.setItemStatus(url, newState);
                                rc = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the download flags can be checked; the
                    // playing marks are left as they are because there is nothing to compare them
                    // with.
                    final int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt && !this.isCancelled(); ++i)
                    {
                        final AudioItem entry = owner.playlist.getItem(i);
                        if (entry == null)
                            continue;
                        final String url = entry.uri;
                        // Does it have an item?
                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                boolean keepIt = keepCachedFiles && owner.isCachedFile(cacheItem.fileName);
                                if (!keepIt)
                                {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    rc = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean keepIt = keepCachedFiles && owner.isCachedFile(cacheItem.fileName);
                                if (keepIt)
                                    owner.audioCacheService.setDownloaded(url, true);
                                else
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                rc = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that the generic AsyncTask can hand it to onPostExecute, which unboxes it
            // again.
            return new Boolean(rc);
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // A cancelled task does not redraw anything, even though it may already have changed
            // records in the cache service.
            if (!this.isCancelled())
            {
                final boolean rc = ((Boolean) result).booleanValue();
                // The adapter is refreshed only when a record actually changed, which avoids a
                // redraw after each pass.
                if (rc)
                {
                    if (owner.recyclerView != null)
                    {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        Audio154689     owner;
    }// End of CacheSyncTask.

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    // Handle Intents sent to activity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettings passes when it opens the system screen
        // for WRITE_SETTINGS, so this branch handles the return from that screen.
        if (requestCode == 50)
        {
            // If the user granted the permission, the pending type and track stored by
            // requestWriteSettings are used to resume setTrackAs. Both must still be set, because
            // cancelling the dialog resets them to -1.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1)
                    setTrackAs(permissionRequestCode, permissionRequestTrack);
            }
            else
            {
                // Permission was refused, so the pending request is dropped and a later permission
                // result cannot act on it.
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The base class calls onDelayedAdLoad a fixed delay after onPostCreate. Here it passes
        // the content ad container from the layout to AdHelper.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu adds each entry with the row position as the item id and the action
        // as the group id, so the id is the playlist index. An id of -1 is not a row and goes to
        // the base class.
        final int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);
        // The group ids here are the ones used in onCreateContextMenu (1, 2, 3, 4 and 6), plus
        // further ids that this method handles but that menu does not add.
        switch (item.getGroupId())
        {
            case 1:         // Ringtone
            {
                // The enabled flag is checked again because the item could come from a menu built
                // before the flag changed. When it is off, the event is still consumed.
                if (ringtoneEnabled)
                {
                    // Without WRITE_SETTINGS access, requestWriteSettings stores the type (1 here)
                    // and the row, and onActivityResult resumes setTrackAs once the user comes
                    // back from the system screen.
                    if (canWriteSettings())
                        setTrackAs(1, pos);
                    else
                        requestWriteSettings(1, pos);
                }
                return true;
            }
            case 2:         // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setTrackAs(2, pos);
                    else
                        requestWriteSettings(2, pos);
                }
                return true;
            }
            case 3:         // Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setTrackAs(3, pos);
                    else
                        requestWriteSettings(3, pos);
                }
                return true;
            }
            case 4:         // Share
            {
                // When sharing is disabled the event is still consumed and nothing is sent.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null)
                        {
                            // getTrackDescription already wraps its text in the listening_to
                            // string. The empty check below then falls back to the app label
                            // resolved for themeColor.
                            String text = getTrackDescription(item1);
                            if (text.length() == 0)
                                text = this.getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // intent stays null when there is no playlist or the row has no item, and in
                    // both cases a toast has already been shown, so nothing is started.
                    if (intent != null)
                        this.startActivity(intent);
                }
                return true;
            }
            case 6:         // Track info
            {
                // This only records the item and opens the progress dialog. The lookup itself
                // starts in onPrepareDialog under PROGRESS_DIALOG_ID, which reads infoItem.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        infoItem = item1;
                        // Opening dialog 3 triggers onPrepareDialog case 3. That case picks a
                        // stream, asset or cache lookup for infoItem and then replaces the
                        // progress dialog with the info dialog.
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            case 13: // Stop download.
            {
                // Cancelling a download needs the bound cache service; without it, or without a
                // row item, control breaks out and the method still returns true at its end.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            }
            case 12:        // Download only
            {
                // Download only: the row must be downloadable and not a live stream. Otherwise
                // control breaks out without a message.
                if (playlist != null)
                {
                    final AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable())
                    {
                        if (!item1.type.isLiveStream())
                        {
                            // With the cache service bound the download is started directly.
                            // Without it, a DOWNLOAD intent with AUTOPLAY false asks the service
                            // to fetch the file and not play it.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(item1.uri);
                            else
                            {
                                // The download is addressed to AudioCacheService through the
                                // application context, and the source address goes in FROM_URI.
                                final Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 11:        // Download and play.
            {
                if (playlist != null)
                {
                    final AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable())
                    {
                        if (!item1.type.isLiveStream())
                        {
                            // Each PendingIntent below gets its own request code from IdGenerator.
                            // PendingIntent.getService returns an existing PendingIntent when the
                            // request code and an equal intent match one made earlier, and the
                            // distinct codes keep this request from reusing an older one.
                            final int startId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String customTitle = item1.title;
                            // The play intent is not sent now. It is wrapped in a PendingIntent
                            // and handed to the cache service as the autoplay intent for this
                            // download.
                            final Intent playIntent =
                                    new Intent(
                                            "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            PendingIntent pendingIntent;
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio154689_PlaylistManager.getActionPrefix());
                            // A title is added only when the row has a non-empty one, so an empty
                            // title is never sent in the TITLE extra.
                            if (customTitle != null && !customTitle.isEmpty())
                                playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", customTitle);
                            // The play intent carries a second PendingIntent that asks the
                            // playlist manager to load Audio154689_playlist.json, stored under
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio154689_PlaylistManager.createLoadIntent(this, "Audio154689_playlist.json");
                            pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            // This PendingIntent reuses the same variable, which from here on
                            // holds the play request rather than the load request.
                            pendingIntent = PendingIntent.getService(this, startId, playIntent, 0);
                            // A null PendingIntent means there is nothing to hand over, and the
                            // user gets the unable-to-start toast instead.
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, download is asked to autoplay with
                                // the play PendingIntent. Without it, the same request goes out as
                                // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent in
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null)
                                    audioCacheService.download(item1.uri, false, true, pendingIntent);
                                else
                                {
                                    final Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:        // Delete from cache
            {
                if (playlist != null)
                {
                    final AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null)
                    {
                        // With the cache service bound the file is deleted directly. Otherwise a
                        // DELETE intent for the same address is sent to AudioCacheService.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item1.uri);
                        else
                        {
                            final Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", item1.uri);
                            this.startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 18:        // Clear download state
            {
                // rc decides whether the list is redrawn. It is true only when some reset was
                // actually made.
                boolean rc = false;
                if (audioService != null && playlist != null)
                {
                    // If the row is the current track of the list the service plays, playback is
                    // rewound to 0 without auto-start, and the saved progress is also set to 0
                    // when the cache is bound. For any other row only the saved progress is reset,
                    // and only with the cache service bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        rc = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        rc = true;
                    }
                    if (rc)
                    {
                        // A missing adapter skips the redraw and falls through to break, and the
                        // method still ends by returning true.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 17:        // Stop
            {
                // Stop and Pause act only on the row that is the current track of the list the
                // service plays; for any other row they fall through and do nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    // The start position is reset and auto-start is turned off before the stop
                    // intent is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            }
            case 16:        // Pause
            {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            }
            // Groups 15 and 14 both start the row at once through playTrack.
            case 15:        // Play now
            case 14:
            {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every case that ends with break reaches here, so any group listed in the switch reports
        // the event as handled even when it did nothing. Only unknown groups reach the base class.
        return true;
    }

    @Override
    public final void onItemClick(final int pos)
    {
        // Negative positions, such as a list's no-position value, are ignored.
        if (pos < 0)
            return;
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The menu is built only for a valid row. Each entry uses its action's group id from
        // onContextItemSelected and the row position as its item id.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, so it is left out on devices that report no
            // phone type. The notification and alarm entries do not check this.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which always follows onCreate, uses it to register the
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from the same string resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Audio154689_activity_title);

        // Inflate the Audio Player.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        // The player bar is inflated from music_controls into the stub. With NO_ID as the inflated
        // id, the inflated view keeps the id from its own layout instead of taking the stub's id.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }
        // The buttons are looked up only once and kept in fields; updatePlayPauseButtons reuses
        // the same fields and fills them the same way if they are still null.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        View view = playButton;
        if (view != null)
            view.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        view = pauseButton;
        if (view != null)
            view.setOnClickListener(this);
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Initialize the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The audio_main layout must contain R.id.recycler, since the recycler is used here
        // without a null check and many later methods call recyclerView.getAdapter() directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as not yet set; the accent colour is used in that case, and a later
        // value is not overwritten.
        if (themeColor == -1)
            themeColor = ThemeColors.getAccentColor(this);

        // Did the device get rotated?
        boolean needsStart = false;
        // A saved state means the activity is being recreated, for example after a rotation, so
        // the dialog and player state written by onSaveInstanceState is read back using the same
        // keys.
        if (savedInstanceState != null)
        {
            // Did the user have the info dialog open?
            loaded = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys are the same ones onSaveInstanceState writes, so LastBad7Html holds
            // errorFilename and must keep its exact spelling in both places.
            errorFilename = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Get the track info to display if not done getting it.
            if (infoItem != null)
                needsStart = true;

            // These six strings refill the info dialog without a new lookup. The genre field is
            // stored under TrackInfoYear, comment under TrackInfoShoutcast and duration under
            // TrackInfoDescription, and the two methods must keep this pairing.
            trackName = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            genre = savedInstanceState.getString("TrackInfoYear");
            comment = savedInstanceState.getString("TrackInfoShoutcast");
            duration = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores whether a refresh spinner was waiting for the menu, so onCreateOptionsMenu
            // can start it again after recreation.
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no track was asked for. Any index of 0 or more is played once the playlist
            // and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the first track is only wanted on a fresh launch. A rotation has a saved
        // state and a launch from the notification sets fromNotification, and both cases leave
        // autoPlayPending false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, no second load is sent, and the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast will bring the playlist later.
        final boolean isLoading = Audio154689_PlaylistManager.isLoading(this);
        if (isLoading)
        {
            // On a fresh start the flags are worked out from the track type and file arrays. After
            // recreation the restored flags are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio154689_track_types,
                        R.array.Audio154689_track_files);
            // If the running job is an expansion, the refresh spinner is shown; it is hidden by
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            if (Audio154689_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            // Expandability is decided only from the type and file arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio154689_track_types,
                    R.array.Audio154689_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is 0 when the info dialog was open (loaded) or a lookup was
                // pending (needsStart), and otherwise 86,400,000 ms, which is 24 hours, as the
                // trailing comment says.
                refreshPlaylist((loaded || needsStart)? 0L : 86400000L);  // Refresh if it's older than one day.
            }
            else
            {
                // A playlist that is not expandable is built at once from the four resource
                // arrays. Its name, source, modes and id match the ones expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio154689/playlist_623573_341420_154689";

                builder = builder.fromResources(this,
                        R.array.Audio154689_track_files,
                        R.array.Audio154689_track_titles,
                        R.array.Audio154689_track_descriptions,
                        R.array.Audio154689_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle and repeat modes come from the saved preferences, so a rebuilt list
                // keeps the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                // Building here and calling refreshPlaylistView also runs the auto-play check,
                // which acts only if the service is already connected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Volume buttons should control media player volume level.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad container is also passed to AdHelper when the delayed ad hook runs.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in lastRotation.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Applies colours taken from the theme first. onPostCreate, which runs after onCreate,
        // then calls onToolbarSwatchReady, which applies them again with the accent colour unless
        // that is -1.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch_rgb, int swatch_text_rgb)
    {
        // -1 means the theme gave no primary colour, so the bar keeps its layout background and
        // only the text colours are applied.
        if (swatch_rgb != -1)
        {
            toolbarColor = swatch_rgb;
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatch_text_rgb);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareOptionVisible is set, the share item is shown as an action with the share
        // icon; otherwise it is removed from the menu.
        if (shareOptionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. Its reference is kept so
        // showRefreshProgress can expand its action view later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed set startProgressOnReady, and the
            // spinner is started now that the item exists.
            if (startProgressOnReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base call with showShare false adds nothing of its own and returns true, so the menu
        // is always shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Stays true for items fully handled here. The shuffle cases and unknown items set it
        // false so the base class also sees them, and the base class handles Up.
        boolean rc = true;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }

            case R.id.refresh:
            {
                // The list's scroll position is saved first, so the redrawn list after expansion
                // can return to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Share the content.
            case R.id.share:
            {
                String description = "";
                // Share text priority: the service's now-playing text plus the address of a remote
                // current item; otherwise this playlist's current item, described by
                // getTrackDescription; otherwise the listening_to string with the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title, so the text would
                    // not say that no track is playing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem currentSong = audioService.getCurrentItem();
                    // For a remote item the address is appended after a space, for example a title
                    // plus the item's uri when the track streams.
                    if (currentSong != null && currentSong.isRemote())
                    {
                        if (description.length() > 0)
                            description = description + " ";
                        description = description + currentSong.uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current item, and the description stays empty.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        description = getTrackDescription(item);
                    }
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                // Repeat changes need a playlist; without one, rc is false and the base class
                // handles the item.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    rc = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    rc = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    rc = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            default:
            {
                rc = false;
                break;
            }
        }
        // Items not handled here are passed to the base class, which takes Up to the parent when
        // isParentReachable allows.
        if (!rc)
            rc = super.onOptionsItemSelected(menuItem);
        return rc;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        boolean rc = true;
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // The checked submenu entry follows the stored shuffle preference rather than the
                // playlist field.
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                MenuItem sub = shuffleModeMenu.findItem((shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub != null)
                    sub.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                // OFF is the default id, so any repeat mode not listed below checks the Off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatModeSetting)
                {
                    case ONE_TRACK:     id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    id = R.id.repeat_mode_all; break;
                    default:            break;
                }
                MenuItem sub = repeatModeMenu.findItem(id);
                if (sub != null)
                    sub.setChecked(true);
            }
        }
        rc = super.onPrepareOptionsMenu(menu);
        
        return rc;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        boolean permissionGranted;
        switch (requestCode)
        {
            // Request codes 1 to 3 are the ringtone type numbers that setTrackAs passes when
            // asking for WRITE_EXTERNAL_STORAGE, both directly and from the rationale dialog.
            case 1:
            {
                permissionGranted = false;
                // An empty grantResults array, which can happen when the request is interrupted,
                // counts as refused.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = true;
                }
                // Granted access goes straight to setTrackAsType, using the track saved in
                // permissionRequestTrack and the RingtoneManager type that matches code 1.
                if (permissionGranted)
                    setTrackAsType(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                permissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = true;
                }
                if (permissionGranted)
                    setTrackAsType(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                permissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = true;
                }
                if (permissionGranted)
                    setTrackAsType(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, granted or refused, and also for codes
        // handled by the base class.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework keeps an object across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // infoItem is set only while a lookup is pending. onCreate treats its presence as
        // needsStart and refreshes the playlist with an age limit of 0.
        if (infoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        savedInstanceState.putString("LastBad7Html", errorFilename);
        savedInstanceState.putBoolean("ShowingTrackInfo", loaded);
        // The scroll offset is read from the info dialog only when the dialog is open and
        // inflated; otherwise the last stored value is not saved.
        if (loaded && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackName);
        savedInstanceState.putString("TrackInfoAlbum", album);
        savedInstanceState.putString("TrackInfoArtist", artist);
        savedInstanceState.putString("TrackInfoYear", genre);
        savedInstanceState.putString("TrackInfoShoutcast", comment);
        savedInstanceState.putString("TrackInfoDescription", duration);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title is saved so onCreate can show it again before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and current track are written each time the screen is paused, so
        // refreshPlaylistView can return to them later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable playlist asks the manager what it last did:
        // EXPANDED expands again, and SAVED reloads with a 24-hour age limit. Any other status
        // leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            final PlaylistStatus status = Audio154689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Retrieve user preference for type of streaming to use in the service, overriding initial value.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so that another onStart before the connection arrives does not
            // bind twice. onStop clears it together with serviceBound.
            bindRequested = true;
            // The bind uses the START action with player type 0, the same type the play intents
            // use.
            final Intent bindIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the result arrives in
            // playbackConnection.onServiceConnected.
            this.bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service receiver.
        if (audioReceiver == null)
        {
            // Create a new receiver.
            final IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only while its field is null. onStop unregisters it and
            // sets the field back to null, so each onStart registers it once.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Create a new receiver.
            final IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives the RINGTONE_SET and ERROR actions sent for SetRingtoneService.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Create a new receiver.
            final IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives the LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts from this
            // screen's playlist manager.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the bar up to date with whatever service reference is held now; the connection
        // callback refreshes it again when the bind completes.
        refreshPlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // If we should save the playlist, do so now.
        if (playlistExpandable && !Audio154689_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Any reconciliation pass in flight is cancelled so it does not act on a stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only once the connection has arrived. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are forgotten so setTrackTitle and refreshPlayerControls look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears startProgressOnReady, so a restarted screen does not
        // show a stale refresh.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A track info lookup still running is cancelled, and the service reference is dropped
        // together with the pending item.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static boolean enabled = true;

    /**
     * Builds the event name from a fixed word, so it always returns "audio_event".
     */
    private static String getEventName()
    {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered only in the material style and only when this class's name is listed in
        // activity_000_classes.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio154689_activity_title);
    }

    /**
     * One checker is shared by all instances, since it holds no state.
     */
    private static AndromoActivity.ActivityState parentChecker = new AndromoActivity.ActivityState();
    @Override
    public String[] getParentClassNamesArray()
    {
        // The list of start-screen classes that ActivityState.isReachable checks this class name
        // against.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }// End of AudioCacheServiceReceiver.

    private AudioServiceReceiver audioReceiver;
    // Subclass for broadcast receiver to handle state changes in the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless this screen's playlist is the one the service
            // holds, so another playlist's playback does not change this bar.
            final String action = intent.getAction();
            // Ignore the intent if it is not related to the playlist.
            if (!Audio154689.this.isPlayingCurrentPlaylist())
                return;

            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
                intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf is applied to
                // it directly.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Playing refreshes the whole bar, shows Pause, and stops the blinking so the
                    // time stays visible.
                    case Playing:
                    {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    // Preparing shows the new title, resets the seek bar and elapsed time to 0:00,
                    // and already shows Pause.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows Play and starts the blinker, which toggles the elapsed time
                    // view.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    }
                    // Stopped rewinds the bar, shows Play, stops the blinking and clears the title
                    // when it names a track.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Refresh the recycler view.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after each state change so the rows can show the new playing
                // state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION is in the same units as the seek bar maximum, which
                    // refreshPlayerControls sets from getDuration. A missing extra means 0.
                    int seekPosition = intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String broadcastText = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service has stopped and the title still
                // names a track, so a stopped bar does not show an old track. An empty or missing
                // text becomes the no_track string.
                if (broadcastText != null && broadcastText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        broadcastText = "";
                }
                else
                {
                    broadcastText = Audio154689.this.getString(R.string.no_track);
                }
                setTrackTitle(broadcastText);
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:     // Track info
            {
                // The info dialog is filled only while loaded is set and its view exists.
                // onCreateDialog inflates the view before the first onPrepareDialog.
                if (loaded && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((trackName != null && trackName.length() > 0) ?
                                trackName : getString(R.string.track_has_no_title));
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field shows its heading, divider line and text only when non-empty and
                    // hides all three otherwise. The same pattern repeats for album, genre under
                    // the year views, comment under the shoutcast views, and duration under the
                    // description views.
                    if (artist != null && artist.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(artist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (album != null && album.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(album);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (genre != null && genre.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(genre);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (comment != null && comment.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(comment);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (duration != null && duration.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(duration);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied inside a posted Runnable so that
                            // it runs after the dialog has been laid out. Before layout, scrollTo
                            // has no content to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:     // Progress dialog
            {
                // Reads the item that onContextItemSelected stored and chooses a lookup: a stream
                // lookup for live streams, an asset lookup for assets, and a cache lookup for
                // anything else.
                final AudioItem item = infoItem;
                if (item != null)
                {
                    // Live streams use StreamInfoTask with the address. When isNewHtml rejects the
                    // address, the dialog opens with DownloadResult.empty() instead.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose address equals errorFilename is not fetched again; empty
                        // info is shown instead.
                        if (isNewHtml(item.uri))
                        {
                            infoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio154689$16(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, DownloadResult.empty());
                    }
                    else
                    {
                        infoItem = item;
                        final TrackInfoTask.Callback listener = new Audio154689$17(this, item);
                        // Assets are opened as an AssetFileDescriptor and passed to AssetInfoTask,
                        // whose doInBackground closes the descriptor when it finishes.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                // Playlist files are relative to the playlist folder. For example,
                                // folder audio and uri song.mp3 give audio/song.mp3, and with no
                                // folder the uri is used as it is.
                                final String filePath = playlist != null ? playlist.folder : null;
                                if (filePath != null && !"".equals(filePath))
                                    filename = filePath + "/" + filename;
                                final AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the failure is handled by a Runnable posted to the main-thread
                                // handler.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                // Post back to the UI thread.
                                if (handler != null)
                                {
                                    handler.post(new Audio154689$18(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Anything else is looked up by address through CacheInfoTask.
                            CacheInfoTask cacheTask = new CacheInfoTask(listener);
                            infoTask = cacheTask;
                            cacheTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch: the progress dialog closes and
                    // the toast says so.
                    if (handler != null)
                    {
                        handler.post(new Audio154689$19(this));
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /** Handles events on the music controller.
    *
    @param view The view that was clicked.
    *
    @see android.view.View.OnClickListener
    */
    @Override
    public void onClick(View view)
    {
        // One listener serves all player bar buttons and tells them apart by view id.
        if (view != null)
        {
            int vid = view.getId();
            if (vid == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, so the TRACK_INDEX sent below
                    // refers to this list. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);

                    // Set the auto-start flag.
                    audioService.startPosition = 0;

                    // Set up a service call intent.
                    final Intent callIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE",
                            0);

                    // Start the call.
                    this.startService(callIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause playback.
                    final Intent callIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(callIntent);
                }
            }
            else if (vid == R.id.stop)
            {
                // Stop playback completely.
                if (audioService != null)
                {
                    final Intent callIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(callIntent);
                }
            }
            else if (vid == R.id.prev)
            {
                // While this list is playing, Previous goes through the service. Otherwise only
                // the list's cursor moves and the rows are redrawn, with no sound.
                if (isPlayingCurrentPlaylist())
                {
                    // Go to the previous track.
                    final Intent callIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(callIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next)
            {
                // Next follows the same rule as Previous, and a local move counts as a MANUAL
                // advance.
                if (isPlayingCurrentPlaylist())
                {
                    // Go to the next track.
                    final Intent callIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(callIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_repeat)
            {
                // Each tap moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else if (vid == R.id.indicator_shuffle)
            {
                // The shuffle button switches between SEQUENTIAL and SHUFFLE, and any other stored
                // mode is switched to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    // Subclass for broadcast receiver to handle state changes in the set ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Both known actions end the receiver without any further action.
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Assumed true and set to false below when the service is missing or holds another
            // list.
            boolean playingCurrentList = true;
            if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // With no service, or with a service holding a different list, playingCurrentList
                // is false. A service with no list at all counts as the current one.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    playingCurrentList = false;
                // Modes are read from the preferences before the field is replaced, so the loaded
                // list takes the user's last choice and not what was stored in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // If the playlist manager has a playlist, it is the current one.
                final Playlist loadedPlaylist = Audio154689_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the loaded list while keeping its current track, as long as
                    // the service's list matches this one.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateIndicatorsFromState();
                    // Save the playlist.
                    savePlaylist();

                    // playingCurrentList is false when there is no service, so the service calls
                    // here only run with a service.
                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update player controls.
                    refreshPlayerControls();

                    // After a reload while paused, the blinker is started again, because the
                    // paused state broadcast may have come before this screen was listening.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resources by
                // expansion, which then saves it.
                expandPlaylist();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same check as for PLAYLIST_LOADED decides whether the service should be
                // given the expanded list.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    playingCurrentList = false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // If the playlist manager has a playlist, it is the current one.
                final Playlist expandedPlaylist = Audio154689_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service's playlist with the current one, if changed
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateIndicatorsFromState();

                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a visible effect here, where it stops the spinner; load and save errors
                    // are left as they are.
                    final PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncPlaylistWithService(final Playlist newPlaylist)
    {
        // Hands a playlist from the manager to the service without losing the service's track.
        // Nothing happens when either the service or the playlist is missing.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both callers assign the playlist field to newPlaylist first, so this compares
                // the service's list with the new one. If they are equal, no index needs moving.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // If the service plays a different list, it is left alone and the method
                    // returns without handing over the new one.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by address.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // For example, if the service is on the item at index 4 of the old
                            // list and the new list has it at index 6, the new list's current
                            // index becomes 6.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An item not found in the new list gives -1, which fails isValidIndex, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes on the service's playback state so its rows show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Every non-returning path gives the service the new list and rewinds its start
            // position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void expandPlaylist()
    {
        // Expansion is done by the manager service. The screen posts an EXPAND request and learns
        // the outcome from PLAYLIST_EXPANDED or ERROR broadcasts.
        Intent callIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio154689_PlaylistManager.class);
        // The manager is first given an empty list carrying only the name, source, modes and id;
        // the track data follows as resource ids in the extras.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Audio154689/playlist_623573_341420_154689";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = this.getClass().getName();
        Audio154689_PlaylistManager.setCurrentPlaylist(b.build());
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154689_track_files);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154689_track_titles);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154689_track_descriptions);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154689_track_types);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154689_playlist.json");
        // The expanded list is saved to Audio154689_playlist.json without a separate SAVE request.
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(callIntent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop
        // hides it.
        showRefreshProgress();
    }

    /**
     * Fills the list from the playlist, scrolls to the saved position and starts auto-play.
     */

    void refreshPlaylistView()
    {
        // Before onCreate sets the recycler there is nothing to fill.
        if (recyclerView == null)
            return;

        // If the recycler empty, create a new playlist adapter, populate it from the playlist, and add it.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as its click and context-menu
            // listener. Later calls only swap the playlist inside it.
            int listItemResId = R.layout.audio_list_row_audio154689;
            PlaylistAdapter listAdapter =
                    new PlaylistAdapter(this, this, this, playlist, listItemResId);
            recyclerView.setAdapter(listAdapter);
        }
        // Set the playlist.
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Scroll to the previous position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Returns to the first row that savePlaylistState stored, or to the top when none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Initiate playback as directed.
        if (playlist != null && audioService != null)
        {
            // A requested track wins over plain auto-play. Both are used up here whether or not
            // playback started, so onServiceConnected does not start them a second time.
            if (autoPlayTrack >= 0)
            {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another list.
                // For example, a service paused on this same list is left paused so the user's
                // pause is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(final int index)
    {
        // The current index is set even when nothing is played, so the list still highlights the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so playTrack needs the recycler to have an
        // adapter, and an index the adapter does not cover gives no item and no playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Without a connected service nothing is started; the click only moves the list's cursor.
        if (item != null && audioService != null)
        {
            // Sync the service's playlist with the current one, if changed
            audioService.setPlaylist(playlist);
            // Reset the service start track.
            audioService.startPosition = 0;
            // Auto-start is turned off and the start position is reset before the play intent with
            // the index is sent.
            audioService.setAutoStart(false);
            final Intent callIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio154689.this,
                    audioService.getClass());
            callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", index);
            startService(callIntent);
            // The cached title view is dropped so that the next refresh looks it up and sets the
            // new track's title.
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and the
            // connection callback refreshes the bar. If it is bound, the bar is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(callIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerControls();
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat preferences live in this named file, apart from getPreferences, which
        // holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode rc = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored name must match a ShuffleMode constant, since valueOf rejects other
            // names. The fallback below is reached only when no preferences object was returned,
            // because valueOf never returns null.
            String s  = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            rc = Playlist.ShuffleMode.valueOf(s);
        }
        if (rc == null)
        {
            if (playlist != null)
                rc = playlist.shuffleMode;
            else if (audioService != null)
                rc = audioService.getShuffleMode();
            else
                rc = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return rc;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rc = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same rule as for the shuffle mode, with OFF as the default name.
            String s  = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rc = Playlist.RepeatMode.valueOf(s);
        }
        if (rc == null)
        {
            if (playlist != null)
                rc = playlist.repeatMode;
            else if (audioService != null)
                rc = audioService.getRepeatMode();
            else
                rc = Playlist.RepeatMode.OFF;
        }
        return rc;
    }

    /**
     * Stores the current state of the playlist.
     */

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, and -1 (no such row) is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            // Save the top position of the recyclerview so we can
            // restore it later if activity is recreated.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playlist's state name and current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the preferences synchronously, so they are on disk before the
                    // screen goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist to file.
     */

    private void savePlaylist()
    {
        // Saving is done by the manager service, which sends PLAYLIST_SAVED or an ERROR with
        // ERROR_SAVING when done.
        final Intent callIntent = new Intent(
                "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.action.SAVE",
                null,
                this,
                Audio154689_PlaylistManager.class);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154689_playlist.json");
        // The manager takes the list from its static current playlist, so it must be set before
        // the SAVE request is sent.
        Audio154689_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(callIntent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is connected and this screen's list matches the service's. Most
        // controls and every receiver branch depend on this check.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean rc = true;
        // Before Android 6.0 (API 23) apps hold this right without asking, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            rc = android.provider.Settings.System.canWrite(this);
        return rc;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
        // treated as having no telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(final int ringtoneType, final int trackId)
    {
        // Stored before asking, so onActivityResult can resume setTrackAs with the same type and
        // row.
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestTrack = trackId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen for this package. The result comes back
                                // to onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel, any other button, and dismissing the dialog all drop the
                                // pending request.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    private String getRingtoneTypeLabel(final int ringtoneType)
    {
        int resId = 0;
        // Maps the three RingtoneManager types to their labels, and any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: { resId = R.string.ringtone; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { resId = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM: { resId = R.string.alarm_sound; break; }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private void setTrackAsType(final int index, final int ringtoneType)
    {
        // The sound can only be set while external storage is mounted; otherwise a toast names the
        // chosen type.
        final boolean externalStorageEnabled = "mounted".equals(Environment.getExternalStorageState());
        if (!externalStorageEnabled)
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            // An index outside the list gives a null item and the could-not-get-item toast.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                // Don't allow streams to initiate download.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Don't allow ringtone on wifi-only devices.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Initiate the download and post-processing submission.
                final Intent downloadIntent = new Intent(
                        this,
                        SetRingtoneService.class);
                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type. Its RINGTONE_SET and ERROR replies arrive at SetRingtoneReceiver.
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                downloadIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(downloadIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackAs(final int ringtoneType, final int trackId)
    {
        // Stored first so that onRequestPermissionsResult and the rationale dialog know which type
        // and row to use.
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestTrack = trackId;
        // WRITE_EXTERNAL_STORAGE must be granted before the sound is set. The request code sent
        // with it is the type number 1 to 3, which onRequestPermissionsResult maps back to a
        // RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a reason should be shown, a confirm dialog explains first, and
            // only OK sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio154689.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
                return;
            }
            else
            {
                // No reason needed, so the request is sent at once with the type as request code,
                // and the method returns until the result arrives.
                ActivityCompat.requestPermissions(
                        Audio154689.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                return;
            }
        }
        // Type numbers 1, 2 and 3 stand for ringtone, notification and alarm, as in the context
        // menu groups. Any other number does nothing.
        switch (ringtoneType)
        {
            case 1:
            {
                setTrackAsType(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setTrackAsType(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setTrackAsType(trackId, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }
        // Cleared after a direct call so that a later permission result cannot reuse this request.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private String getTrackDescription(final AudioItem item)
    {
        // Builds the text that follows listening_to. For example, title Song, album A and year
        // 1999 give Song (A, 1999), and with only an artist B it becomes Song (B).
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String tempTitle = item.title;
                String tempAlbum = item.album;
                String tempArtist = item.artist;
                final String tempYear = item.year;
                boolean hasAlbum = (tempAlbum != null && tempAlbum.length() > 0);
                boolean hasArtist = (tempArtist != null && tempArtist.length() > 0);
                boolean hasYear = (tempYear != null && tempYear.length() > 0);
                // Extra details are added in brackets only if at least one of album, artist or
                // year is non-empty, and they are joined with commas in that order.
                if ((hasAlbum || hasArtist || hasYear))
                {
                    tempTitle = tempTitle + " (";
                    if (hasAlbum)
                    {
                        tempTitle = tempTitle + tempAlbum;
                        if (hasArtist)
                            tempTitle = tempTitle + ", " + tempArtist;
                        if (hasYear)
                            tempTitle = tempTitle + ", " + tempYear;
                    }
                    else if (hasArtist)
                    {
                        tempTitle = tempTitle + tempArtist;
                        if (hasYear)
                            tempTitle = tempTitle + ", " + tempYear;
                    }
                    else if (hasYear)
                        tempTitle = tempTitle + tempYear;
                    tempTitle = tempTitle + ")";
                }
                // Add URL
                description = tempTitle;
                // Remote items get their address after a space, so shared text links to the
                // stream.
                if (item.isRemote())
                    description = description + ((description.length() > 0) ? " " : "") +
                            item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }
        // The text is always wrapped in listening_to, even when it is empty, so callers always get
        // a non-null string.
        description = this.getString(R.string.listening_to, description);

        return description;
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks the seek bar while the service plays. It reposts itself every 1000 ms and
            // stops once the service is no longer playing or the seek bar is gone.
            int currentPosition = -1;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();
                    // A position of -1 means no position. The bar is then set to -1 and the time
                    // reads 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        // Check again in a second.
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void refreshPlayerControls()
    {
        // The seek bar is looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is live only while a service is connected and playing this list; otherwise
            // the else branch resets everything to no_track.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the service's duration, the same units the
                    // POSITION_CHANGED broadcasts use.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view yet or it says
                    // no_track, so a message set by a receiver, such as an error, is kept.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    String tDurationText = "0:00";
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (totalDuration != -1)
                        tDurationText = TimeFormatter.format(totalDuration);
                    setTotalTimeText(tDurationText);
                    // Starts the once-a-second updater only while playing; the updater stops
                    // itself after playback stops.
                    if (audioService.isPlaying())
                        // Check again in a second.
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // A service with no track keeps the bar enabled at 0.
                    seekBar.setProgress(0);
                }
                // Listener for user moving the SeekBar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A user drag seeks only when this list is playing, but the time text
                        // always follows the thumb.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Play or Pause is chosen from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a playing service for this list, the bar is disabled, the times read
                // 0:00, the title says no_track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        // Looks up the seek bar if the field was cleared and sets progress and time back to zero.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void refreshPlaylist(final long maxAge)
    {
        // Loading is done by the manager service, and the result comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent callIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154689.PlaylistManager.action.LOAD",
                null, this, Audio154689_PlaylistManager.class);
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME", "Audio154689_playlist.json");
        // Age limit in milliseconds for the saved file, either 0 or the 24-hour value from
        // onCreate and onRestart.
        callIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(callIntent);
    }

    // Update the Play and Pause buttons.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when playback is on and the service holds this list; any other
        // list's playback shows Play.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        // Get the Play and Pause buttons.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set by playbackConnection when the bind completes and set to null in onDestroy; most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    // Cache service connection status.
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while null, the cache actions send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    // Audio playback service connection status.
    private boolean serviceBound = false;
    // If we've requested binding (gets set to false when we unbind).
    private boolean bindRequested = false;
    // Whether to show SetRingtone item on context menu.
    private boolean ringtoneEnabled = true;
    // Whether to show SetNotification item on context menu.
    private boolean notificationEnabled = true;
    // Whether to show SetAlarm item on context menu.
    private boolean alarmEnabled = true;
    // Whether to show Share item on context menu.
    private boolean shareEnabled = true;
    // Whether to show share menu item in the options menu.
    private boolean shareOptionVisible = true;

    // Audio playback service connection object.
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds. It takes the service from the binder,
        // refreshes the bar, settles which playlist both sides share and runs any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Retrieve an instance of the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set the flags.
            serviceBound = true;

            refreshPlayerControls();
            // A service already paused on this list makes the elapsed time blink at once.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }
            // Sync the service's playlist with the current one, if changed
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches this one, the screen
                // adopts the service's instance so that both work on the same object. Otherwise
                // the service is given this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // After this assignment the screen and the service share one Playlist
                        // object, so index and mode changes on either side show on both.
                        playlist = servicePlaylist;
                        // Reset the service start track.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set the playlist no matter what.
                    audioService.setPlaylist(playlist);
                    // Reset the service start track.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Play the selected track if applicable.
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                // The same start rule as in refreshPlaylistView: start only when the service is
                // stopped, or paused on another list.
                final boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat indicators are redrawn from the stored preferences once the
            // service is known.
            updateIndicatorsFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * On connect the cache service is first switched to audio_cache.dat and then this screen's
     * cache file Audio154689_cache.dat is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Retrieve an instance of the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set the flags.
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio154689_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache connection also forgets cacheRequest.
            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time view.
    private Blinker blinkTask = new Blinker(() -> {
        // Each tick flips the elapsed time view between visible and invisible; blinkVisible holds
        // the value for the next tick.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            this.blinkVisible = !this.blinkVisible;
        }
    });
    /**
     * Starts false, so the first tick hides the view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, which is the main thread, so posted
     * Runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Scroll position of the track info dialog.
    int trackInfoScrollY;

    // Track info dialog text fields.
    String trackName;
    /**
     * Like trackName, these fields hold the info dialog's text. fillTrackInfo sets them and
     * onPrepareDialog shows genre in the year views, comment in the shoutcast views and duration
     * in the description views, names as they stand.
     */
    String album;
    String artist;
    String genre;
    String duration;
    String comment;
    /**
     * Must stay equal to the number used in onPrepareDialog's case 2, where the info dialog is
     * filled.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    // Progress dialog shown while getting track info.
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Both colours keep this start value until applyThemeColors sets them from the theme.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * Holds the colour last applied to the player bar background.
     */
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * The lookup in flight. It is cancelled from the progress dialog or in onDestroy, and cleared
     * when its result is shown.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    // Stream address for which track info is not fetched again.
    volatile String errorFilename;
    /**
     * True while the info dialog is open. It decides whether onPrepareDialog fills the dialog and
     * whether the scroll offset is saved.
     */
    boolean loaded;
    // When changing between portrait and landscape, keep track of the rotation.
    private int lastRotation = -1;
    // Whether the playlist is expandable.
    private boolean playlistExpandable;
    // Track to auto-play when connecting to service / refresh starts.
    private boolean autoPlayPending;
    /**
     * -1 means no track was asked for. It is used up once, in refreshPlaylistView or
     * onServiceConnected, whichever runs first with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    // Whether the instance is being retained on back or rotate.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null while the menu does not exist or has no refresh item; showRefreshProgress then only
     * sets startProgressOnReady.
     */
    private MenuItem refreshMenuItem;
    // Need to display the Refresh action in the menu.
    private boolean needRefreshAction;
    // Status text.
    private String statusText;
    /**
     * True when a refresh started before the menu existed; onCreateOptionsMenu starts the spinner
     * and the flag is saved across recreation.
     */
    private boolean startProgressOnReady;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The item whose info is being fetched. It is saved across recreation so that the lookup can
     * start again.
     */
    AudioItem infoItem;
    // Ringtone type waiting for a permission.
    private int permissionRequestCode = -1;
    // Track waiting for a permission.
    private int permissionRequestTrack = -1;
    /**
     * -1 until onCreate sets it to the accent colour. It picks the label used in share texts.
     */
    int themeColor = -1;
    private AudioCacheApi cacheRequest;
    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;

    // toast to make life easier when toasting :)
    private Toast toast = null;

    /**
     * Sets the shuffle mode on both lists, saves it as PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toast)
    {
        if (playlist != null)
        {
            // Turning shuffle on reorders this screen's list at once; turning it off only changes
            // the mode flag.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it does not already have the same order
            // as this list. When both sides share one Playlist object, the order matches and it is
            // shuffled just once.
            boolean needsShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (needsShuffle && playlist != null)
                needsShuffle = !servicePlaylist.hasSameOrder(playlist);
            if (needsShuffle)
                servicePlaylist.shuffle();
        }
        // Redraws the shuffle button and saves the mode, so a rebuilt playlist reads it back from
        // getShuffleMode.
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the inactive colour and SHUFFLE gets the active colour.
     * Any other mode gets the icon in the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int matrixColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    matrixColor = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    matrixColor = activeColor;
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(matrixColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist fields.
     */
    private void updateIndicatorsFromState()
    {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the button, saves REPEAT_MODE
     * and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF uses the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the active
     * colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int matrixColor;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    matrixColor = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    matrixColor = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accent);
                    matrixColor = activeColor;
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(matrixColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colours the player bar. A textColor of -1 takes the foreground colour of the toolbar theme;
     * any other value is used as the active colour directly.
     */
    private void applyThemeColors(final int textColor)
    {
        if (textColor == -1)
        {
            int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                Context style = ThemeAttrs.getThemedContext(this, themeAttr);
                activeColor = ThemeAttrs.getForegroundColor(style);
            }
        }
        else
            activeColor = textColor;
        // The inactive colour starts equal to the active one and is derived from it only when a
        // toolbar theme is set, so without one both indicators look active.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        // Play, pause, title, times and the previous and next buttons use the active colour. The
        // shuffle and repeat indicators start in the inactive colour until their update methods
        // run.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView curTime = (TextView)findViewById(R.id.time_current);
        if (curTime != null)
            curTime.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Looks up the total time view once and then reuses it; a missing view leaves the text unset.
     */
    private void setTotalTimeText(final String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * The elapsed time view found here is also what the blinker and startBlinking toggle.
     */
    private void setCurrentTimeText(final String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTrackTitle(final String titleText)
    {
        // statusText is stored even when the view is missing, so it is saved and restored across
        // recreation and compared against no_track elsewhere.
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Stops the blinker and leaves the elapsed time visible; it does nothing until the time view
     * has been looked up.
     */
    private void startBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file exists under the
     * cache service's path.
     */
    private boolean isCachedFile(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // The helper files Audio154689$16 to $19 reach the screen through these.
    static void openTrackInfo(Audio154689 activity, AudioItem item, DownloadResult result)
    {
        // Shows a finished lookup's result through showTrackInfo for this activity.
        activity.showTrackInfo(item, result);
    }

    /** Forgets the lookup that has ended. */
    static void endInfoLookup(Audio154689 activity)
    {
        // Clearing both fields stops onSaveInstanceState from saving the item for a restart.
        activity.infoTask = null;
        activity.infoItem = null;
    }

    /** The info dialog opens at its top. */
    static void scrollTrackInfoToTop(Audio154689 activity)
    {
        // Resets the offset that onPrepareDialog scrolls to.
        activity.trackInfoScrollY = 0;
    }

    /** Redraws the track list. */
    static void refreshTrackList(Audio154689 activity)
    {
        // Redraws the rows only when the recycler and its adapter exist.
        if (activity.recyclerView != null && activity.recyclerView.getAdapter() != null)
            activity.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The lookup fields are cleared at once, and the dialog swap is posted to the main thread so
     * that it can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult entry)
    {
        infoTask = null;
        infoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not only dismissed, so the next lookup gets
                    // a new one and starts a new task.
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, entry);
                    trackInfoScrollY = 0;
                    loaded = true;
                    // showDialog with TRACK_INFO_DIALOG_ID runs onPrepareDialog case 2, which
                    // reads the fields just filled because loaded is now true.
                    Audio154689.this.showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Get the information we're going to display and fill the text fields.
    private void fillTrackInfo(final AudioItem item, final DownloadResult entry)
    {
        String metadata;
        // A result other than the DownloadResult.empty() instance supplies stream metadata. Both a
        // null result and the empty instance show only the item's own title and description.
        if (entry != null && entry != DownloadResult.empty())
        {
            final String nL = System.getProperty("line.separator");
            // The stream's song title is added below the item title after a blank line. For
            // example, Radio X and Song give Radio X, a blank line, then Song, and an empty song
            // title leaves just Radio X.
            trackName = entry.getSongTitle().length() > 0 ? item.title + nL + nL + entry.getSongTitle() : item.title;
            // The metadata block is one line each for online or offline status (nonzero status
            // means online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            metadata = new StringBuilder()
                    .append(getString(entry.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(nL)
                    .append(getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners))
                    .append(nL)
                    .append(getString(R.string.metadata_peak_listeners, entry.peakListeners))
                    .append(nL)
                    .append(getString(R.string.metadata_max_listeners, entry.maxListeners))
                    .append(nL)
                    .append(getString(R.string.metadata_bitrate, entry.bitrate))
                    .toString();
        }
        else
        {
            trackName = item.title;
            metadata = "";
        }
        // Only comment gets the stream metadata. Artist, album and genre are always cleared, so
        // their rows stay hidden.
        comment = metadata;
        artist = "";
        album = "";
        genre = "";
        // The item's description fills the field named duration, which is shown under the
        // description heading.
        duration = item.description;
    }

    /**
     * True for any non-null address that differs from errorFilename, so a null address never
     * starts a stream lookup.
     */
    private boolean isNewHtml(final String msg)
    {
        boolean rc = false;
        if (msg != null && !msg.equals(errorFilename))
            rc = true;
        return rc;
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen and toasts do
     * not queue up.
     */
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument, and a
     * back-press dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(final String msg1,
                                   final DialogInterface.OnClickListener callBack,
                                   final DialogInterface.OnCancelListener cancelCallBack)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg1)
                .setPositiveButton(android.R.string.ok, callBack)
                .setNegativeButton(android.R.string.cancel, callBack)
                .setOnCancelListener(cancelCallBack)
                .create().show();
    }

    // Get info dialog.
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // The dialog framework calls this once per id and reuses the result until removeDialog,
        // which is why the progress dialog is removed after each lookup.
        Dialog dialog;
        switch (id)
        {
            case PROGRESS_DIALOG_ID:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running lookup and removes the
                // dialog. If no task is running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case TRACK_INFO_DIALOG_ID:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog with OK or Back clears loaded, so it is not
                                // filled again or restored after a rotation.
                                loaded = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                loaded = false;
                            }
                        })
                        .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    private void showRefreshProgress()
    {
        // Without a refresh item the spinner cannot show yet, so the flag asks onCreateOptionsMenu
        // to start it once the item exists.
        final boolean waitForRefresh = refreshMenuItem == null;
        if (!waitForRefresh)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressOnReady = waitForRefresh;
    }

    /**
     * Collapses the spinner if the item exists and always clears the waiting flag.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressOnReady = false;
    }
}
