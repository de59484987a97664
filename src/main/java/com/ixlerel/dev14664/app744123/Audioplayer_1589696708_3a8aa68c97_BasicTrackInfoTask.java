/*
 * Shows dialog 2 for an item when there is no lookup result. It removes dialog 3 and clears and
 * refreshes the player's track info. It then sets title and url from the item, with the other four
 * fields empty. Finally it updates the views and sets showingTrackInfo before showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Fallback that shows the info dialog with only the title and location from item. All other
 * info fields are cleared, so nothing from an earlier track remains.
 */
final class Audioplayer_1589696708_3a8aa68c97_BasicTrackInfoTask implements Runnable {
    Audioplayer_1589696708_3a8aa68c97_BasicTrackInfoTask(Audioplayer_1589697056_82aea3f378 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;


    @Override
    public final void run() {
        // Removed first, so dialog 3 is gone before dialog 2 opens.
        owner.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(owner);
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(owner);

        // fill the track info dialog without track info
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
