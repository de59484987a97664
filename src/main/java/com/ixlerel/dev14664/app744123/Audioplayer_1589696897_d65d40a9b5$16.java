package com.ixlerel.dev14664.app744123;

/**
 * Forwards download events for one item to the owner.
 */
final class Audioplayer_1589696897_d65d40a9b5$16 implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589696897_d65d40a9b5 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5$16(final Audioplayer_1589696897_d65d40a9b5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDownloadComplete(DownloadResult result) {
        owner.handleDownload(item, result);
    }

    @Override
    public void onStatusChanged(String filePath, int tempStatus) {
        // Only statuses -3 and -1 record the path. Every other status leaves lastFilePath
        // unchanged.
        if (tempStatus == -3 || tempStatus == -1) {
            owner.lastFilePath = filePath;
        }
    }
}
