/*
 * Runnable that shows dialog 2 for one item. It removes dialog 3, clears and refreshes the owner's
 * track info, copies in the title and the URL with the other fields blank, updates the views and
 * sets showingTrackInfo. Its steps match the activity's basic track info task.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Shows dialog 2 for the item with only title and source filled. Artist, album, genre and comment
 * are left blank.
 */
final class Audioplayer_1589695669_3c04bd2331_BasicTrackInfoTask implements Runnable {
    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331_BasicTrackInfoTask(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(audioplayer);
        // refreshTrackInfoDisplay runs before the new values are set here, and
        // updateTrackInfoViews runs after them.
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        // The item's URL takes the description slot.
        audioplayer.trackInfoDescription = item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
