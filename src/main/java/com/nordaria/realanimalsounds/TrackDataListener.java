package com.nordaria.realanimalsounds;

final class TrackDataListener implements RemoteInfoLoader.DownloadListener {
    final Audio55865 audio;
    final AudioItem track;

    TrackDataListener(Audio55865 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(MediaInfo info) {
        audio.showTrackInfoDialog(track, info);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only these two codes store the stream's address. Any other code leaves the previous
        // lastBadStreamUri in place.
        if ((code == RemoteInfoLoader.ERROR_HTTP_STATUS)
                || (code == RemoteInfoLoader.ERROR_NO_FIGURES)) {
            audio.lastBadStreamUri = streamUri;
        }
    }
}
