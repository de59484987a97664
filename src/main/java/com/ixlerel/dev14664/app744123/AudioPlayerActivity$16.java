package com.ixlerel.dev14664.app744123;

/**
 * Download listener tied to a single AudioItem.
 */
final class AudioPlayerActivity$16
implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    AudioPlayerActivity$16(Audioplayer_1589697056_82aea3f378 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(CacheResult lResult) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(this.owner, this.item, lResult);
    }

    @Override
    public final void onError(String remoteUrl, int lError) {
        // Only error codes -3 and -1 record the URL in lastBadHtml; other codes are ignored
        // here.
        if (lError == -3 || lError == -1) {
            this.owner.lastBadHtml = remoteUrl;
        }
    }
}
