/*
 * Reads the chosen PlayerType from the default shared preferences, where it is stored as the
 * constant's name.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * The stored value is a PlayerType name, e.g. "STREAM".
     */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored or the stored name is not a
     * PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is STREAM's name, so a missing key goes through valueOf just like a stored
        // name.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
