/*
 * Callback for RemoteInfoLoader that forwards loaded media info, together with the item it was
 * made for, to the owner's showTrackInfo. On failure it only records which stream address failed.
 */
package com.nordaria.realanimalsounds;

final class Audio55867_TrackInfoListener implements RemoteInfoLoader.DownloadListener {
    final Audio55867 owner;
    final AudioItem audioItem;

    Audio55867_TrackInfoListener(Audio55867 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(final MediaInfo mediaInfo) {
        // Passes the loaded info and this listener's item to the owner.
        owner.showTrackInfo(audioItem, mediaInfo);
    }

    @Override
    public final void onError(final String streamUri, final int errorCode) {
        // Keeps the stream address only for these two codes. Any other code is ignored.
        if (errorCode == RemoteInfoLoader.ERROR_HTTP_STATUS || errorCode == RemoteInfoLoader.ERROR_NO_FIGURES) {
            // The stored address is never cleared by this listener, not even on a later success,
            // so it holds the last failing address.
            owner.lastBadStreamUri = streamUri;
        }
    }
}
