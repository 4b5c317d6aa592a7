package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part, which Robolectric does not play by itself: it runs the services that the app
 * starts, answers bindService with the real service's binder, lets the main looper deliver and
 * gives the media player a track length for every data source; its external storage is mounted.
 * Background work (AsyncTask) runs as soon as it is started. An IntentService acts on CANCEL in
 * onStartCommand, as on the phone, so that it reaches the work already running. The app's own classes do the rest.
 */
public class Host {
    /**
     * Every data source reports this length, so tests play TRACK_MS + 50 to get past a track's
     * end.
     */
    public static final int TRACK_MS = 60000;
    public final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    public Host() {
        app = RuntimeEnvironment.getApplication();
        // A new process each time: the support library's broadcast manager starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs inline on the calling thread, so it has finished by the time
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Created up front so AudioService is already registered for bindService before any test
        // binds it.
        service(AudioService.class);
    }

    /** The running instance of a (non-intent) service, created and made bindable on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // One instance per class for each Host, keyed by class name.
        Service s = services.get(type.getName());
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            services.put(type.getName(), s);
            // The binder is taken once, from onBind with a null intent, and every bindService to
            // this component gets it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), s.onBind(null));
        }
        return (T) s;
    }

    /** Delivers every intent the app has started, until none is left, and idles the looper between. */
    @SuppressWarnings("unchecked")
    public void pump() {
        idle();
        Intent i;
        // Services started while an intent is handled are queued here too, so one pump drains the
        // whole chain.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                // A CANCEL goes to onStartCommand, as the class comment says. Other intent-service
                // intents are fully handled on a new instance each time.
                if (IntentService.class.isAssignableFrom(type) && i.getAction() != null && i.getAction().endsWith(".CANCEL")) {
                    // Every start gets a new, increasing start id.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, i).create().get().onStartCommand(i, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, i).create().handleIntent();
                } else {
                    service(type).onStartCommand(i, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Broadcasts from one intent are delivered before the next intent is handled.
            idle();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (the media player's clock), delivering what follows. */
    public void play(long millis) {
        // Moves the looper clock forward and runs what falls due, then delivers any services that
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }
}
