/*
 * Runnable bound to one Audio55859 page and one item. When no tag load is made, it shows the
 * item's own title and description in the track info dialog.
 */
package com.nordaria.realanimalsounds;

final class Audio55859_TrackInfoFallback implements Runnable { 

  final Audio55859 activity;
  final AudioItem item;
  
  Audio55859_TrackInfoFallback(Audio55859 activity, AudioItem item) { this.activity = activity; this.item = item; }
  
  @Override
  public final void run()
    {
		// Same display as a metadata load, but artist, album and year are always blank and the
		// album art is set before the fields.
		activity.removeDialog(Audio55859.DIALOG_GETTING_TRACK_INFO);
		activity.showTrackInfoAdFragment();
		activity.setTrackInfoViewAlbumArt();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		// The shoutcast field is cleared as well, so no earlier stream text remains.
		activity.trackShoutcast = "";
		
		activity.trackDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
        activity.showDialog(Audio55859.DIALOG_TRACK_INFO);
    }
}
