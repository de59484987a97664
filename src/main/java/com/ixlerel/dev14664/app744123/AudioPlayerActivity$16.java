package com.ixlerel.dev14664.app744123;

/**
 * Download listener tied to a single AudioItem.
 */
final class AudioPlayerActivity$16
implements Downloader.DownloadListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(CacheResult lResult) {
        AudioPlayerActivity.access$2900(this.owner, this.item, lResult);
    }

    @Override
    public final void onError(String remoteUrl, int lError) {
        // Only error codes -3 and -1 record the URL in downloadErrorUrl; other codes are ignored
        // here.
        if (lError == -3 || lError == -1) {
            this.owner.downloadErrorUrl = remoteUrl;
        }
    }
}
