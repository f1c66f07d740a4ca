/*
 * Each method returns a constant true and reads no stored value. Every check of these switches
 * therefore passes, and the branches that handle a false value never run.
 */
package com.nordaria.realanimalsounds;

/**
 * The cache's settings. The app has no settings screen for them, so they keep their defaults,
 * which allow caching.
 */
public class CachePreferences {

    /** Whether AudioCacheService may download tracks into the cache and delete them. */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /** Whether downloaded files are kept, so the screens check them on disk. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Whether the screens start the download of tracks left QUEUED. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
