package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * What a track-info lookup found: for a live stream its server's status (online, listeners,
 * bitrate) and the song it plays; for a file the title in its tags.
 */
public class DownloadResult {
    /**
     * Matched by reference, so a new result built with an empty title still counts as a found
     * result.
     */
    private static final DownloadResult EMPTY = new DownloadResult("");

    private final String songTitle;
    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public DownloadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one result that means "nothing found"; compare by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
