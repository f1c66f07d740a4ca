/*
 * Runnable that closes the retrieving dialog and shows a long toast saying track info could not be
 * retrieved.
 */
package com.nordaria.realanimalsounds;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio55865 audio;

    UnableToGetInfoTask(Audio55865 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio55865.DIALOG_RETRIEVING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
