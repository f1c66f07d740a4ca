/*
 * Remote-info callback for Audio55861. Loaded figures go to showTrackInfo with the bound item, and
 * two error codes record the failing stream address on the page.
 */
package com.nordaria.realanimalsounds;

/**
 * Listener bound to one page and one item, so data is shown against the item it was requested for.
 */
final class Audio55861_TrackInfoListener
    implements RemoteInfoLoader.DownloadListener
{
    final Audio55861 activity;
    final AudioItem item;
    
    Audio55861_TrackInfoListener (Audio55861 soundPage, AudioItem audioitem)
    {
        activity = soundPage;
        item = audioitem;        
    }

    @Override
    public final void onInfoLoaded(MediaInfo trackdata)
    {
        // The item passed on is the one bound at construction, not whatever the page shows now.
        activity.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String streamUri, int code)
    {
        // Only these two codes keep the stream's address on the page; every other code is dropped.
        if (code == RemoteInfoLoader.ERROR_HTTP_STATUS || code == RemoteInfoLoader.ERROR_NO_FIGURES)
        {
            activity.lastBadStreamUri = streamUri;
        }
    }
}
