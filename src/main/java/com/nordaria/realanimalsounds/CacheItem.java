/*
 * A plain mutable record with public fields. The package-private copy constructor copies all four
 * fields, and empty builds a new default record on each call rather than sharing one.
 */
package com.nordaria.realanimalsounds;

/**
 * One record of the audio cache: the state of a track, whether its file has been downloaded and
 * the name of that file in the cache folder. AudioCacheMap hands out copies, so a worker thread
 * can read the fields while the map changes.
 */
public class CacheItem {

    /**
     * QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and ERROR follow a download; READY is a known
     * track with no download under way; PLAYING, STREAMING, PAUSED and STOPPED mirror the player.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * NONE, false and "" are what a record holds before the cache fills it in.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    /** Set by the "reset" menu item through setSize; nothing else reads it. */
    public int size;

    public CacheItem() {
    }

    /**
     * Strings and enum constants cannot change, so this field-by-field copy is a full snapshot:
     * later writes to other do not reach it.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        fileName = other.fileName;
        size = other.size;
    }

    /** A placeholder for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
