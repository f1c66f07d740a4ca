/*
 * Runnable posted when the Audio55864 page cannot load track information.
 */
package com.nordaria.realanimalsounds;

import android.widget.Toast;

final class Audio55864_TrackInfoFailure implements Runnable {

	final Audio55864 activity;

	Audio55864_TrackInfoFailure(final Audio55864 activity) {
		this.activity = activity;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
