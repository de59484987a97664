/*
 * The owner and item are fixed at construction, so each download answer is handed to
 * fetchTrackInfo with the item it was started for. Errors never reach fetchTrackInfo; they only
 * change lastBadHtml.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Forwards download events for one item to the owner.
 */
final class Audioplayer_1589696897_d65d40a9b5_TrackInfoDownloadListener implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5_TrackInfoDownloadListener(final Audioplayer_1589697056_82aea3f378 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null or empty result is forwarded unchanged.
     */
    @Override
    public void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(owner, item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL. Every other code leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
