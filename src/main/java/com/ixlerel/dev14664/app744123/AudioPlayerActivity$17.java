package com.ixlerel.dev14664.app744123;

final class AudioPlayerActivity$17
implements TrackInfoCallback {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.owner.removeDialog(3);
        AudioPlayerActivity.access$4500(this.owner);
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        AudioPlayerActivity.access$4300(this.owner);
        this.owner.showTrackInfo = true;
        AudioPlayerActivity.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
