/*
 * Tests Audio55867's track-info dialog for a tagged file and for a stream whose status page holds
 * no figures. For the file, the tags are registered on the shadow metadata retriever before
 * launch, and the test checks the fields that have tags and the one that does not. For the stream,
 * the same context action is run twice, and the test checks that the second run shows the dialog
 * without another page request.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What only screen Audio55867 (Jungle Animals) does, on the web sounds of
 * {@link ScreenDriver#webSounds}: its track-info dialog through its Audio55867_TrackInfo* helpers,
 * with genre and comment. Its jobs are in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55867Test {

    private ScreenDriver<Audio55867> run;

    @After
    public void finish() {
        run.finish();
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndGenre() throws IOException {
        // Artist, album and genre are registered; year is left out and must read back null.
        DataSource shell = DataSource.toDataSource("/sdcard/shell.wav");
        ShadowMediaMetadataRetriever.addMetadata(shell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Apes");
        ShadowMediaMetadataRetriever.addMetadata(shell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Canopy");
        ShadowMediaMetadataRetriever.addMetadata(shell, MediaMetadataRetriever.METADATA_KEY_GENRE, "World");
        run = ScreenDriver.launch(Audio55867.class).webSounds(true);
        run.contextAction(6, 4);
        assertEquals("Shell", run.trackInfo(R.id.title_text));
        assertEquals("The Apes", run.trackInfo(R.id.artist_text));
        assertEquals("Canopy", run.trackInfo(R.id.album_text));
        assertEquals("World", run.trackInfo(R.id.genre_text));
        assertNull(run.trackInfo(R.id.year_text));
        // The description comes from the sound itself, not from the tags.
        assertEquals("The sea in a shell", run.trackInfo(R.id.description_text));
    }

    /**
     * A stream whose server gives no figures ends in the failure toast; asked again, it is not
     * fetched but shown with its title and description alone.
     */
    @Test
    public void aStreamWithoutFiguresFailsOnceThenShowsItsTitleAndDescriptionWithoutAsking() throws IOException {
        run = ScreenDriver.launch(Audio55867.class).webSounds(false);
        // The first request fetches the page, finds no figures and shows the failure toast instead
        // of the dialog.
        run.contextAction(6, 1);
        assertEquals("Unable to get the sound info", ShadowToast.getTextOfLatestToast());
        // Dialog 3 was not created by the failed first request.
        assertNull(shadowOf(run.screen()).getDialogById(3));

        run.contextAction(6, 1);
        // Still one request, because the stream's address was kept after the first failure.
        assertEquals(1, run.statusPageAsked.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", run.trackInfo(R.id.title_text));
        assertEquals("A radio", run.trackInfo(R.id.description_text));
        // No comment is shown for the stream.
        assertNull(run.trackInfo(R.id.comment_text));
    }
}
