package com.ixlerel.dev14664.app744123;

/**
 * Download listener bound to one AudioItem. Results are handed to access$2900 together with that
 * item.
 */
final class Audioplayer_1589695669_3c04bd2331$16 implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589695669_3c04bd2331 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331$16(Audioplayer_1589695669_3c04bd2331 audioplayer_1589695669_3c04bd, AudioItem i) {
        audioplayer = audioplayer_1589695669_3c04bd;
        item = i;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audioplayer_1589695669_3c04bd2331.access$2900(audioplayer, item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int progress) {
        // Only the -3 and -1 states carry a message to keep.
        if (progress == -3 || progress == -1) {
            // Other progress values leave the previous statusMessage in place.
            audioplayer.statusMessage = message;
        }
    }
}
