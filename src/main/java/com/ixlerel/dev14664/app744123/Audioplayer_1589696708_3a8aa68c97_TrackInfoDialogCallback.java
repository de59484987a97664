/*
 * Handles a track info lookup result for one item. After clearTrackInfo, the title and url always
 * come from the item, the three metadata fields come from trackInfo or are set to empty strings,
 * and the shoutcast field is emptied. Then updateTrackInfoViews, the showingTrackInfo flag and
 * refreshTrackInfoDisplay run before showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Fills the info fields from item and the returned track info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1589696708_3a8aa68c97_TrackInfoDialogCallback implements TrackInfoCallback {
    Audioplayer_1589696708_3a8aa68c97_TrackInfoDialogCallback(Audioplayer_1589697056_82aea3f378 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(owner);
        // fill the track info dialog
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and comment empty, so no values from an earlier
        // track remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.comment;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Emptied on both branches, so no earlier shoutcast value stays.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
