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
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml; other codes are
		// ignored.
		if (((errorCode == -3) || (errorCode == -1))) {
			this.activity.lastBadHtml = html;
		}
	}
}
