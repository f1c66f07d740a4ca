package com.nordaria.realanimalsounds;

/**
 * Shows the track info dialog with only the item's title and description. All metadata fields are
 * left empty, and the progress dialog is removed first.
 */
final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio55866 audioActivity, AudioItem audioItem) { owner = audioActivity; item = audioItem; }
    final Audio55866 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(Audio55866.DIALOG_PROGRESS);
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio55866.DIALOG_TRACK_INFO);
    }
}
