/*
 * Tests that Audio55865 asks for a stream's failing status page only once: the first track-info
 * request fetches it, and the second does not.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What only screen Audio55865 (Insects) does, on the web sounds of {@link ScreenDriver#webSounds};
 * its jobs are in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55865Test {

    private ScreenDriver<Audio55865> run;

    @After
    public void finish() {
        run.finish();
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsAddressAndIsNotAskedAgain() throws IOException {
        run = ScreenDriver.launch(Audio55865.class).webSounds(false);
        run.contextAction(6, 1);
        // After the failure, the track title shows the stream's address.
        assertEquals(run.url("/stream"), ((TextView) run.screen().findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, run.statusPageAsked.get());

        // The same action again must not raise the count above 1.
        run.contextAction(6, 1);
        assertEquals(1, run.statusPageAsked.get());
        assertEquals("Radio", run.trackInfo(R.id.title_text));
        // With no figures, the dialog shows no SHOUTCAST line.
        assertNull(run.trackInfo(R.id.shoutcast_text));
    }
}
