package com.ixlerel.dev14664.app744123;

/**
 * Fallback that shows the info dialog with only the title and location from val$item. All other
 * info fields are cleared, so nothing from an earlier track remains.
 */
final class Audioplayer_1589696708_3a8aa68c97$18 implements Runnable {
    Audioplayer_1589696708_3a8aa68c97$18(Audioplayer_1589697056_82aea3f378 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589697056_82aea3f378 this$0;
    final AudioItem val$item;


    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this$0);
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this$0);

        // fill the track info dialog without track info
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
