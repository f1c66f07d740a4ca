/*
 * Static helpers that supply the app name for share text; every index, including the one
 * getAppNameIndex returns, maps to the single app_name string.
 */
package com.nordaria.realanimalsounds;

import android.content.Context;

/**
 * The app's name for the share text that has nothing else to name.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /** The index of this app's name; the app has one name, so it is always 0. */
    public static int getAppNameIndex(Context context) {
        return 0;
    }

    /** The app's name at the index getAppNameIndex gave. */
    public static String getAppName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
