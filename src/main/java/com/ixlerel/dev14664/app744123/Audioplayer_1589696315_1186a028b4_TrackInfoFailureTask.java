/*
 * Runs when a track info lookup fails. It removes dialog 3 and shows a long toast with the player
 * as Context, without touching any trackInfo field or showingTrackInfo.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info could be fetched.
 */
final class Audioplayer_1589696315_1186a028b4_TrackInfoFailureTask implements Runnable {

    final /* synthetic */ Audioplayer_1589697056_82aea3f378 audioplayer;

    Audioplayer_1589696315_1186a028b4_TrackInfoFailureTask(Audioplayer_1589697056_82aea3f378 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
