package com.ixlerel.dev14664.app744123;

/**
 * Forwards the finished download for val$item to fetchTrackInfo and keeps the status message reported
 * with progress -3 or -1.
 */
final class Audioplayer_1589696708_3a8aa68c97$16 implements AudioCacheCallbacks.DownloadListener {
    Audioplayer_1589696708_3a8aa68c97$16(
            Audioplayer_1589697056_82aea3f378 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589697056_82aea3f378 this$0;
    final AudioItem val$item;


    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(this$0, val$item, result);
    }

    @Override
    public final void onError(String result, int progress) {
        // Only these two progress values record the message; all other updates are ignored.
        if (progress == -3 || progress == -1) {
            this$0.lastBadHtml = result;
        }
    }
}
