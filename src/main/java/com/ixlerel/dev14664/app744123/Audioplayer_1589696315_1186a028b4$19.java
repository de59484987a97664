package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info could be fetched.
 */
final class Audioplayer_1589696315_1186a028b4$19 implements Runnable {

    final /* synthetic */ Audioplayer_1589697056_82aea3f378 audioplayer;

    Audioplayer_1589696315_1186a028b4$19(Audioplayer_1589697056_82aea3f378 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
