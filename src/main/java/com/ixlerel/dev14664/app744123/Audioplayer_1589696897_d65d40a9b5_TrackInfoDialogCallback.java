/*
 * Handles a track info lookup result for one item. After clearTrackInfo, title and url come from
 * the item, artist, album and year come from the TrackInfo or are emptied, and the shoutcast field
 * is always emptied. The views are updated and the flag is set before refreshTrackInfoDisplay and
 * showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Dismisses dialog 3 and fills the track fields before dialog 2 is built and shown.
 */
final class Audioplayer_1589696897_d65d40a9b5_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5_TrackInfoDialogCallback(final Audioplayer_1589697056_82aea3f378 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(owner);
        // Set before the branch, so the title comes from the item in both cases.
        owner.trackInfoTitle = item.title;

        // With no TrackInfo, the metadata fields are blanked so values from an earlier track do
        // not carry over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Emptied whether or not a TrackInfo came back.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.url;

        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(owner);
        // The flag is set only after the view is updated, and before the dialog is prepared and
        // shown.
        owner.showingTrackInfo = true;
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
