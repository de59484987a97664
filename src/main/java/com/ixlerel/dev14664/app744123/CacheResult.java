/*
 * Plain holder of a stream's status values in public fields. All counts start at 0 and songTitle
 * at the empty string, and getDescription is the null-proof way to read the title.
 */
package com.ixlerel.dev14664.app744123;

/**
 * What a live stream's status page tells: whether the stream is on the air, its listeners, its
 * bitrate and the song playing now. A failed or skipped fetch is told by the one shared
 * {@link #empty()} instance (the player compares it by reference) or by null.
 */
public class CacheResult {

    /**
     * Built once when the class loads. Since its fields are public and shared, writing to them
     * would change what every empty() caller sees.
     */
    private static final CacheResult EMPTY = new CacheResult();

    /** non-zero while the stream has a source */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;
    /** the song playing now, as the stream host names it; may be empty */
    public String songTitle = "";

    /**
     * The result that holds nothing; always the same object.
     */
    public static CacheResult empty() {
        return EMPTY;
    }

    /**
     * The text the player shows under the track's title: the song playing now, never null.
     */
    public String getDescription() {
        // A null songTitle gives "" instead of throwing; otherwise outer spaces are trimmed, e.g.
        // "  Song " becomes "Song".
        return songTitle != null ? songTitle.trim() : "";
    }
}
