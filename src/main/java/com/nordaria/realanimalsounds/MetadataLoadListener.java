/*
 * Only onMetadataLoaded has to be implemented. onHtmlError has an empty default, so a listener
 * that does not track failing streams can ignore it.
 */
package com.nordaria.realanimalsounds;

/**
 * The result callback the screens pass to the three metadata tasks. Every task ends in one
 * onMetadataLoaded call unless it is cancelled: a stream's figures, or MediaInfo.empty() for a
 * file (which has no stream figures) and for a failure.
 */
public interface MetadataLoadListener {

    void onMetadataLoaded(MediaInfo info);

    /**
     * Called before onMetadataLoaded(MediaInfo.empty()) when a stream server answered with a page
     * that holds no status figures.
     *
     * @param streamUri the stream's address, which the screens keep so they skip it next time
     */
    default void onHtmlError(String streamUri) {
    }
}
