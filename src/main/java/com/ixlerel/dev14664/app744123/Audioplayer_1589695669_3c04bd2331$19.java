package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be read.
 */
final class Audioplayer_1589695669_3c04bd2331$19 implements Runnable {
    final Audioplayer_1589697056_82aea3f378 audioplayer;

    Audioplayer_1589695669_3c04bd2331$19(Audioplayer_1589697056_82aea3f378 audioplayer_1589695669_3c04bd) {
        audioplayer = audioplayer_1589695669_3c04bd;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
