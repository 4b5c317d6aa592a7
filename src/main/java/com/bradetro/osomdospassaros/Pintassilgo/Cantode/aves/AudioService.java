/*
 * Plays a playlist through one MediaPlayer at a time, driven by start intents and by methods
 * called through the binder. A PLAY that names a playlist the service does not hold sends the
 * manager's load PendingIntent and waits. The manager later hands the playlist over through
 * onPlaylistLoaded or onPlaylistExpanded, which reach the running service through a static
 * reference and continue on the main looper. Each track goes from play through prepareAsync and
 * onPrepared to playing, and onCompletion asks the playlist which index comes next. Every state
 * change is broadcast locally; it either posts the notification in the foreground or, when
 * stopped, removes it.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with the device's MediaPlayer. The screens bind to it (through a
 * ServiceBinder) and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them
 * what happens through local broadcasts and shows a notification with the same actions while a
 * track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play until onPrepared. Stopped is the initial state, and also the state
     * after stop or a track that could not be opened.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final int NOTIFICATION_ID = 1;

    /** The service while it runs, so that the playlist managers can hand it their playlists. */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;
    /**
     * lastPosition is only read when autoStart is set; after a natural end both positions are zero
     * anyway.
     */
    private boolean autoStart;
    /** Where the last track was when its player was released. */
    private int lastPosition;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The prepared flag is true only between onPrepared and releasePlayer. getDuration,
     * getPosition, seekTo and resume check it before touching the player.
     */
    private boolean prepared;
    /** A PLAY for a playlist that a manager is still loading: its id and track. */
    private volatile String pendingPlaylistId;
    /**
     * pendingIndex is the track to play once the pending playlist arrives. It is used only when
     * pendingPlaylistId still matches the playlist handed over.
     */
    private int pendingIndex = -1;
    /**
     * This receiver listens for the manager's failure broadcasts while a playlist is pending; at
     * most one is registered at a time.
     */
    private BroadcastReceiver managerReceiver;

    /** A manager has loaded a playlist: a service waiting to play that playlist takes it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A manager has expanded a playlist: a service waiting for that playlist takes the expanded one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Runs on the caller's thread. The id check drops playlists that no request waits for, and
     * playback is posted to the main looper, where onStartCommand also runs. A service that is not
     * running, or that waits for another id, ignores the playlist.
     */
    private static void handOver(final Playlist p) {
        final AudioService service = running;
        if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(p);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // running is set here and cleared in onDestroy; handOver reads it to find the service.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Clearing running first means a playlist handed over during teardown is dropped.
        running = null;
        releasePlayer();
        unregisterManagerReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a request with no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current index is kept, or 0 when no playlist is held
            // yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service waits only when both an id and a load intent come with the request and
            // the id differs from the held playlist's. For the held playlist, a paused player on
            // the same index resumes, and anything else prepares that index afresh. Example:
            // paused on track 2, a PLAY with index 2 resumes, while a PLAY with index 3 prepares
            // track 3.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                awaitPlaylist(id, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), load);
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these actions.
        return START_NOT_STICKY;
    }

    /** Asks the manager for the playlist (its LOAD intent) and plays the track once it arrives. */
    private void awaitPlaylist(String id, int index, String managerPrefix, PendingIntent load) {
        // A newer request overwrites an older pending one, so only the last requested playlist
        // will be played.
        pendingPlaylistId = id;
        pendingIndex = index;
        // Any receiver left over from an earlier request is removed before a new one is set up.
        unregisterManagerReceiver();
        // Without a manager prefix no failure broadcast can be heard, so the wait ends only by a
        // hand-over, a failed send or a newer request.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failure that arrives after the playlist was already taken finds
                    // pendingPlaylistId null and is ignored.
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        unregisterManagerReceiver();
                        sendError(getString(R.string.error_playlist_not_loaded));
                    }
                }
            };
            // Both the manager's not-loaded broadcast and its error broadcast end the wait with
            // the same message.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once with the same error that a manager
            // failure gives.
            pendingPlaylistId = null;
            sendError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void playPending(Playlist p) {
        // The id is checked again because a failure broadcast or a newer request may have changed
        // pendingPlaylistId after handOver posted this.
        if (p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(p);
            play(pendingIndex);
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults OFF here and SEQUENTIAL for shuffle are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether the next track starts where the last one was left rather than at startPosition. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track: its duration and position can be read. */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * True only while a LIVE_STREAM item is actually playing, not while it is preparing or paused.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Empty when stopped or when no item is current; an untitled item shows its uri instead.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == PlaybackState.Stopped) {
            return "";
        }
        return item.title != null ? item.title : item.uri;
    }

    /**
     * -1 means there is no prepared track, as during Preparing or after stop.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks are ignored until the track is prepared. The POSITION_CHANGED broadcast carries the
     * requested position, not one read back from the player.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** Plays the playlist's track at index from startPosition. */
    private void play(int index) {
        // An invalid index leaves any current player running and only broadcasts an error.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_track_not_found));
            return;
        }
        // The old player is released first; releasePlayer saves its position in lastPosition,
        // which onPrepared uses when autoStart is set.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one. Example:
                // folder "birds" and uri "a.mp3" open "birds/a.mp3"; a null or empty folder opens
                // "a.mp3".
                String path = playlist.folder == null || playlist.folder.length() == 0 ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // REMOTE and LIVE_STREAM items are handed to MediaPlayer by their uri string.
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_track_not_opened, item.title));
            return;
        }
        // Preparing is set and the track change broadcast before prepareAsync, so the screens and
        // notification show the new track while it loads; onPrepared then starts it.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Example: startPosition 30000 without autoStart seeks to 30 s. With autoStart, the
        // position at which the previous player was released is used instead. A value of 0 starts
        // at the beginning without seeking.
        int start = autoStart ? lastPosition : startPosition;
        if (start > 0) {
            player.seekTo(start);
        }
        resume();
    }

    private void resume() {
        // Called from onPrepared and for a PLAY while paused. Before preparation it does nothing,
        // since the prepared track then starts on its own.
        if (prepared && state != PlaybackState.Playing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // A pause only applies while playing; a pause during Preparing is ignored, so the track
        // still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The now-playing text is cleared here because stop sends no TRACK_CHANGED broadcast.
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    private void previous() {
        if (playlist != null) {
            // The playlist moves its own index, and play then restarts at whatever index it
            // reports.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
    }

    private void next() {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    /** The end of a track: the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Both positions are zeroed, lastPosition after releasePlayer (which would otherwise store
        // the end position). The next track therefore starts at its beginning whether or not
        // autoStart is set.
        startPosition = 0;
        releasePlayer();
        lastPosition = 0;
        playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
        // When the playlist reports -1 after choosing, nothing is played and playback stops.
        if (playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before stop. Returning true tells MediaPlayer the error was handled, so
        // onCompletion is not also called for it.
        AudioItem item = getCurrentItem();
        stop();
        sendError(getString(R.string.error_track_not_opened, item != null ? item.title : ""));
        return true;
    }

    private void releasePlayer() {
        // The position is read only from a prepared player; otherwise lastPosition keeps its
        // earlier value.
        if (prepared) {
            lastPosition = player.getCurrentPosition();
        }
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state is mirrored into the playlist first, and EXTRA_PLAYER_TYPE is always 0.
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        // Stopped drops the foreground notification. Any other state posts it again, so its title
        // and its play or pause button follow the state.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void sendError(String message) {
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private PendingIntent actionIntent(String action) {
        Intent i = new Intent(action, null, this, AudioService.class);
        // The action's hash code is used as the request code, so each button gets its own
        // PendingIntent. FLAG_IMMUTABLE stops senders from filling in the intent.
        return PendingIntent.getService(this, action.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    android.app.Notification buildNotification() {
        // On API 26 and later the channel is created on every build, and creating an existing
        // channel again is allowed.
        String channel = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state == PlaybackState.Playing);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as an activity class name: tapping the notification opens
            // that activity with fromNotification set.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        b.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(ACTION_PREVIOUS));
        // The middle button is Pause while playing and Play otherwise. Its PLAY carries no extras,
        // so the current track resumes if paused or is prepared again from its index.
        if (state == PlaybackState.Playing) {
            b.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        } else {
            b.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        }
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP));
        b.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(ACTION_NEXT));
        return b.build();
    }
}
