package com.ixlerel.dev14664.app744123;

final class AudioPlayerActivity$18
implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioPlayerActivity.access$4500(this.owner);
        AudioPlayerActivity.access$4700(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        AudioPlayerActivity.access$4300(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
