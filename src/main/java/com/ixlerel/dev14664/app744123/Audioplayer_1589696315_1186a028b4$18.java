package com.ixlerel.dev14664.app744123;

/**
 * Fills the track info fields for an item with no metadata: title and location from the item,
 * everything else blank.
 */
final class Audioplayer_1589696315_1186a028b4$18 implements Runnable {

    final /* synthetic */ Audioplayer_1589696315_1186a028b4 audioplayer;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1589696315_1186a028b4$18(Audioplayer_1589696315_1186a028b4 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1589696315_1186a028b4.access$4500(this.audioplayer);
        Audioplayer_1589696315_1186a028b4.access$4700(this.audioplayer);
        // Unlike the callback path, access$4700 runs here before the fields are set.
        this.audioplayer.trackInfoTitle = this.val$item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoGenre = "";
        this.audioplayer.trackInfoComment = "";
        this.audioplayer.trackInfoLocation = this.val$item.location;
        Audioplayer_1589696315_1186a028b4.access$4300(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}
