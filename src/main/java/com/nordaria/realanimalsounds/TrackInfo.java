/*
 * Plain holder for four tag strings, filled one field at a time by the code that reads the file.
 */
package com.nordaria.realanimalsounds;

/**
 * The tags read from a sound file. A field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
