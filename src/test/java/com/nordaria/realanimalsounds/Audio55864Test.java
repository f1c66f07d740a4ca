/*
 * Tests Audio55864 through ScreenDriver. Each test launches the screen with web sounds set up,
 * acts on a row through its context menu, and checks what the screen shares or shows in its
 * track-info dialog. The driver is kept in a field so the @After method can finish it however a
 * test ends.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only screen Audio55864 (Sea Animals) does, on the web sounds of
 * {@link ScreenDriver#webSounds}; its jobs are in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55864Test {

    private ScreenDriver<Audio55864> run;

    @After
    public void finish() {
        run.finish();
    }

    /** It was shared as the bare "Listening to " (the fallback tested the formatted text). */
    @Test
    public void aSoundWithNeitherTitleNorAddressIsSharedUnderTheAppsName() throws IOException {
        run = ScreenDriver.launch(Audio55864.class).webSounds(true);
        run.chooseFromContextMenu(5, "Share");
        // The sound at row 5 is shared with the app's name after "Listening to ".
        assertEquals("Listening to Real Animal Sounds", run.sharedText());
    }

    @Test
    public void trackInfoOfAFileShowsTheTagsItHas() throws IOException {
        // The tags are registered on the shadow retriever for this path before the screen
        // launches, so the retriever returns them when it reads the file.
        DataSource shell = DataSource.toDataSource("/sdcard/shell.wav");
        ShadowMediaMetadataRetriever.addMetadata(shell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sea");
        ShadowMediaMetadataRetriever.addMetadata(shell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run = ScreenDriver.launch(Audio55864.class).webSounds(true);
        // Opens the track info for the sound at row 6, the file whose tags were registered above.
        run.contextAction(6, 4);
        assertEquals("Shell", run.trackInfo(R.id.title_text));
        assertEquals("The Sea", run.trackInfo(R.id.artist_text));
        assertEquals("2001", run.trackInfo(R.id.year_text));
        // No album tag was registered, so the album field reads back null.
        assertNull(run.trackInfo(R.id.album_text));
        // The description comes from the sound itself, not from the file's tags.
        assertEquals("The sea in a shell", run.trackInfo(R.id.description_text));
    }
}
