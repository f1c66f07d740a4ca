/*
 * Posted when the Audio55861 page cannot get track information; it closes dialog 3 and shows a
 * long toast.
 */
package com.nordaria.realanimalsounds;

import android.widget.Toast;

final class Audio55861_TrackInfoFailure
    implements Runnable
{
    final Audio55861 activity;
    
    Audio55861_TrackInfoFailure (Audio55861 soundPage)
    {
        activity = soundPage;        
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it does not stay over the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
