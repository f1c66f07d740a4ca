/*
 * Tag callback for one Audio55859 page and item. It closes the progress dialog, fills the page's
 * track fields from the item and the tags, refreshes the view and opens the track info dialog.
 */
package com.nordaria.realanimalsounds;

final class Audio55859_TrackInfoMetadataListener implements MetadataListener  {
	
	final Audio55859 activity;
    final AudioItem item;
    
	Audio55859_TrackInfoMetadataListener(Audio55859 activity, AudioItem item) { this.activity = activity; this.item = item; }
	
    @Override 
    public final void onMetadataLoaded(final TrackInfo trackInfo) 
    {
    	// Dialog 3 is removed before dialog 2 is shown, and the fields are filled before
    	// updateTrackInfoView reads them.
    	activity.removeDialog(Audio55859.DIALOG_GETTING_TRACK_INFO);
    	
    	activity.showTrackInfoAdFragment();
    	
    	activity.trackTitle = item.title;
    	// With no metadata, artist, album and year are blanked so older track values are not
    	// shown.
    	if(null != trackInfo) {
    		activity.trackArtist = trackInfo.artist;
    		activity.trackAlbum = trackInfo.album;
    		activity.trackYear = trackInfo.year;
    	} else {
    		activity.trackArtist = "";
    		activity.trackAlbum = "";
    		activity.trackYear = "";
    	}
    	// Tag loads have no shoutcast text, so this field is always cleared.
    	activity.trackShoutcast = "";
    	activity.trackDescription = item.description;
    	
    	activity.updateTrackInfoView();
    	// Unlike in the fallback, the album art is set only after the fields and the view are
    	// updated.
    	activity.showingTrackInfo = true;
    	activity.setTrackInfoViewAlbumArt();
    	activity.showDialog(Audio55859.DIALOG_TRACK_INFO);
    }
}
