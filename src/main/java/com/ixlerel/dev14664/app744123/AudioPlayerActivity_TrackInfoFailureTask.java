/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * touching no track info field.
 */
package com.ixlerel.dev14664.app744123;

import android.widget.Toast;

final class AudioPlayerActivity_TrackInfoFailureTask
implements Runnable {
    final Audioplayer_1589697056_82aea3f378 owner;

    AudioPlayerActivity_TrackInfoFailureTask(Audioplayer_1589697056_82aea3f378 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
