/*
 * Runs as a Runnable: it removes dialog 3 and shows a long toast, using the player as the toast's
 * Context. The toast text comes from the unable_to_get_track_info string resource.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message. The track fields and showingTrackInfo are left
 * untouched.
 */
final class Audioplayer_1589696897_d65d40a9b5_TrackInfoFailureTask implements Runnable {
    final Audioplayer_1589697056_82aea3f378 owner;

    Audioplayer_1589696897_d65d40a9b5_TrackInfoFailureTask(final Audioplayer_1589697056_82aea3f378 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
