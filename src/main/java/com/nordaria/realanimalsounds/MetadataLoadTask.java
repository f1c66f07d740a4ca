/*
 * Holds one of three listener kinds, set by whichever constructor a subclass calls, and routes a
 * file task's result to it. Subclasses read tags in doInBackground with readTags, free the
 * retriever with release in every case, and pass the array or null to deliverTags from
 * onPostExecute. The result type is Object so each subclass can return its own kind of result.
 */
package com.nordaria.realanimalsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three track-info tasks (RemoteInfoLoader, AssetMetadataTask, FileInfoTask): what a
 * screen keeps while one runs, so it can cancel it. A cancelled task tells its listener nothing.
 * It also holds the two file tasks' common part: the tags they read, told to whichever listener
 * the screen passed.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * A result callback with a failure method: a stream's MediaInfo, or for a file an AudioItem
     * holding the tags read from it (title, artist, album, year).
     */
    public interface Listener {
        void onMetadataLoaded(Object metadata);

        void onMetadataFailed();
    }

    /**
     * At most one of these is set; deliverTags checks them in this order, and the third branch
     * assumes tagListener is set.
     */
    private MetadataLoadListener loadListener;
    private Listener listener;
    private MetadataListener tagListener;

    MetadataLoadTask() {
    }

    MetadataLoadTask(MetadataLoadListener listener) {
        loadListener = listener;
    }

    MetadataLoadTask(Listener listener) {
        this.listener = listener;
    }

    MetadataLoadTask(MetadataListener listener) {
        tagListener = listener;
    }

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return title, artist, album, year and genre, each null when absent
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Positions 0 to 4 are title, artist, album, year and genre; deliverTags reads them by
        // these positions.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The failure is swallowed, so a finally block calling this cannot throw over the
            // task's result.
            retriever.release();
        } catch (IOException e) {
            // nothing more to do with it
        }
    }

    /**
     * Tells the listener what a file task read: a MetadataLoadListener gets MediaInfo.empty(), as
     * a file has no stream figures; a Listener gets an AudioItem with the tags, or
     * onMetadataFailed; a MetadataListener gets a TrackInfo, or null when there are no tags.
     *
     * @param tags what readTags gave, or null when the sound could not be read
     */
    void deliverTags(String[] tags) {
        if (loadListener != null) {
            // The tags are not used on this path; a file yields the same empty value whether it
            // was read or not.
            loadListener.onMetadataLoaded(MediaInfo.empty());
        } else if (listener != null) {
            if (tags == null) {
                listener.onMetadataFailed();
            } else {
                // The title goes into the constructor; the genre at position 4 is not copied to
                // the AudioItem.
                AudioItem item = new AudioItem(null, tags[0], null, null);
                item.artist = tags[1];
                item.album = tags[2];
                item.year = tags[3];
                listener.onMetadataLoaded(item);
            }
        } else {
            TrackInfo info = null;
            // The title does not count here. A sound whose only tag is a title yields null, the
            // same as a sound with no tags or one that could not be read.
            if (tags != null && (tags[1] != null || tags[2] != null || tags[3] != null || tags[4] != null)) {
                info = new TrackInfo();
                info.artist = tags[1];
                info.album = tags[2];
                info.year = tags[3];
                info.genre = tags[4];
            }
            tagListener.onMetadataLoaded(info);
        }
    }
}
