package com.nordaria.realanimalsounds;

/**
 * Fills the owner's track info fields from the metadata and the item, then shows dialog 2 in place
 * of dialog 3.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    TrackInfoMetadataListener(Audio55866 audioActivity, AudioItem audioItem) { owner = audioActivity; item = audioItem; }
    final Audio55866 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(final TrackInfo rmt) {
        owner.removeDialog(3);
        Audio55866.access$4600(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if (rmt != null) {
            owner.trackInfoArtist = rmt.artist;
            owner.trackInfoAlbum = rmt.album;
            owner.trackInfoYear = rmt.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio55866.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio55866.access$4800(owner);
        owner.showDialog(2);
    }
}
