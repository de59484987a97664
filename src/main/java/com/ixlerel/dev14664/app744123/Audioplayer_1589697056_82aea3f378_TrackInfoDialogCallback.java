/*
 * Handles the answer of a track info lookup for one item. After dialog 3 is removed and
 * clearTrackInfo runs, both branches set all six fields: title and description from the item,
 * shoutcast empty, and artist, album and year from trackinfo or empty. updateTrackInfoViews, the
 * showingTrackInfo flag, refreshTrackInfoDisplay and showDialog(2) then run in that order.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Track info callback that swaps the progress dialog for the info dialog.
 */
final class Audioplayer_1589697056_82aea3f378_TrackInfoDialogCallback implements TrackInfoCallback {

	Audioplayer_1589697056_82aea3f378_TrackInfoDialogCallback(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// dialog ids: 3 = getting track info, 2 = showing track info
		audioplayer.removeDialog(3);
		// Clears fields left from a previous item before any are filled in.
		Audioplayer_1589697056_82aea3f378.clearTrackInfo(audioplayer);

		// A null result still opens the dialog, with only the title and description filled in.
		if( trackinfo != null ) {

			// Only artist, album and year differ between the two branches.
			audioplayer.trackInfoTitle = item.title;
			audioplayer.trackInfoArtist = trackinfo.artist;
			audioplayer.trackInfoAlbum = trackinfo.album;
			audioplayer.trackInfoYear = trackinfo.year;
			audioplayer.trackInfoShoutcast = "";
			audioplayer.trackInfoDescription = item.description;
		} else {

			audioplayer.trackInfoTitle = item.title;
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
			audioplayer.trackInfoShoutcast = "";
			audioplayer.trackInfoDescription = item.description;
		}

		Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(audioplayer);
		audioplayer.showingTrackInfo = true;
		Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(audioplayer);
		audioplayer.showDialog(2);
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;
}
