package com.ixlerel.dev14664.app744123;

/**
 * Fills the info fields from val$item and the returned track info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1589696708_3a8aa68c97$17 implements TrackInfoCallback {
    Audioplayer_1589696708_3a8aa68c97$17(Audioplayer_1589697056_82aea3f378 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589697056_82aea3f378 this$0;
    final AudioItem val$item;


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this$0);
        // fill the track info dialog
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo leaves artist, album and comment empty, so no values from an earlier
        // track remain.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.comment;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }
}
