package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
    /** The service while it runs, so that the playlist managers can hand it their playlists. */
    private static AudioService running;
    private Playlist playlist;

    /** A manager has loaded a playlist: the running service takes it when it plays that playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
            service.playlist = loaded;
        }
    }

    public static void onPlaylistExpanded(Playlist old) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
