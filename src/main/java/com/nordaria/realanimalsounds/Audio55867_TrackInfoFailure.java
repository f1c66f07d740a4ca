/*
 * Runnable for the track info screen that closes the owner's progress dialog and shows a long
 * toast saying the track info could not be got.
 */
package com.nordaria.realanimalsounds;

import android.widget.Toast;

final class Audio55867_TrackInfoFailure implements Runnable {
    final Audio55867 owner;

    Audio55867_TrackInfoFailure(Audio55867 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio55867.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
