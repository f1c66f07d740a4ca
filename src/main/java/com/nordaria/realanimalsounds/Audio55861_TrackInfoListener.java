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
        activity.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned string on the page; every other code is dropped.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
