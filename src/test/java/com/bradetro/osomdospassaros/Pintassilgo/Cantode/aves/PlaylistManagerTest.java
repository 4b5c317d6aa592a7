/*
 * Drives each of the 28 playlist managers by reflection, building each intent from a screen number
 * as Audio<n>_PlaylistManager. Each intent goes to a fresh IntentService instance through
 * Robolectric's controller, and the main looper is idled so broadcasts land in heard. The first
 * test takes every manager through a missing file, a saved empty shell, an EXPAND from its four
 * resource arrays with saving, a stale file and a reload. The others cover a corrupt file, an
 * empty file name, a cancel before a load, and EXPAND and SAVE with no current playlist. They read
 * the result from broadcast extras or from readStatus.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Drives the playlist managers with the intents the screens send, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    /**
     * Prefix for the extras the managers read and broadcast.
     */
    static final String X = P + "PlaylistManager.extra.";
    /**
     * Twenty-eight screen numbers; the count check at the end of the first test must match this
     * length.
     */
    static final String[] SCREENS = {"154686", "154689", "154690", "154691", "154692", "154697", "154698",
            "154699", "154700", "154701", "154702", "154703", "154704", "154706", "154707", "154709", "154710",
            "154711", "154712", "154713", "154714", "154716", "154717", "154719", "158740", "158744", "158747",
            "158750"};

    private Application app;
    private final List<Intent> heard = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each call adds another receiver, but the actions are per screen, so only this screen's
     * broadcasts are added to heard.
     */
    private void listen(String n) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(P + "Audio" + n + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard.add(i);
            }
        }, filter);
    }

    private Intent intent(String n, String action) throws Exception {
        // Throws ClassNotFoundException if no manager class exists for the number.
        Class<?> manager = Class.forName(P + "Audio" + n + "_PlaylistManager");
        return new Intent(P + "Audio" + n + ".PlaylistManager.action." + action, null, app, manager);
    }

    @SuppressWarnings("unchecked")
    private IntentService run(Intent i) throws Exception {
        Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
        // Each call builds a new instance, so state a manager keeps in its fields does not carry
        // over between runs.
        IntentService service = Robolectric.buildIntentService(c, i).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String last() {
        Intent i = heard.get(heard.size() - 1);
        return i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
    }

    private Intent load(String n, String file, long maxAge) throws Exception {
        Intent i = intent(n, "LOAD").putExtra(X + "FILENAME", file);
        // A negative maxAge leaves out MAX_AGE_MILLISECS, so the manager's own limit applies; that
        // is the case which reports the two-day-old file as STALE.
        return maxAge < 0 ? i : i.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** LOAD, EXPAND with saving, and a later LOAD that reads the same tracks back, for every manager. */
    @Test
    public void everyManagerLoadsExpandsSavesAndLoadsBack() throws Exception {
        int arrays = 0;
        for (String n : SCREENS) {
            heard.clear();
            listen(n);
            String file = "Audio" + n + "_playlist.json";
            // With no file yet, the first broadcast carries the NOT_FOUND status.
            run(load(n, file, 0L));
            assertEquals(n, "PLAYLIST_NOT_LOADED", last());
            assertEquals(n, "NOT_FOUND", heard.get(0).getStringExtra(X + "STATUS"));
            heard.clear();
            // A shell with only an id and a name; the tracks come from EXPAND.
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
            shell.id = P + "Audio" + n;
            shell.name = "Audio" + n + "/playlist";
            new Playlist.PlaylistFile(shell.build()).save(app, file);

            run(load(n, file, 0L));
            assertEquals(n, "PLAYLIST_LOADED", last());
            assertEquals(n, shell.id, heard.get(0).getStringExtra(X + "PLAYLIST_ID"));

            Intent expand = intent(n, "EXPAND").putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // For n 154689 and TITLES this gives Audio154689_track_titles; TRACK_TYPES becomes
                // _track_types.
                String name = "Audio" + n + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
                expand.putExtra(X + kind + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
            }
            run(expand);
            assertEquals(n, "PLAYLIST_SAVED", last());
            // The broadcast before PLAYLIST_SAVED must be PLAYLIST_EXPANDED; the regex drops
            // everything through the last dot.
            assertEquals(n, "PLAYLIST_EXPANDED", heard.get(heard.size() - 2).getAction().replaceAll(".*\\.", ""));

            // Back-dates the file by two days; the assertion fails if the file system refuses.
            assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            run(load(n, file, -1));
            assertEquals(n, "PLAYLIST_NOT_LOADED", last());
            assertEquals(n, "STALE", heard.get(heard.size() - 1).getStringExtra(X + "STATUS"));
            // With maxAge 0 the same old file loads.
            run(load(n, file, 0L));
            assertEquals(n, "PLAYLIST_LOADED", last());
            Playlist.PlaylistFile back = new Playlist.PlaylistFile();
            back.load(app, file);
            Playlist p = back.getPlaylist(app);
            // The saved playlist must hold one track for each entry in the FILES array.
            assertEquals(n, app.getResources().getStringArray(expand.getIntExtra(X + "FILES_RES_ID", 0)).length, p.size());
            assertEquals(n, "Track B", p.getItem(1).title);
            assertEquals(n, shell.id, p.id);
            arrays++;
        }
        assertEquals(28, arrays);
    }

    @Test
    public void loadReportsBadFilesAndNames() throws Exception {
        // Mode 0 opens the file private to the app; the content is not valid JSON.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        for (String n : SCREENS) {
            heard.clear();
            listen(n);
            run(load(n, "bad.json", 0L));
            assertEquals(n, "PLAYLIST_NOT_LOADED", last());
            assertEquals(n, "ERROR_LOADING", heard.get(heard.size() - 1).getStringExtra(X + "STATUS"));
        }

        // An empty file name yields a plain ERROR broadcast, and readStatus then reports
        // ERROR_LOADING.
        run(load("154686", "", 0L));
        assertEquals("ERROR", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio154686_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheNextLoadAndExpandWithoutAPlaylistFails() throws Exception {
        listen("154686");
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("id", "name").build()).save(app, "p.json");
        // CANCEL goes first through handleIntent and then onStartCommand on the same instance, so
        // the LOAD handled next by that instance is cut short.
        Audio154686_PlaylistManager m = (Audio154686_PlaylistManager) run(intent("154686", "CANCEL"));
        m.onStartCommand(intent("154686", "CANCEL"), 0, 1);
        m.onHandleIntent(load("154686", "p.json", 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", last());
        // The first broadcast heard, from the cancelled load, carries CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(X + "STATUS"));

        // With no current playlist, EXPAND and SAVE fail and leave ERROR_EXPANDING and
        // ERROR_SAVING as the status.
        Audio154686_PlaylistManager.setCurrentPlaylist(null);
        run(intent("154686", "EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio154686_PlaylistManager.readStatus(app));
        run(intent("154686", "SAVE").putExtra(X + "FILENAME", "p.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio154686_PlaylistManager.readStatus(app));
    }
}
