/*
 * Remote-info callback for one Audio55859 page and item. Loaded figures go to onTrackInfoLoaded
 * together with the bound item, and errors only record the stream address.
 */
package com.nordaria.realanimalsounds;

final class Audio55859_TrackInfoListener implements RemoteInfoLoader.DownloadListener  {
 
    final Audio55859 activity;
    final AudioItem item;
    
	Audio55859_TrackInfoListener(Audio55859 activity, AudioItem item) { this.activity = activity; this.item = item; }
 
	@Override
	public final void onInfoLoaded(MediaInfo mediaInfo) { activity.onTrackInfoLoaded(item, mediaInfo); }
	
	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only these two codes record the address; any other code leaves lastBadStreamUri
		// unchanged.
		switch(errorCode) {
			case RemoteInfoLoader.ERROR_NO_FIGURES:
			case RemoteInfoLoader.ERROR_HTTP_STATUS:
				this.activity.lastBadStreamUri = streamUri;
				break;
			default:
				break;
		}
	}
}
