// Stand-in for the ad service's configuration (no ad service is part of this build): the ad
// modes and the places a banner can take. AdConfig.AdPlacement and AdConfig.Placement are this one
// enum, Placement.
package com.ixlerel.dev14664.app744123;

public final class AdConfig {

    /** No ads are shown. */
    public static final int MODE_NONE = 0;
    /** Banners are shown in the screens' banner layouts. */
    public static final int MODE_BANNER = 1;

    /** The preference file and key that hold the ad mode. */
    static final String PREFERENCES = "ad_config";
    static final String KEY_MODE = "ad_mode";

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
