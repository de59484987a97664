/*
 * Receives fetched track info for one item and copies it, with the item's title and URL, into the
 * owner's info fields, then opens dialog 2. A null TrackInfo still opens the dialog, with only
 * title and URL filled.
 */
package com.ixlerel.dev14664.app744123;

final class AudioPlayerActivity_TrackInfoDialogCallback
implements TrackInfoCallback {
    final Audioplayer_1589697056_82aea3f378 owner;
    final AudioItem item;

    AudioPlayerActivity_TrackInfoDialogCallback(Audioplayer_1589697056_82aea3f378 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.owner.removeDialog(3);
        Audioplayer_1589697056_82aea3f378.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info is not treated as a failure, so the blanks keep no older values.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // The URL fills the description slot here as in the basic task.
        this.owner.trackInfoDescription = this.item.url;
        Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // Here the display refresh runs after the fields are filled and the flag is set.
        Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
