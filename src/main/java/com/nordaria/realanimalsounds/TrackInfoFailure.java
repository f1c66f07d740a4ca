package com.nordaria.realanimalsounds;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast instead of the track info dialog.
 */
final class TrackInfoFailure implements Runnable {
    TrackInfoFailure(Audio55866 audioActivity) { owner = audioActivity; }
    final Audio55866 owner;

    @Override
    public final void run() {
        owner.removeDialog(Audio55866.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
