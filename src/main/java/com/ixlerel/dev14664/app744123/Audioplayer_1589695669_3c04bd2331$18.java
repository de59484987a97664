package com.ixlerel.dev14664.app744123;

/**
 * Shows dialog 2 for the item with only title and source filled. Artist, album, genre and comment
 * are left blank.
 */
final class Audioplayer_1589695669_3c04bd2331$18 implements Runnable {
    final Audioplayer_1589695669_3c04bd2331 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331$18(Audioplayer_1589695669_3c04bd2331 audioplayer_1589695669_3c04bd, AudioItem i) {
        audioplayer = audioplayer_1589695669_3c04bd;
        item = i;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1589695669_3c04bd2331.access$4500(audioplayer);
        Audioplayer_1589695669_3c04bd2331.access$4700(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoSource = item.source;
        Audioplayer_1589695669_3c04bd2331.access$4300(audioplayer);
        audioplayer.showTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
