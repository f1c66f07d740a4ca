/*
 * Tag callback for Audio55861 that fills the page's track info fields from the bound item and the
 * loaded tags, then opens dialog 2.
 */
package com.nordaria.realanimalsounds;

final class Audio55861_TrackInfoMetadataListener
    implements MetadataListener
{
    final Audio55861 activity;
    final AudioItem item;
    
    Audio55861_TrackInfoMetadataListener (Audio55861 soundPage, AudioItem audioitem)
    {
        activity = soundPage;
        item = audioitem;        
    }

    /**
     * Fields are filled before refreshTrackInfoViews() and showDialog(2), so the dialog shows this
     * item, not earlier data.
     */
    @Override
    public final void onMetadataLoaded(TrackInfo tracktags)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        // Clearing first drops whatever an earlier load left before the new fields are written.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (tracktags != null)
        {
            activity.trackInfoArtist = tracktags.artist;
            activity.trackInfoAlbum = tracktags.album;
            activity.trackInfoYear = tracktags.year;
        } else
        {
            // Null tags leave empty strings rather than null in the page fields.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tags give no shoutcast text, so this field is always empty.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        // Here prepareTrackInfoDialog() runs after the fields are set, whereas the fallback calls
        // it before.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
