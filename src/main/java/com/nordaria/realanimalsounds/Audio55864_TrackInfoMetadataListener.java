/*
 * Tag callback bound to one Audio55864 page and item. It closes dialog 3, resets the page's track
 * state, fills the fields and opens dialog 2.
 */
package com.nordaria.realanimalsounds;

final class Audio55864_TrackInfoMetadataListener implements MetadataListener {
	final Audio55864 activity;
	final AudioItem item;

	Audio55864_TrackInfoMetadataListener(final Audio55864 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Title and description always come from the item; with no track info, artist, album and year
	 * become empty strings rather than null.
	 */
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackState();

		activity.trackInfoTitle = item.title;
		if (null == trackInfo) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		// Tag loads carry no shoutcast text, so this field is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The view is prepared and the panel updated only after every field is set.
		activity.prepareTrackView();
		activity.showingTrackInfo = true;
		activity.updateTrackPanel();
		activity.showDialog(2);
	}
}
