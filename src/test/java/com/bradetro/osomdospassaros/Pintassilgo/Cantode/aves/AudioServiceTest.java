/*
 * Binds AudioService and starts it with intents as the screens do, with Host delivering each
 * intent and moving the main looper's clock. Host's shadow media player reports 60000 ms for every
 * source. setUp takes the service instance from the binder and records seven broadcast kinds in
 * heard, including SetRingtoneService's two. Tests check playback state and notification actions,
 * moves by next and previous, track ends under each repeat and shuffle mode, error messages, and a
 * playlist loaded through a manager's PendingIntent. The last two tests cover setting a default
 * alarm sound with SetRingtoneService and its refusals.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Drives AudioService and SetRingtoneService as the screens do: intents, the binder, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    private Host host;
    private AudioService audio;
    private final List<Intent> heard = new ArrayList<Intent>();

    @Before
    public void setUp() {
        host = new Host();
        // Host registered AudioService's own onBind result for this component, so binding hands
        // back that binder.
        host.app.bindService(new Intent(P + "audio.action.START", null, host.app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast only holds because the binder is a ServiceBinder, whose serviceRef
                // yields the running service.
                audio = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.POSITION_CHANGED",
                "broadcast.TRACK_CHANGED", "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard.add(i);
            }
        }, filter);
        // Idling delivers onServiceConnected, so audio is set before any test runs.
        host.idle();
    }

    private Playlist twoTracks() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app);
        b.id = P + "Audio154689";
        // The four arrays give two tracks; the tests rely on index 1 being titled Track B and
        // index 0 Track A.
        return b.fromResources(host.app, R.array.Audio154689_track_files, R.array.Audio154689_track_titles,
                R.array.Audio154689_track_descriptions, R.array.Audio154689_track_types).build();
    }

    private void send(String action, int index) {
        // The intent names the service's own class, so pump hands it to the one shared instance
        // through onStartCommand.
        Intent i = new Intent(action, null, host.app, audio.getClass());
        // A negative index leaves out TRACK_INDEX, as the stop, next and previous actions do.
        if (index >= 0) {
            i.putExtra(P + "extra.TRACK_INDEX", index);
        }
        host.app.startService(i);
        host.pump();
    }

    /**
     * Walks back to the newest action ending in ERROR, from either the service or
     * SetRingtoneService. It returns null if there is none.
     */
    private String lastError() {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().endsWith("ERROR")) {
                return heard.get(i).getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesAndStopsWithTheNotification() {
        assertNotNull(audio);
        audio.setPlaylist(twoTracks());
        send(audio.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Track B", audio.getNowPlayingText());
        // The duration comes from Host's media info provider, which reports TRACK_MS for every
        // source.
        assertEquals(Host.TRACK_MS, audio.getDuration());
        assertTrue(heard.toString().contains("STATE_CHANGED"));

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(audio).getLastForegroundNotification();
        // While playing, the notification holds four actions, and the one at index 1 is titled
        // Pause.
        assertEquals(4, n.actions.length);
        assertEquals("Pause", n.actions[1].title.toString());
        assertNotNull(nm.getNotificationChannel(host.app.getString(R.string.audio_manager_notification_channel)));

        // The notification's own pause action reaches the service.
        try {
            // Sending the notification's own PendingIntent queues a start intent, which the pump
            // below delivers.
            n.actions[1].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.pump();
        assertTrue(audio.isPaused());
        // PLAY with the same index resumes the paused track, and the test expects it to be playing
        // again.
        send(audio.getPlayAction(), 1);
        assertTrue(audio.isPlaying());
        audio.seekTo(500);
        host.idle();
        // After seekTo, the newest broadcast carries the new position in SEEK_POSITION.
        assertEquals(500, heard.get(heard.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(audio.getStopAction(), -1);
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(audio).isForegroundStopped());
        // Once stopped, the position reads -1.
        assertEquals(-1, audio.getPosition());
    }

    @Test
    public void nextAndPreviousMoveOverTheTwoTracks() {
        audio.setPlaylist(twoTracks());
        send(audio.getPlayAction(), 0);
        // Next goes from 0 to 1, then wraps to 0. Previous from 0 goes back round to index 1,
        // Track B.
        send(audio.getNextAction(), -1);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        send(audio.getNextAction(), -1);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        send(audio.getPreviousAction(), -1);
        assertEquals("Track B", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Playlist p = twoTracks();
        audio.setPlaylist(p);
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        send(audio.getPlayAction(), 0);
        // Advancing 50 ms past the track length makes sure the end of the track is reached and
        // handled.
        host.play(Host.TRACK_MS + 50);
        assertEquals(1, p.getCurrentIndex());
        host.play(Host.TRACK_MS + 50);
        assertTrue("no repeat: stops after the last track", audio.isStopped());

        // With one-track repeat, the end of track 1 replays track 1, so the index stays 1 and
        // playback goes on.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(audio.getPlayAction(), 1);
        host.play(Host.TRACK_MS + 50);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.play(Host.TRACK_MS + 50);
        assertEquals("all tracks: wraps to the first", 0, p.getCurrentIndex());

        // The fields are set directly and then shuffled, so the starting index depends on the
        // shuffle. With two tracks, the other one must follow, and with repeat off playback then
        // stops.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffle();
        int first = p.getCurrentIndex();
        host.play(Host.TRACK_MS + 50);
        assertEquals("shuffle: the other track follows", 1 - first, p.getCurrentIndex());
        host.play(Host.TRACK_MS + 50);
        assertTrue(audio.isStopped());
    }

    @Test
    public void playReportsABadIndexAndATrackThatDoesNotOpen() {
        audio.setPlaylist(twoTracks());
        // Index 5 is outside the two-track playlist, so PLAY reports the track-not-found message.
        send(audio.getPlayAction(), 5);
        assertEquals(host.app.getString(R.string.error_track_not_found), lastError());
        // Pointing the playlist at a folder named missing keeps Track A from opening, and the
        // service ends stopped.
        audio.getPlaylist().folder = "missing";
        send(audio.getPlayAction(), 0);
        assertEquals(host.app.getString(R.string.error_track_not_opened, "Track A"), lastError());
        assertTrue(audio.isStopped());
    }

    @Test
    public void playsAPlaylistThatItsManagerLoadsFirst() throws Exception {
        Playlist p = twoTracks();
        p.id = "Audio154704";
        new Playlist.PlaylistFile(p).save(host.app, "Audio154704_playlist.json");
        Intent load = Audio154704_PlaylistManager.createLoadIntent(host.app, "Audio154704_playlist.json");
        // Nothing here sets a playlist on the service; the PLAY intent carries the manager's
        // prefix and its load intent as a PendingIntent, and pump delivers whatever those start.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Audio154704")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio154704_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.pump();
        assertEquals("Audio154704", audio.getPlaylist().id);
        assertEquals("Track B", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());
    }

    private Intent ringtone(AudioItem item, int type) {
        // The cast picks the String overload of putExtra for the null folder.
        return new Intent(host.app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", (String) null).putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void setsATrackAsTheDefaultAlarmSound() throws Exception {
        AudioItem item = twoTracks().getItem(0);
        host.app.startService(ringtone(item, RingtoneManager.TYPE_ALARM));
        host.pump();
        // The newest broadcast must be RINGTONE_SET; otherwise the failure message shows the last
        // error text.
        assertTrue(lastError(), heard.get(heard.size() - 1).getAction().endsWith("RINGTONE_SET"));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertNotNull(set);
        // 4044 is the byte count this test expects of the first track's content under the new
        // alarm URI.
        assertEquals(4044, host.app.getContentResolver().openInputStream(set).available());
        // Only the alarm type is set; the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStreamAndAMissingExternalStorage() {
        AudioItem stream = new AudioItem("http://localhost/live", "Live", null, AudioItem.Type.LIVE_STREAM);
        host.app.startService(ringtone(stream, RingtoneManager.TYPE_RINGTONE));
        host.pump();
        // The sound type, as text, is formatted into the refusal: ringtone here, notification
        // sound below.
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, "ringtone"), lastError());
        // Host sets the storage back to mounted when the next test builds its Host.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.app.startService(ringtone(twoTracks().getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        host.pump();
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, "notification sound"), lastError());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
