/*
 * Runs instead of the lookup callback when only the item is known. Dialog 3 is removed, and the
 * player's track info is cleared and refreshed first. The six fields are then set,
 * updateTrackInfoViews runs, and showingTrackInfo turns true just before showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Fallback that shows dialog 2 with the item's title and url and every other field blank.
 */
final class Audioplayer_1589696897_d65d40a9b5_BasicTrackInfoTask implements Runnable {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5_BasicTrackInfoTask(final Audioplayer_1589697056_82aea3f378 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Removing dialog 3 first means it is gone before dialog 2 opens.
        owner.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(owner);
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
