/*
 * Runnable for one Audio55861 page and item, used instead of a tag load. It closes dialog 3,
 * clears the page's track info and shows the item's fields in dialog 2.
 */
package com.nordaria.realanimalsounds;

final class Audio55861_TrackInfoFallback
    implements Runnable
{
    final Audio55861 activity;
    final AudioItem item;
    
    Audio55861_TrackInfoFallback (Audio55861 soundPage, AudioItem audioitem)
    {
        activity = soundPage;
        item = audioitem;        
    }

    /**
     * Shows the item's own title and description with artist, album and year empty.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here prepareTrackInfoDialog() runs before the fields are set, unlike the tag callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, so none of them shows an older
        // value.
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
