package com.ixlerel.dev14664.app744123;

/**
 * Download listener bound to one AudioItem. Results are handed to fetchTrackInfo together with that
 * item.
 */
final class Audioplayer_1589695669_3c04bd2331$16 implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331$16(Audioplayer_1589697056_82aea3f378 audioplayer_1589695669_3c04bd, AudioItem i) {
        audioplayer = audioplayer_1589695669_3c04bd;
        item = i;
    }

    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(audioplayer, item, result);
    }

    @Override
    public final void onError(String message, int progress) {
        // Only the -3 and -1 states carry a message to keep.
        if (progress == -3 || progress == -1) {
            // Other progress values leave the previous lastBadHtml in place.
            audioplayer.lastBadHtml = message;
        }
    }
}
