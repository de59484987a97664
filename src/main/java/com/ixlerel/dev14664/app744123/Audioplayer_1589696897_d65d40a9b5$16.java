package com.ixlerel.dev14664.app744123;

/**
 * Forwards download events for one item to the owner.
 */
final class Audioplayer_1589696897_d65d40a9b5$16 implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5$16(final Audioplayer_1589697056_82aea3f378 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(owner, item, result);
    }

    @Override
    public void onError(String filePath, int tempStatus) {
        // Only statuses -3 and -1 record the path. Every other status leaves lastBadHtml
        // unchanged.
        if (tempStatus == -3 || tempStatus == -1) {
            owner.lastBadHtml = filePath;
        }
    }
}
