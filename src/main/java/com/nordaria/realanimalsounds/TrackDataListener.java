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
    public final void onError(String html, int status) {
        // Only these two status codes store the HTML. Any other status leaves the previous
        // lastBadHtml in place.
        if ((status == -3)
                || (status == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
