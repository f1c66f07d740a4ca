/*
 * Runnable that shows the owner's track info dialog from the audio item alone. It closes the
 * progress dialog, resets the owner's info state and fills only the item's fields before showing
 * the track info dialog.
 */
package com.nordaria.realanimalsounds;

final class Audio55867_TrackInfoFallback implements Runnable {
    final Audio55867 owner;
    final AudioItem audioItem;

    Audio55867_TrackInfoFallback(Audio55867 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Same reset as the metadata listener, but with no track data: every field except title
        // and description is blank.
        owner.removeDialog(Audio55867.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        // Here the dialog is prepared before its fields are set, while the metadata listener
        // prepares it after refreshing the views.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.infoDialogUpdated = true;
        owner.showDialog(Audio55867.DIALOG_TRACK_INFO);
    }
}
