/*
 * Posted when the Audio55859 page cannot get track information; it closes the progress dialog and
 * shows a long toast.
 */
package com.nordaria.realanimalsounds;

import android.widget.Toast;

final class Audio55859_TrackInfoFailure implements Runnable { 

  final Audio55859 activity;
  
  Audio55859_TrackInfoFailure(Audio55859 activity) { this.activity = activity; }
  
  @Override
  public final void run() {
      // Only dialog 3 is dismissed; the track fields and the track info view are left unchanged.
      activity.removeDialog(Audio55859.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
