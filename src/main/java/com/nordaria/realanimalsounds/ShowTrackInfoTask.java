/*
 * Runnable that replaces the retrieving dialog with the track info dialog, filling only the
 * track's title and description and blanking every other field, for a track without loaded
 * metadata.
 */
package com.nordaria.realanimalsounds;

final class ShowTrackInfoTask implements Runnable {
    final Audio55865 audio;
    final AudioItem track;

    ShowTrackInfoTask(Audio55865 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio55865.DIALOG_RETRIEVING_TRACK_INFO);
        audio.clearTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = track.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = track.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio55865.DIALOG_TRACK_INFO);
    }
}
