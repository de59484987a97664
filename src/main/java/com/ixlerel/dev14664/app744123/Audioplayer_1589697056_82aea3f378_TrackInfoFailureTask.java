/*
 * Failure branch run as a Runnable. It removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, with the player as Context, leaving the trackInfo fields and
 * showingTrackInfo unchanged.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be retrieved.
 */
final class Audioplayer_1589697056_82aea3f378_TrackInfoFailureTask implements Runnable {

	Audioplayer_1589697056_82aea3f378_TrackInfoFailureTask(Audioplayer_1589697056_82aea3f378 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public void run() {
		// dialog id 3 = getting track info
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
}
