package com.nordaria.realanimalsounds;

/**
 * Fills the owner's track info fields from the metadata and the item, then shows the track info
 * dialog in place of the progress dialog.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    TrackInfoMetadataListener(Audio55866 audioActivity, AudioItem audioItem) { owner = audioActivity; item = audioItem; }
    final Audio55866 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final TrackInfo metadata) {
        owner.removeDialog(Audio55866.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio55866.DIALOG_TRACK_INFO);
    }
}
