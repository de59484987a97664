/*
 * Handles the cache download outcome for one item. A result goes, together with the owner and the
 * item, to fetchTrackInfo. Some error codes record the failing URL on the owner.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Download listener tied to a single AudioItem.
 */
final class AudioPlayerActivity_TrackInfoDownloadListener
implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    AudioPlayerActivity_TrackInfoDownloadListener(Audioplayer_1589697056_82aea3f378 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(CacheResult lResult) {
        // The result is passed on as it came, with no check here.
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(this.owner, this.item, lResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadHtml; other codes are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
