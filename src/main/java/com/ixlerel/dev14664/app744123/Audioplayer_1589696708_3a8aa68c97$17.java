package com.ixlerel.dev14664.app744123;

/**
 * Fills the info fields from val$item and the returned track info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1589696708_3a8aa68c97$17 implements TrackInfoCallback {
    Audioplayer_1589696708_3a8aa68c97$17(Audioplayer_1589696708_3a8aa68c97 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589696708_3a8aa68c97 this$0;
    final AudioItem val$item;


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1589696708_3a8aa68c97.access$4500(this$0);
        // fill the track info dialog
        this$0.infoTitle = val$item.title;
        // A null trackInfo leaves artist, album and comment empty, so no values from an earlier
        // track remain.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoComment = trackInfo.comment;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoComment = "";
        }
        this$0.infoDetails = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1589696708_3a8aa68c97.access$4300(this$0);
        this$0.trackInfoRequested = true;
        Audioplayer_1589696708_3a8aa68c97.access$4700(this$0);
        this$0.showDialog(2);
    }
}
