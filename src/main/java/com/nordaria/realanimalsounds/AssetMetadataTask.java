/*
 * Background task that reads tags from a sound bundled as an asset and passes them to whichever of
 * the three listener kinds it was built with. doInBackground produces the tags or null, and
 * onPostExecute hands that result to deliverTags on the UI thread.
 */
package com.nordaria.realanimalsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound, from the descriptor getAssets().openFd gave; the descriptor
 * is closed when done.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataLoadListener listener) {
        super(listener);
    }

    public AssetMetadataTask(MetadataLoadTask.Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor covers a slice of the package file, so the start offset and length
            // select this asset's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliverTags((String[]) tags);
    }
}
