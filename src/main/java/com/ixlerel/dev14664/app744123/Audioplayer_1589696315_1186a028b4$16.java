package com.ixlerel.dev14664.app744123;

import com.ixlerel.dev14664.app744123.AudioCacheCallbacks.DownloadListener;

/**
 * Download listener bound to one item. Results go to the player together with that item.
 */
final class Audioplayer_1589696315_1186a028b4$16 implements DownloadListener {

    final /* synthetic */ Audioplayer_1589697056_82aea3f378 audioplayer;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1589696315_1186a028b4$16(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(this.audioplayer, this.val$item, result);
    }

    @Override
    public final void onError(String filePath, int errorCode) {
        // Only codes -3 and -1 record the failed path; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.lastBadHtml = filePath;
        }
    }
}
