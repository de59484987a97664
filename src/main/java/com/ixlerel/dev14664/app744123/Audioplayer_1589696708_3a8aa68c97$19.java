package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1589696708_3a8aa68c97$19 implements Runnable {
    Audioplayer_1589696708_3a8aa68c97$19(Audioplayer_1589697056_82aea3f378 this$0) {
        this.this$0 = this$0;
    }

    final Audioplayer_1589697056_82aea3f378 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // show error message
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
