/*
 * Holds per-track cache state as plain public fields. The copy constructor makes a separate entry,
 * and empty() returns a new default entry on each call, so two callers of empty() never share one
 * object.
 */
package com.ixlerel.dev14664.app744123;

/**
 * One entry of an audio cache map: what the cache knows about one track, keyed by its URL.
 * pinned is the "in the cache" flag: set when the track's file has been downloaded to localPath,
 * cleared when that file is deleted or found missing.
 */
public class CacheItem {

    /**
     * Where a track stands in the cache and in the player. The download states are set by the
     * cache service, the playing states by the player's list.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED;

        /**
         * The name stored in a cache file back to a status; an unknown or missing name is NONE.
         */
        static CacheStatus fromName(String name) {
            // A null name skips the loop. Matching is exact and case-sensitive, so "READY" maps to
            // READY but "ready" gives NONE.
            if (name != null) {
                for (CacheStatus status : values()) {
                    if (status.name().equals(name)) {
                        return status;
                    }
                }
            }
            return NONE;
        }
    }

    public boolean pinned;
    /** Absolute path of the track's file in the cache directory, or null before one is chosen. */
    public String localPath;
    /**
     * New entries start as NONE, the same value fromName gives for an unknown name.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** Bytes of the cached file, recorded when the file lands in the cache. */
    public int size;

    public CacheItem() {
    }

    /**
     * Copies all four fields. Since they are primitives, a String and an enum constant, later
     * changes to one entry never show in the other.
     */
    CacheItem(CacheItem other) {
        pinned = other.pinned;
        localPath = other.localPath;
        status = other.status;
        size = other.size;
    }

    /**
     * A fresh entry that knows nothing; handed out where there is no map to ask.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
