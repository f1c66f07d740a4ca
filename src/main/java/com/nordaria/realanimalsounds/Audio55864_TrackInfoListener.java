/*
 * Remote-info callback bound to one Audio55864 page and item. Loaded figures go to showTrackInfo,
 * and two error codes store the failing stream address.
 */
package com.nordaria.realanimalsounds;

final class Audio55864_TrackInfoListener implements RemoteInfoLoader.DownloadListener {

	final Audio55864 activity;
	final AudioItem item;

	Audio55864_TrackInfoListener(final Audio55864 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final MediaInfo info) {
		// The bound item is passed along so the figures are shown for the row that was asked
		// about.
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String streamUri, final int errorCode) {
		// Only these two error codes keep the stream's address in lastBadStreamUri; other codes
		// are ignored.
		if (((errorCode == RemoteInfoLoader.ERROR_HTTP_STATUS) || (errorCode == RemoteInfoLoader.ERROR_NO_FIGURES))) {
			this.activity.lastBadStreamUri = streamUri;
		}
	}
}
