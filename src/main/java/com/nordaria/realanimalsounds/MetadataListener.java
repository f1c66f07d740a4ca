package com.nordaria.realanimalsounds;

/**
 * Told, on the main thread, the tags AssetMetadataTask or FileInfoTask read from a sound.
 */
public interface MetadataListener {
    /** @param info the tags, or null when the sound has none or could not be read */
    void onMetadataLoaded(TrackInfo info);
}
