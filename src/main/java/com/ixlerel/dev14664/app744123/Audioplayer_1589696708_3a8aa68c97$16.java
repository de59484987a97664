package com.ixlerel.dev14664.app744123;

/**
 * Forwards the finished download for val$item to access$2900 and keeps the status message reported
 * with progress -3 or -1.
 */
final class Audioplayer_1589696708_3a8aa68c97$16 implements Downloader.DownloadListener {
    Audioplayer_1589696708_3a8aa68c97$16(
            Audioplayer_1589696708_3a8aa68c97 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589696708_3a8aa68c97 this$0;
    final AudioItem val$item;


    @Override
    public final void onDownloadFinished(CacheResult result) {
        Audioplayer_1589696708_3a8aa68c97.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String result, int progress) {
        // Only these two progress values record the message; all other updates are ignored.
        if (progress == -3 || progress == -1) {
            this$0.downloadErrorMessage = result;
        }
    }
}
