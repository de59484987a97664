/*
 * Runs as a Runnable when a track info lookup fails. It only removes dialog 3 and shows a long
 * toast with the player as Context, leaving the trackInfo fields and showingTrackInfo as they
 * were.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be read.
 */
final class Audioplayer_1589695669_3c04bd2331_TrackInfoFailureTask implements Runnable {
    final Audioplayer_1589697056_82aea3f378 audioplayer;

    Audioplayer_1589695669_3c04bd2331_TrackInfoFailureTask(Audioplayer_1589697056_82aea3f378 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
