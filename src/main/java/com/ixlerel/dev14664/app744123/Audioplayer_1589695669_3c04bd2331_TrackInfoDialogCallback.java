/*
 * Handles the answer of a track info lookup for one AudioItem by writing every trackInfo field on
 * the player and then switching its dialogs. The item captured at construction supplies the title
 * and the description (its url) whatever the lookup returns. Only the three metadata fields depend
 * on the TrackInfo. The static helpers updateTrackInfoViews and refreshTrackInfoDisplay are called
 * only after all fields are assigned, and showDialog(2) comes last.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Dialog callback that closes dialog 3, fills the player's info fields for one item and then shows
 * dialog 2.
 */
final class Audioplayer_1589695669_3c04bd2331_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331_TrackInfoDialogCallback(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank. Title and
        // source always come from the item.
        if (info != null) {
            audioplayer.trackInfoArtist = info.artist;
            audioplayer.trackInfoAlbum = info.album;
            audioplayer.trackInfoYear = info.genre;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both branches after clearTrackInfo, so it always ends
        // up as an empty string here.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(audioplayer);
        audioplayer.showDialog(2);
    }
}
