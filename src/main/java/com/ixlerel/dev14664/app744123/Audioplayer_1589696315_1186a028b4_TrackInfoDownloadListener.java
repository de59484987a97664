/*
 * Ties one item to a download started through the cache callbacks, so the player can tell which
 * item a result belongs to. A result goes to the player's static fetchTrackInfo; an error only
 * updates lastBadHtml and nothing else on the player.
 */
package com.ixlerel.dev14664.app744123;

import com.ixlerel.dev14664.app744123.AudioCacheCallbacks.DownloadListener;

/**
 * Download listener bound to one item. Results go to the player together with that item.
 */
final class Audioplayer_1589696315_1186a028b4_TrackInfoDownloadListener implements DownloadListener {

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589696315_1186a028b4_TrackInfoDownloadListener(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    /**
     * Even a null or empty result is forwarded as is.
     */
    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(this.audioplayer, this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.lastBadHtml = url;
        }
    }
}
