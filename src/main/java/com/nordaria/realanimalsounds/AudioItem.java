/*
 * Holds one playable track: where it comes from (uri and type), the text shown for it, and checks
 * that classify it or compare it with another track. Identity is uri plus title, and a shared
 * EMPTY instance stands for "no track" and never matches anything. Items cross process and state
 * boundaries by Parcel, with fields written and read in one fixed order.
 */
package com.nordaria.realanimalsounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. Parcelable, so the screens can keep it in their saved state and
 * hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in lower case in a screen's AudioNNNNN_track_types array.
     */
    public enum TrackType {
        /**
         * Parcels store the constant's name, so renaming one breaks items saved under the old
         * name.
         */
        ASSET, FILE, REMOTE, STREAM;

        /**
         * A live stream is not cached, cannot be a ringtone, and its info comes from its server.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Has a null uri and is compared by reference in matches, so it matches neither itself nor any
     * other item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset name (relative to the playlist's audio folder), file path or URL; the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * The artist, album and year fields stay null until assigned.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "nothing playing" item; it matches no item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the sound is bundled in assets/ (opened with openFd).
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri is a web address, worth adding to the share text.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True when AudioCacheService can download the sound, that is when it is on the web.
     */
    public boolean isDownloadable() {
        // Depends on the uri alone, so an item of any type with an http(s) uri counts as
        // downloadable.
        return isRemote();
    }

    /**
     * Same track: same uri and title. False for null and for {@link #empty()}.
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored. A null uri never matches, while two
        // null titles count as equal.
        return other != null && other != EMPTY && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * {@link #matches(AudioItem)} for two items that may be null; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The reference check makes two nulls equal, and also empty() with itself, although
        // empty().matches(empty()) is false.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Throws if the stored name is no TrackType constant.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here, or name() throws.
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild items and arrays of them.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
