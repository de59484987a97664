/*
 * Shows the info dialog from the item alone, without a lookup result. After dialog 3 is removed
 * and clearTrackInfo runs, the title and url come from the item, and artist, album, year and
 * shoutcast are set to empty strings. updateTrackInfoViews runs once every field is assigned, and
 * showingTrackInfo is set true just before showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Fills the track info fields for an item with no metadata: title and location from the item,
 * everything else blank.
 */
final class Audioplayer_1589696315_1186a028b4_BasicTrackInfoTask implements Runnable {

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589696315_1186a028b4_BasicTrackInfoTask(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before anything else, so it is already gone when dialog 2 opens.
        this.audioplayer.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this.audioplayer);
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this.audioplayer);
        // Unlike the callback path, refreshTrackInfoDisplay runs here before the fields are set.
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this.audioplayer);
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
