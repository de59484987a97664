/*
 * Failure branch of a track info lookup, run as a Runnable. Only dialog 3 and a toast built with
 * the player as Context are touched, so the trackInfo fields and showingTrackInfo keep their
 * values.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1589696708_3a8aa68c97_TrackInfoFailureTask implements Runnable {
    Audioplayer_1589696708_3a8aa68c97_TrackInfoFailureTask(Audioplayer_1589697056_82aea3f378 owner) {
        this.owner = owner;
    }

    final Audioplayer_1589697056_82aea3f378 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // show error message
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
