/*
 * Answers the player type with one fixed value for any context; the context is never read.
 */
package com.nordaria.realanimalsounds;

import android.content.Context;

/**
 * Player settings. The app has no settings screen and stores no player type, so the type is
 * always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
