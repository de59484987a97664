package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be retrieved.
 */
final class Audioplayer_1589697056_82aea3f378$19 implements Runnable {

	Audioplayer_1589697056_82aea3f378$19(Audioplayer_1589697056_82aea3f378 audioplayer_1589697056_82aea3f378) {
		audioplayer = audioplayer_1589697056_82aea3f378;
	}

	@Override
	public void run() {
		// dialog id 3 = getting track info
		audioplayer.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
}
