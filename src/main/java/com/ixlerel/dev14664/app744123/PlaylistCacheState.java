package com.ixlerel.dev14664.app744123;

/**
 * How much of a playlist the audio cache holds. The player drops its state when the cache
 * service disconnects.
 */
public enum PlaylistCacheState {
}
