/*
 * Listener that turns loaded track metadata into the owner's track info dialog. It closes the
 * progress dialog, resets the owner's info fields, copies artist, album and genre from the
 * metadata and the title and description from the item, then refreshes the views and shows the
 * dialog.
 */
package com.nordaria.realanimalsounds;

final class Audio55867_TrackInfoMetadataListener implements MetadataListener {
    final Audio55867 owner;
    final AudioItem audioItem;

    Audio55867_TrackInfoMetadataListener(Audio55867 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(Audio55867.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        // The title and description come from the item, not from the metadata, so they are filled
        // whether or not trackInfo is null.
        owner.infoTitle = audioItem.title;
        // With no track info, artist, album and genre are blanked so nothing from an earlier track
        // remains.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always blank here, even when metadata arrived.
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        // Marked updated before dialog 2 is shown, after dialog 3 has been removed.
        owner.infoDialogUpdated = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio55867.DIALOG_TRACK_INFO);
    }
}
