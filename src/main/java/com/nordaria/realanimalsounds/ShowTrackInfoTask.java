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
        // This is the metadata path without metadata: artist, album and year are blank. Here the
        // dialog is prepared before the fields are set.
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }
}
