/*
 * Drives every listed screen through Robolectric the way a user would: open() builds the start
 * screen, taps the row for the screen and builds the activity from the intent that tap started,
 * then the tests act on rows, buttons and menus. A Host, made fresh for each test in setUp,
 * supplies the application, the running AudioService and the pumping that lets queued work finish
 * before results are read. The service outlives the activities, so loops reset its playlist
 * between screens. Small helpers lay out the track list, find views and open context menus, and
 * later helpers build on earlier ones.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** The screens, opened from the start screen as a person would, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Screen names as they stand. Each one needs a string resource named name_activity_title and
     * an array named name_track_files, because the tests look both up by reflection on R.
     */
    static final String[] SCREENS = {"Audio154686", "Audio154690", "Audio154691", "Audio154692", "Audio154697", "Audio154698", "Audio154699", "Audio154701", "Audio154703", "Audio154706", "Audio154707", "Audio154709", "Audio154704", "Audio154710", "Audio154711", "Audio154714", "Audio154717", "Audio158740", "Audio158744", "Audio158747", "Audio158750", "Audio154689", "Audio154702", "Audio154712", "Audio154713", "Audio154716", "Audio154719", "Audio154700"};
    private Host host;
    /**
     * Overwritten on every open(), so it always holds the most recently built start screen.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** Opens the start screen, taps the screen's title there and returns the screen once it has settled. */
    private Activity open(String screen) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start screen's content root holds the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Without this the ListView has no child views, and getChildAt(row) below would return
        // null.
        shadowOf(list).populateItems();
        // The class array lists fully qualified names, so the screen name is prefixed with
        // AudioServiceTest.P before the lookup; the index found is the row to tap.
        int row = java.util.Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(AudioServiceTest.P + screen);
        assertEquals(host.app.getString(R.string.class.getField(screen + "_activity_title").getInt(null)),
                ((TextView) list.getChildAt(row)).getText().toString());
        // The Intent is taken from the start screen's started-activity queue. The activity is
        // built with that Intent so it receives exactly what the tap sent.
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        // Runs the host for AndromoActivity.AD_DELAY_MS, so the screen returned has already passed
        // that delay.
        host.play(AndromoActivity.AD_DELAY_MS);
        return activity;
    }

    private RecyclerView list(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView binds no view holders until it is measured and laid out. The fixed 480 by
        // 2000 box gives room for the first rows, so findViewHolderForAdapterPosition finds them
        // instead of returning null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private View row(Activity screen, int position) {
        // Works only for positions that fall inside the laid-out box.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Pumps the host after the click, so the caller's assertions see the state the click
        // produced.
        host.pump();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether the current time disappears at some moment over two blink periods. */
    private boolean blinks(Activity screen) {
        boolean hidden = false;
        for (int i = 0; i < 2; i++) {
            // Each round advances the main looper by one Blinker period and samples visibility
            // once. Two samples, one period apart, should catch a hidden phase whatever phase the
            // blink started in.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Blinker.PERIOD_MS));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** Long-presses a row and chooses the context menu's item of the given group. */
    private void contextItem(Activity screen, int position, int group) {
        // Long-press is simulated by filling a menu builder directly from the row's context-menu
        // creation.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        // Group ids pick the action; in these tests 6 shows info, 3 sets the alarm sound, 4 shares
        // and 2 starts the notification-sound flow. If several items share a group, the last one
        // wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("group " + group, chosen);
        screen.onContextItemSelected(chosen);
        host.pump();
    }

    @Test
    public void eachScreenOpensFromTheStartScreenWithItsTracks() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            assertEquals(screen, host.app.getString(R.string.class.getField(screen + "_activity_title").getInt(null)), activity.getTitle().toString());
            assertEquals(screen, host.app.getResources().getStringArray(R.array.class.getField(screen + "_track_files").getInt(null)).length,
                    list(activity).getAdapter().getItemCount());
            // endsWith is used because a row's text may carry a prefix, as in the playing marker
            // checked at 132.
            assertTrue(screen, ((TextView) row(activity, 0).findViewById(android.R.id.text1)).getText().toString().endsWith("Track A"));
        }
    }

    @Test
    public void tapsAndControlsPlayTheTracks() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            AudioService audio = host.service(AudioService.class);
            row(activity, 0).performClick();
            host.pump();
            assertTrue(screen, audio.isPlaying());
            assertEquals(screen, "Track A", text(activity, R.id.track_title));
            assertEquals(screen, Host.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            assertEquals(screen, "1:00", text(activity, R.id.time_total));
            assertNotNull(screen, shadowOf(audio).getLastForegroundNotification());
            // Once its track plays, the row's label gains a leading play symbol.
            assertEquals(screen, "\u25B6 Track A", ((TextView) row(activity, 0).findViewById(android.R.id.text1)).getText().toString());

            click(activity, R.id.pause);
            assertTrue(screen, audio.isPaused());
            assertTrue(screen + ": the time blinks while paused", blinks(activity));
            click(activity, R.id.play);
            assertTrue(screen, audio.isPlaying());
            assertFalse(screen + ": the time stays while playing", blinks(activity));
            click(activity, R.id.next);
            assertEquals(screen, "Track B", text(activity, R.id.track_title));
            click(activity, R.id.pause);
            // Reopens the start screen and this screen. The clicks below still go to the earlier
            // activity, and the check shows the shared service kept its paused track.
            open(screen);
            assertTrue(screen + ": opening the screen again keeps the paused track", audio.isPaused());
            click(activity, R.id.prev);
            assertEquals(screen, "Track A", audio.getNowPlayingText());
            click(activity, R.id.stop);
            assertTrue(screen, audio.isStopped());
            // Clears the service's playlist, so the next screen in the loop starts without this
            // one's tracks.
            host.service(AudioService.class).setPlaylist(null);
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            AudioService audio = host.service(AudioService.class);
            // Worked sequence: the menu sets ALL_TRACKS, the first tap on the repeat indicator
            // gives OFF with its toast, and the second tap gives repeat of the current song.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
            click(activity, R.id.indicator_repeat);
            assertEquals(screen, host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(screen, Playlist.RepeatMode.OFF, audio.getRepeatMode());
            click(activity, R.id.indicator_repeat);
            assertEquals(screen, host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(screen, Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
            click(activity, R.id.indicator_shuffle);
            assertEquals(screen, host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(screen, Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
            host.service(AudioService.class).setPlaylist(null);
        }
    }

    @Test
    public void theContextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        // Both permissions are granted up front, so the sound items act at once instead of asking
        // for permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            contextItem(activity, 1, 6);
            host.pump();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(screen, info.isShowing());
            assertEquals(screen, "Track B", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(screen, "Second placeholder track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            info.dismiss();

            contextItem(activity, 0, 3);
            // Only checks that some alarm sound is now set, not which file it points to.
            assertNotNull(screen, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

            contextItem(activity, 1, 4);
            // Sharing is checked through the ACTION_SEND intent and its text, built from the
            // listening_to format and the title of row 1.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen, Intent.ACTION_SEND, share.getAction());
            assertEquals(screen, host.app.getString(R.string.listening_to, "Track B"), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void infoHidesEmptySectionsAndATrackThatCannotOpenSaysSo() throws Exception {
        Activity activity = open("Audio154686");
        // Row 2 of this screen is its live stream. Its info dialog has no artist, so that section
        // is expected to be GONE.
        contextItem(activity, 2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();
        // Makes Robolectric's media player throw this IOException for the stream's data source.
        // Tapping the row then has to show the not-opened message in place of a title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/live"), new IOException("unreachable"));
        row(activity, 2).performClick();
        host.pump();
        assertEquals(host.app.getString(R.string.error_track_not_opened, "Live stream"), text(activity, R.id.track_title));
    }

    /** The seven screens written anew show track info through their helper files: no result, no item, a bad stream. */
    @Test
    public void theHelperFilesShowNoResultNoItemAndABadStream() throws Exception {
        // Columns: screen, the class that shows track info, the class reporting no item, the
        // TrackInfoTask.Callback class, and the field that records the failing address. Class
        // names resolve under the same package prefix.
        String[][] screens = {
                {"Audio154689", "Audio154689$18", "Audio154689$19", "Audio154689$16", "errorFilename"},
                {"Audio154700", "AudioRetryTask", "AudioErrorTask", "AudioTrackListener", "lastHtml"},
                {"Audio154702", "Audio154702$18", "Audio154702$19", "Audio154702$16", "lastBadHtml"},
                {"Audio154712", "Audio154712$18", "Audio154712$19", "Audio154712$16", "lastBadHtml"},
                {"Audio154713", "Audio154713$17", "Audio154713$18", "Audio154713$15", "lastBadHtml"},
                {"Audio154716", "Audio154716$18", "Audio154716$19", "Audio154716$16", "lastBadHtml"},
                {"Audio154719", "Audio154719$18", "Audio154719$19", "Audio154719$16", "lastBadHtml"}};
        AudioItem item = new AudioItem("audio/track_b.wav", "Track B", "Second placeholder track", AudioItem.Type.ASSET);
        for (String[] c : screens) {
            Activity activity = open(c[0]);
            ((Runnable) Class.forName(AudioServiceTest.P + c[1]).getDeclaredConstructor(activity.getClass(), AudioItem.class)
                    .newInstance(activity, item)).run();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(c[0], "Track B", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(c[0], "Second placeholder track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            info.dismiss();
            ((Runnable) Class.forName(AudioServiceTest.P + c[2]).getDeclaredConstructor(activity.getClass()).newInstance(activity)).run();
            assertEquals(c[0], host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            ((TrackInfoTask.Callback) Class.forName(AudioServiceTest.P + c[3]).getDeclaredConstructor(activity.getClass(), AudioItem.class)
                    .newInstance(activity, item)).onError("http://localhost/bad", StreamInfoTask.ERROR_UNEXPECTED);
            // After onError the activity is expected to keep the failing address in the named
            // private field, read here by reflection.
            java.lang.reflect.Field bad = activity.getClass().getDeclaredField(c[4]);
            bad.setAccessible(true);
            assertEquals(c[0], "http://localhost/bad", bad.get(activity));
        }
    }

    @Test
    public void aRefusedPermissionSetsNoSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Activity activity = open(SCREENS[0]);
        // Only WRITE_SETTINGS is granted, so choosing group 2 first asks for storage permission.
        contextItem(activity, 0, 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 with result -1, which is PackageManager.PERMISSION_DENIED, refuses the
        // request. No notification sound may be set afterwards.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Setting the WRITE_SETTINGS app-op to MODE_ERRORED makes the app treat settings writing
        // as not allowed. Group 2 then shows a dialog whose positive button (button1) opens this
        // app's settings page.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String screen : SCREENS) {
            activity = open(screen);
            contextItem(activity, 0, 2);
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            host.pump();
            assertEquals(screen + ": the settings page is this app's", "package:" + host.app.getPackageName(),
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void theOptionsMenuSharesGoesToTheTrackAndUpReturnsToTheStart() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            shadowOf(activity).clickMenuItem(R.id.share);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen, host.app.getString(R.string.listening_to, "Track A"), share.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            // No track has been played on this fresh screen, so going to the current track only
            // shows a toast.
            assertEquals(screen, host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            // Up navigation is sent as a menu item with the home id and must start MainActivity.
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(screen, MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void refreshReloadsAnExpandablePlaylistThroughItsManager() throws Exception {
        Activity activity = open("Audio154686");
        assertEquals(PlaylistStatus.SAVED, Audio154686_PlaylistManager.readStatus(activity));
        // Deleting the saved playlist file forces refresh to rebuild it. The status, the file and
        // the three-item list are then checked again.
        assertTrue(activity.getFileStreamPath("Audio154686_playlist.json").delete());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio154686_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio154686_playlist.json").exists());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    /** Audio158750's info reads a remote file's tags, and a live stream's maximum listeners from its server's page. */
    @Test
    public void audio158750InfoReadsARemoteFilesTagsAndAStreamsMaximumListeners() throws Exception {
        // Port 0 asks the system for a free loopback port, and 302 reads back the port actually
        // bound.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The expected listener count of 100 is the fourth comma-separated field of this page.
            byte[] page = "<html><body>12,1,40,100,33,128,Canto</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registers a title tag for the remote file's data source, keyed with empty headers, so
        // reading its metadata yields that title.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/canto.wav", new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        Activity activity = open("Audio158750");
        // Parallel arrays of paths, titles, descriptions and types, one entry per track: a remote
        // file and a live stream on the local server.
        Playlist.PlaylistBuilder tracks = new Playlist.PlaylistBuilder(activity).addTracks(new String[]{base + "/canto.wav", base + "/live"},
                new String[]{"Remote", "Live"}, new String[]{"", ""}, new String[]{"REMOTE", "LIVE_STREAM"});
        // Swaps in the new playlist by reflection and then runs the private setupAdapter, so the
        // list shows these two tracks in place of the screen's own.
        java.lang.reflect.Field playlist = activity.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, tracks.build());
        java.lang.reflect.Method setupAdapter = activity.getClass().getDeclaredMethod("setupAdapter");
        setupAdapter.setAccessible(true);
        setupAdapter.invoke(activity);
        String[] expected = {"Remote\n\nTagged title", "Maximum listeners: 100"};
        for (int i = 0; i < 2; i++) {
            contextItem(activity, i, 6);
            // The info comes over HTTP, so this polls up to 50 rounds of 20 ms (about one second),
            // pumping each round, until the dialog's title view exists.
            for (int wait = 0; wait < 50 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; wait++) {
                Thread.sleep(20);
                host.pump();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            String shown = ((TextView) info.findViewById(R.id.title_text)).getText() + "\n" + ((TextView) info.findViewById(R.id.shoutcast_text)).getText();
            assertTrue(shown, shown.contains(expected[i]));
            // removeDialog discards managed dialog 2, so the next track's info builds a fresh
            // dialog instead of reusing this one.
            activity.removeDialog(2);
        }
        // Stops the server with no grace delay.
        server.stop(0);
    }
}
