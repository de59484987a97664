/*
 * Turns a track info lookup for one item into the info dialog. clearTrackInfo wipes the previous
 * values. Title and url then come from the item, and the three metadata fields come from the
 * TrackInfo when one is given or become empty strings. Only after all six fields are set do
 * updateTrackInfoViews, refreshTrackInfoDisplay and showDialog(2) run.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Fills the player's track info fields for one item. It removes dialog 3 first and shows dialog 2
 * last, once every field is set.
 */
final class Audioplayer_1589696315_1186a028b4_TrackInfoDialogCallback implements TrackInfoCallback {

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    /**
     * The item is kept so its title and url are shown even when the lookup returns null.
     */
    Audioplayer_1589696315_1186a028b4_TrackInfoDialogCallback(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any field changes.
        this.audioplayer.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this.audioplayer);
        this.audioplayer.trackInfoTitle = this.item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoYear = trackInfo.genre;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }
        // The comment is always blank, whatever the track info holds.
        this.audioplayer.trackInfoShoutcast = "";
        // Title and location always come from the item, never from the track info.
        this.audioplayer.trackInfoDescription = this.item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this.audioplayer);
        // The flag is set before the dialog is shown.
        this.audioplayer.showingTrackInfo = true;
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
