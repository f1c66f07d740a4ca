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
        // Keeps the stream address only for codes -3 and -1. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.failedStreamUri = streamUri;
        }
    }
}
