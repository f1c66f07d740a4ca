package com.nordaria.realanimalsounds;

final class Audio55859_TrackInfoListener implements RemoteInfoLoader.DownloadListener  {
 
    final Audio55859 activity;
    final AudioItem item;
    
	Audio55859_TrackInfoListener(Audio55859 activity, AudioItem item) { this.activity = activity; this.item = item; }
 
	@Override
	public final void onInfoLoaded(MediaInfo mediaInfo) { activity.onTrackInfoLoaded(item, mediaInfo); }
	
	@Override
	public final void onError(String lastHtml, int errorCode) {
		// Only codes -1 and -3 record the HTML; any other code leaves lastBadHtml unchanged.
		switch(errorCode) {
			case -1:
			case -3:
				this.activity.lastBadHtml = lastHtml;
				break;
			default:
				break;
		}
	}
}
