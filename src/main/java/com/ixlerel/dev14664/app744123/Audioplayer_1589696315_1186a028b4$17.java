package com.ixlerel.dev14664.app744123;

/**
 * Fills the player's track info fields for one item. It removes dialog 3 first and shows dialog 2
 * last, once every field is set.
 */
final class Audioplayer_1589696315_1186a028b4$17 implements TrackInfoCallback {

    final /* synthetic */ Audioplayer_1589696315_1186a028b4 audioplayer;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1589696315_1186a028b4$17(Audioplayer_1589696315_1186a028b4 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1589696315_1186a028b4.access$4500(this.audioplayer);
        this.audioplayer.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoGenre = trackInfo.genre;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoGenre = "";
        }
        // The comment is always blank, whatever the track info holds.
        this.audioplayer.trackInfoComment = "";
        // Title and location always come from the item, never from the track info.
        this.audioplayer.trackInfoLocation = this.val$item.location;
        Audioplayer_1589696315_1186a028b4.access$4300(this.audioplayer);
        // The flag is set before the dialog is shown.
        this.audioplayer.trackInfoShown = true;
        Audioplayer_1589696315_1186a028b4.access$4700(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
