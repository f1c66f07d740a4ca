/*
 * A plain holder of stream status figures: int fields that default to 0 and an empty song title.
 * empty() returns one shared instance, so its fields must not be written.
 */
package com.nordaria.realanimalsounds;

/**
 * The figures a stream server's status page gives (the SHOUTCAST 7.html line): whether the stream
 * is online, its listener counts, bitrate and song title. RemoteInfoLoader fills one in.
 */
public class MediaInfo {

    private static final MediaInfo EMPTY = new MediaInfo();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private, so only this package sets it; other code reads it through getSongTitle.
     */
    String songTitle = "";

    /** The one "no info" value; the screens compare it by identity. */
    public static MediaInfo empty() {
        return EMPTY;
    }

    /** The title of the song on air, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
