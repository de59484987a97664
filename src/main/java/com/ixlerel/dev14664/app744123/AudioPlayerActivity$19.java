package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

final class AudioPlayerActivity$19
implements Runnable {
    final Audioplayer_1589697056_82aea3f378 owner;

    AudioPlayerActivity$19(Audioplayer_1589697056_82aea3f378 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
