/*
 * Shows dialog 2 from the item alone. Dialog 3 is removed and the old track info is cleared. The
 * title and description are then copied from the item, while artist, album, year and shoutcast are
 * set to empty strings. updateTrackInfoViews runs next, and showingTrackInfo is set just before
 * showDialog(2).
 */
package com.ixlerel.dev14664.app744123;

/**
 * Shows the info dialog with only the item's title and description, the same fields a null track
 * info result leaves filled.
 */
final class Audioplayer_1589697056_82aea3f378_BasicTrackInfoTask implements Runnable {

	Audioplayer_1589697056_82aea3f378_BasicTrackInfoTask(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void run() {
		// dialog ids: 3 = getting track info, 2 = showing track info
		audioplayer.removeDialog(3);
		Audioplayer_1589697056_82aea3f378.clearTrackInfo(audioplayer);
		// Refreshes the display right after clearing, before the new fields are set.
		Audioplayer_1589697056_82aea3f378.refreshTrackInfoDisplay(audioplayer);

		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		Audioplayer_1589697056_82aea3f378.updateTrackInfoViews(audioplayer);
		// The flag is already true when showDialog(2) runs.
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;
}
