/*
 * Fills the owner's track info fields from the item alone: the title from the item, the URL as the
 * description, and every other field blank. It then marks the info as showing and replaces dialog
 * 3 with dialog 2.
 */
package com.ixlerel.dev14664.app744123;

final class AudioPlayerActivity_BasicTrackInfoTask
implements Runnable {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    AudioPlayerActivity_BasicTrackInfoTask(Audioplayer_1589697056_82aea3f378 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing first means nothing from an earlier track survives into this one.
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this.owner);
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // The item's URL takes the description slot, since there is no fetched info to show.
        this.owner.trackInfoDescription = this.item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
