package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its play order (sequential or shuffled), its current track and
 * its shuffle and repeat modes. A PlaylistBuilder makes one from the screen's resource arrays; a
 * PlaylistFile reads and writes one as JSON in the app's private storage.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: the end of a track follows the repeat mode, a user's tap does not. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * One shared generator for every playlist's shuffles.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** The asset sub-folder of the tracks; null or "" when a track's uri is the asset path itself. */
    public String folder;
    public String description, category, artwork, language, author, created, modified, album, artist,
            creator, options, imageUrl, link, target, group, path, title, subtitle, info,
            annotation, image, coverImage, version, baseUrl, fileName, basePath, tag, type, flags,
            settings, properties, extras, copyright, website, homepage, artworkUrl, imageName,
            location, artworkName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; setCurrentIndex keeps it in range or at -1.
     */
    public int currentIndex = -1;
    public int position;
    /** What the player does with this playlist, as the screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order: order.get(k) is the index in items of the k-th track played. */
    private final List<Integer> order = new ArrayList<Integer>();

    /**
     * Keeps the given list itself; build passes a fresh copy, so later builder additions do not
     * show up here.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** A playlist is expandable (built by its manager and saved) when it holds a remote track. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        // Stops at the shorter array; extra entries in either are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.Type parseType(String type) {
        // Locale.US keeps "i" from turning into a dotted capital in some locales; a name outside
        // AudioItem.Type throws IllegalArgumentException.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, including every index of an empty list, becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins; a track with a null uri never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the current track comes first so that it plays on. */
    public void shuffle() {
        // Example: order [2,0,3,1] with current track 3 becomes [3,2,0,1].
        Collections.shuffle(order, RANDOM);
        if (currentIndex != -1) {
            // Boxed so that this removes the value, not the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE mode); the end of a
     * track follows the repeat mode, a manual move wraps around.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Repeat-one replays the same track only at the end of a track; a manual next still moves
        // on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // With no current track k is -1, so k + 1 picks the first track in play order.
        int k = currentIndex == -1 ? -1 : playOrderOf(currentIndex);
        if (k + 1 < items.size()) {
            currentIndex = trackAt(k + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // At the end of the last track in SHUFFLE, a new order is drawn; a manual wrap keeps
            // the old one.
            if (shuffleMode == ShuffleMode.SHUFFLE && reason == AdvanceReason.END_OF_TRACK) {
                Collections.shuffle(order, RANDOM);
            }
            currentIndex = trackAt(0);
        } else {
            // Last track finished with repeat OFF: no current track, so playback stops.
            currentIndex = -1;
        }
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // With no current track k is 0, so previous goes to the last track.
        int k = currentIndex == -1 ? 0 : playOrderOf(currentIndex);
        currentIndex = trackAt(k > 0 ? k - 1 : items.size() - 1);
    }

    private int playOrderOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int trackAt(int k) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(k) : k;
    }

    /**
     * Says that nothing is amiss before two playlists are compared: a playlist keeps its play
     * order and current track in itself, with no shared state to bring in line.
     */
    public static void checkState() {
    }

    /** Another copy of the same screen's playlist (the id names the screen). */
    public boolean matches(Playlist other) {
        // Playlists with null ids never match, even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist instance, as the service holds it. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the play orders alone, by value; tracks and modes are not compared.
        return other != null && order.equals(other.order);
    }

    /** Reads one of the META text fields of a Playlist or a PlaylistBuilder. */
    static String getMeta(Object owner, String field) {
        try {
            // Every name in META must be a public String field of both Playlist and
            // PlaylistBuilder, or this throws.
            return (String) owner.getClass().getField(field).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setMeta(Object owner, String field, String value) {
        try {
            owner.getClass().getField(field).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a playlist from tracks; the manager's EXPAND runs it on its worker thread. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public String description, category, artwork, language, author, created, modified, album,
                artist, creator, options, imageUrl, link, target, group, path, title,
                subtitle, info, annotation, image, coverImage, version, baseUrl, fileName, basePath,
                tag, type, flags, settings, properties, extras, copyright, website, homepage,
                artworkUrl, imageName, location, artworkName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int position;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the addTracks loop.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Leaves id and name null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // A cancel stops further additions; tracks already added stay, and build still works.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A missing title or description gives null, and a missing type gives ASSET.
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        i < types.length ? parseType(types[i]) : AudioItem.Type.ASSET));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.name = name;
            p.folder = folder;
            // id, name and folder are not in META and are copied above.
            for (String field : PlaylistFile.META) {
                setMeta(p, field, getMeta(this, field));
            }
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Set before shuffling, so an out-of-range index is already -1 and a valid current
            // track goes to the front of the order.
            p.setCurrentIndex(currentIndex);
            p.position = position;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            running = false;
            built = true;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before the first addTracks, build or cancel.
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist file (JSON) in the app's private storage. */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a read while it runs. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file that does not parse fails without throwing. */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            // Opened before begin, so a missing file throws with the state left PENDING.
            InputStream in = new FileInputStream(file);
            if (!begin()) {
                in.close();
                return;
            }
            String text;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded only once all bytes are in, so a character split across two buffers
                // stays whole.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A cancelled read leaves the playlist, the timestamp and the CANCELLED state as they
            // are.
            if (isCancelled()) {
                return;
            }
            try {
                Playlist p = fromJson(new JSONObject(text));
                // The playlist and timestamp change only when the whole file has parsed.
                timestamp = file.lastModified();
                playlist = p;
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Taken from the file itself, so it matches what load later reads from the same file.
            timestamp = context.getFileStreamPath(filename).lastModified();
            finish(LoaderState.FINISHED);
        }

        private synchronized boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Never overwrites CANCELLED, so a cancel set while the work runs stays the final state.
         */
        private synchronized void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /** The text fields that describe a playlist, copied by the builder and kept in the file. */
        static final String[] META = {"description", "category", "artwork", "language", "author",
                "created", "modified", "album", "artist", "creator", "options", "imageUrl", "link",
                "target", "group", "path", "title", "subtitle", "info", "annotation", "image", "coverImage",
                "version", "baseUrl", "fileName", "basePath", "tag", "type", "flags", "settings", "properties",
                "extras", "copyright", "website", "homepage", "artworkUrl", "imageName", "location", "artworkName"};

        static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json drops a key whose value is null, and fromJson reads an absent key back as
            // null.
            o.put("id", p.id).put("name", p.name).put("folder", p.folder);
            for (String field : META) {
                o.put(field, getMeta(p, field));
            }
            o.put("source", p.source.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("position", p.position);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
            }
            o.put("tracks", tracks);
            o.put("order", new JSONArray(p.order));
            return o;
        }

        static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            PlaylistBuilder b = new PlaylistBuilder(o.optString("id", null), o.optString("name", null));
            b.items.addAll(items);
            b.folder = o.optString("folder", null);
            // Built with the builder's defaults, so no shuffle happens here; the stored modes and
            // order replace them below.
            Playlist p = b.build();
            for (String field : META) {
                setMeta(p, field, o.optString(field, null));
            }
            p.source = PlaylistSource.valueOf(o.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // A stored index beyond the tracks becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            p.position = o.optInt("position");
            JSONArray order = o.optJSONArray("order");
            // A stored order of another length is ignored, and the identity order built above
            // stays.
            if (order != null && order.length() == items.size()) {
                p.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
