package com.ixlerel.dev14664.app744123;

/**
 * Fallback that shows the info dialog with only the title and location from val$item. All other
 * info fields are cleared, so nothing from an earlier track remains.
 */
final class Audioplayer_1589696708_3a8aa68c97$18 implements Runnable {
    Audioplayer_1589696708_3a8aa68c97$18(Audioplayer_1589696708_3a8aa68c97 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audioplayer_1589696708_3a8aa68c97 this$0;
    final AudioItem val$item;


    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1589696708_3a8aa68c97.access$4500(this$0);
        Audioplayer_1589696708_3a8aa68c97.access$4700(this$0);

        // fill the track info dialog without track info
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDetails = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1589696708_3a8aa68c97.access$4300(this$0);
        this$0.trackInfoRequested = true;
        this$0.showDialog(2);
    }
}
