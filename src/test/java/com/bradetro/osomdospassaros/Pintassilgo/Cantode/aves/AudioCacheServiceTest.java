/*
 * Exercises the cache service through the entry points Android uses: start intents delivered by
 * Host.pump, local broadcasts collected into heard, and direct calls on the service instance. A
 * local HTTP server on a free port answers every path with 20000 bytes written in two halves. It
 * answers 404 for paths ending missing.wav, labels .html paths as text/html, and for slow.wav
 * waits between the halves until the test releases it. Tests read outcomes from the last
 * broadcast's action suffix, the service's item state and the files on disk. The final test drives
 * SetRingtoneService against the same server.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as Android starts it: intents, the binder and broadcasts; files come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    /**
     * An all-zero body whose length is sent as Content-Length, so a finished download must produce
     * a file of exactly 20000 bytes.
     */
    static final byte[] AUDIO = new byte[20000];
    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private final List<Intent> heard = new ArrayList<Intent>();
    /**
     * The handler counts this down once the first half of slow.wav is out, which tells the test
     * that a download is in progress.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets the slow.wav handler send its second half. The handler's await has a 5 second limit, so
     * the server thread cannot stay blocked if the test never counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 makes the system pick a free port; url() reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.wav")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Only page.html gets text/html, and aFailedOrRefusedDownloadIsAnError expects
                // that response to end in ERROR even though its status is 200.
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
                // The declared length is the full 20000 bytes, although the body goes out in two
                // writes of 10000.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 10000);
                out.flush();
                // Only slow.wav pauses, after the first 10000 bytes have been flushed, so a cancel
                // can arrive mid-transfer.
                if (path.endsWith("slow.wav")) {
                    requested.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(AUDIO, 10000, 10000);
            }
            exchange.close();
        });
        server.start();
        // Registers a null map for the three cache file names this class uses, before the service
        // is created.
        for (String name : new String[]{"audio_cache.dat", "Audio154686_cache.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // Host is built first; its constructor resets the support library's broadcast manager, so
        // the receiver below attaches to the fresh instance.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these seven broadcast suffixes are recorded in heard; any other action is ignored.
        for (String b : new String[]{"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // The filter lists the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard.add(i);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Keeps the text after the last dot of the newest broadcast, e.g.
     * ...AudioCache.broadcast.DOWNLOADED gives DOWNLOADED. It throws if nothing was heard.
     */
    private String last() {
        Intent i = heard.get(heard.size() - 1);
        return i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
    }

    /**
     * AUTOPLAY is true exactly when a PendingIntent is passed, and the same PendingIntent, or
     * null, goes in AUTOPLAY_INTENT.
     */
    private Intent download(String uri, PendingIntent autoplay) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
    }

    @Test
    public void downloadsIntoTheCacheInTheForegroundAndAutoplays() throws Exception {
        // A one-element array, so the anonymous receiver can change the count.
        final int[] autoplayed = new int[1];
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                autoplayed[0]++;
            }
        }, new IntentFilter("AUTOPLAY_TEST"));
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("AUTOPLAY_TEST"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("a.wav");
        host.app.startService(download(uri, autoplay));
        // pump delivers the start intent and then each intent the service starts in turn, until
        // none remain.
        host.pump();
        assertEquals("DOWNLOADED", last());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // heard.toString() is the failure message, so a failing run shows every broadcast it
        // received.
        assertEquals(heard.toString(), 1, autoplayed[0]);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(AUDIO.length, new File(cache.getFilePath(uri)).length());

        // Asked again, the cached file answers at once and no download notification is left up.
        host.app.startService(download(uri, null));
        host.pump();
        assertEquals("ALREADY_IN_CACHE", last());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedOrRefusedDownloadIsAnError() {
        host.app.startService(download(url("missing.wav"), null));
        host.pump();
        assertEquals("ERROR", last());
        // The ERROR broadcast's FILE extra holds the download-failed text formatted with the 404
        // status.
        assertEquals(host.app.getString(R.string.error_download_failed, 404), heard.get(heard.size() - 1).getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("missing.wav")).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.app.startService(download(url("page.html"), null));
        host.pump();
        assertEquals("ERROR", last());
        assertFalse(cache.isCached(url("page.html")));
    }

    @Test
    public void aDownloadCancelledWhileItRunsStops() throws Exception {
        String uri = url("slow.wav");
        host.app.startService(download(uri, null));
        // Only idles the looper, so the start intent stays queued for the test to deliver by hand.
        host.idle();
        Intent request = shadowOf(host.app).getNextStartedService();
        // Delivers the start directly, so the intent the service starts for FileDownloader can be
        // taken next instead of being run by pump.
        cache.onStartCommand(request, 0, 1);
        final Intent toDownloader = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, toDownloader).create().get();
        // The download runs on its own thread, so this thread can cancel while the server holds
        // back the second half.
        Thread worker = new Thread(() -> downloader.onHandleIntent(toDownloader));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Host.pump hands an IntentService intent whose action ends in .CANCEL to onStartCommand,
        // so it reaches the running download instead of waiting in the queue.
        cache.cancelDownload(uri);
        host.pump();
        // Only now may the server finish; join waits at most 5 seconds for the worker.
        release.countDown();
        worker.join(5000);
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savesLoadsSwitchesAndMerges() throws Exception {
        // Selecting audio_cache.dat first means the download below is saved into that file.
        cache.switchFile("audio_cache.dat");
        host.pump();
        String uri = url("a.wav");
        host.app.startService(download(uri, null));
        host.pump();
        assertTrue(heard.toString(), host.app.getFileStreamPath("audio_cache.dat").exists());

        // A screen's own cache file holds another track; merging takes it in and deletes the file.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setFileName(url("b.wav"), "b.wav");
        screenMap.setDownloaded(url("b.wav"), true);
        AudioCacheSaver.save(host.app, "Audio154686_cache.dat", screenMap);
        // Merging reads the screen's own file saved above, and the test expects that file to be
        // gone afterwards.
        cache.mergeCache("Audio154686_cache.dat");
        host.pump();
        assertEquals("LOADED", last());
        assertTrue(cache.isCached(url("b.wav")));
        assertFalse(host.app.getFileStreamPath("Audio154686_cache.dat").exists());

        // Switching away saves the current map; switching back after it is forgotten loads it again.
        cache.switchFile("other.dat");
        host.pump();
        assertFalse(cache.hasItem(uri));
        // Registering null again here means switching back must read the map from disk, not from
        // memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache.switchFile("audio_cache.dat");
        host.pump();
        assertEquals("LOADED", last());
        assertTrue(cache.isCached(uri));
        assertTrue(cache.isCached(url("b.wav")));
    }

    @Test
    public void deletesACachedFileOrSaysItCannot() {
        String uri = url("a.wav");
        host.app.startService(download(uri, null));
        host.pump();
        String path = cache.getFilePath(uri);
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        host.pump();
        assertEquals("DELETED", last());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));

        // A path that cannot be deleted (a folder with a file in it) is reported.
        cache.setDownloaded(uri, true);
        // A folder with a child in it at the cached path makes the delete fail.
        assertTrue(new File(path, "inside").mkdirs());
        // deleteCachedFile returns true here even though the delete fails; the failure arrives as
        // an ERROR broadcast with the path in its message.
        assertTrue(cache.deleteCachedFile(uri));
        host.pump();
        assertEquals("ERROR", last());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path), heard.get(heard.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** SetRingtoneService, started as a screen starts it, reads a remote track from its address and sets it as the alarm sound. */
    @Test
    public void setsARemoteTrackAsTheAlarmSound() throws Exception {
        AudioItem item = new AudioItem(url("canto.wav"), "Canto", null, AudioItem.Type.REMOTE);
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "").putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.pump();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertNotNull(set);
        // available() must equal the full 20000 bytes the server sent for canto.wav.
        assertEquals(AUDIO.length, host.app.getContentResolver().openInputStream(set).available());
    }
}
