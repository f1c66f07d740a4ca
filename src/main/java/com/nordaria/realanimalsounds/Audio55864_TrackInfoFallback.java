/*
 * Runnable for one Audio55864 page and item that fills dialog 2 from the item alone when no tag
 * load is made.
 */
package com.nordaria.realanimalsounds;

final class Audio55864_TrackInfoFallback implements Runnable {
	final Audio55864 activity;
	final AudioItem item;

	Audio55864_TrackInfoFallback(final Audio55864 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fallback with no metadata: the item's title and description, with artist, album, year and
	 * shoutcast all empty.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackState();
		// updateTrackPanel runs here before the fields are set, whereas the metadata listener
		// calls it after them.
		activity.updateTrackPanel();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
