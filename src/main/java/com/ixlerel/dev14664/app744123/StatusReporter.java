package com.ixlerel.dev14664.app744123;

/**
 * Answers what the audio cache knows about a track, by its URL.
 */
public interface StatusReporter {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);
}
