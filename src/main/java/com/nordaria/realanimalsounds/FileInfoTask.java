/*
 * Opens the given path or web address with MediaMetadataRetriever on a worker thread and reads its
 * tags through the base class's readTags. The tags, or null, go to deliverTags on the main thread,
 * and which listener hears about them depends on the constructor used.
 */
package com.nordaria.realanimalsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound given by a file path or a web address.
 */
public class FileInfoTask extends MetadataLoadTask<String> {

    public FileInfoTask(MetadataLoadListener listener) {
        super(listener);
    }

    public FileInfoTask(MetadataLoadTask.Listener listener) {
        super(listener);
    }

    public FileInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes a header map (empty here); anything
            // else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on every path, whether reading succeeded or failed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliverTags((String[]) tags);
    }
}
