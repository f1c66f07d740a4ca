package com.nordaria.realanimalsounds;

/**
 * Passes track data for the item it was created with to the owning activity.
 */
final class TrackInfoListener implements com.nordaria.realanimalsounds.RemoteInfoLoader.DownloadListener {
    TrackInfoListener(Audio55866 audioActivity, AudioItem audioItem) { owner = audioActivity; item = audioItem; }
    final Audio55866 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(final MediaInfo info) {
        owner.showTrackInfo(item,info);
    }

    @Override
    public final void onError(final String streamUri, final int code) {
        // Only these two codes keep the stream URI on the activity. Other codes are ignored.
        if (code == RemoteInfoLoader.ERROR_HTTP_STATUS || code == RemoteInfoLoader.ERROR_NO_FIGURES) {
            owner.lastBadStreamUri = streamUri;
        }
    }
}
