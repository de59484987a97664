package com.ixlerel.dev14664.app744123;

/**
 * Dialog callback that closes dialog 3, fills the player's info fields for one item and then shows
 * dialog 2.
 */
final class Audioplayer_1589695669_3c04bd2331$17 implements DialogCallback {
    final Audioplayer_1589695669_3c04bd2331 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331$17(Audioplayer_1589695669_3c04bd2331 audioplayer_1589695669_3c04bd2331, AudioItem audioItem) {
        audioplayer = audioplayer_1589695669_3c04bd2331;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1589695669_3c04bd2331.access$4500(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank. Title and
        // source always come from the item.
        if (info != null) {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoGenre = info.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoSource = item.source;
        Audioplayer_1589695669_3c04bd2331.access$4300(audioplayer);
        audioplayer.showTrackInfo = true;
        Audioplayer_1589695669_3c04bd2331.access$4700(audioplayer);
        audioplayer.showDialog(2);
    }
}
