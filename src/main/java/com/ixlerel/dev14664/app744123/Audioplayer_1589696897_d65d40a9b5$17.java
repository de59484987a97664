package com.ixlerel.dev14664.app744123;

/**
 * Dismisses dialog 3 and fills the track fields before dialog 2 is built and shown.
 */
final class Audioplayer_1589696897_d65d40a9b5$17 implements DialogCallback {
    final Audioplayer_1589696897_d65d40a9b5 owner;
    final AudioItem item;

    Audioplayer_1589696897_d65d40a9b5$17(final Audioplayer_1589696897_d65d40a9b5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearSelection();
        owner.trackTitle = item.title;

        // With no TrackInfo, the metadata fields are blanked so values from an earlier track do
        // not carry over.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.updateTrackView();
        // The flag is set only after the view is updated, and before the dialog is prepared and
        // shown.
        owner.trackInfoReady = true;
        owner.prepareDialog();
        owner.showDialog(2);
    }
}
