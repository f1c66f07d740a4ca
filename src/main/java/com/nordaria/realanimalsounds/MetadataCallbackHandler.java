/*
 * Callback that, once metadata for a track arrives, swaps the retrieving dialog for the track info
 * dialog. Title and description come from the track, and artist, album and year come from the
 * metadata.
 */
package com.nordaria.realanimalsounds;

final class MetadataCallbackHandler implements MetadataListener {
    final Audio55865 audio;
    final AudioItem track;

    MetadataCallbackHandler(Audio55865 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        audio.removeDialog(Audio55865.DIALOG_RETRIEVING_TRACK_INFO);
        audio.clearTrackInfoState();
        audio.trackTitle = track.title;
        // With no metadata, artist, album and year are blanked rather than left from the previous
        // track.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = track.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio55865.DIALOG_TRACK_INFO);
    }
}
