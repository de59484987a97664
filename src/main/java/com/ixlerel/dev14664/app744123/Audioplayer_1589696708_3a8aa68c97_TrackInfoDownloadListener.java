/*
 * Binds an item to one download so the answer can be matched to it. The player and item are fixed
 * at construction, and both callbacks reach the player only through fetchTrackInfo or the
 * lastBadHtml field.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Forwards the finished download for item to fetchTrackInfo and keeps the URL reported
 * with error code -3 or -1.
 */
final class Audioplayer_1589696708_3a8aa68c97_TrackInfoDownloadListener implements AudioCacheCallbacks.DownloadListener {
    Audioplayer_1589696708_3a8aa68c97_TrackInfoDownloadListener(
            Audioplayer_1589697056_82aea3f378 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;


    /**
     * The result is passed on unchanged, null or not.
     */
    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record the URL; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
