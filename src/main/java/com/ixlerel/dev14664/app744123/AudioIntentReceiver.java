/*
 * Declares a broadcast receiver whose onReceive does nothing, so every broadcast delivered to it
 * is dropped.
 */
package com.ixlerel.dev14664.app744123;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
