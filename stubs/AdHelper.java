/*
 * Static ad calls whose banner loading and reset do nothing here.
 */
package com.nordaria.realanimalsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to an ad service, which is not part of this build: the screens
 * call it where a banner would load, and it shows nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into the layout; shows none. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ad state when a screen restarts. */
    public static void reset() {
    }
}
