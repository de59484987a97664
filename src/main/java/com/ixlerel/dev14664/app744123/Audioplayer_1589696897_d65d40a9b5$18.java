package com.ixlerel.dev14664.app744123;

/**
 * Fallback that shows dialog 2 with the item's title and url and every other field blank.
 */
final class Audioplayer_1589696897_d65d40a9b5$18 implements Runnable {
    final Audioplayer_1589696897_d65d40a9b5 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5$18(final Audioplayer_1589696897_d65d40a9b5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearSelection();
        owner.prepareDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.updateTrackView();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
