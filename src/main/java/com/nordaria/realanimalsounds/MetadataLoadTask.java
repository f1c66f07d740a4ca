package com.nordaria.realanimalsounds;

import android.os.AsyncTask;

/**
 * Base of the three track-info tasks (RemoteInfoLoader, AssetMetadataTask, FileInfoTask): what a
 * screen keeps while one runs, so it can cancel it. A cancelled task tells its listener nothing.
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
}
