/*
 * Tests Playlist on its own, without a screen or service. The cases are index movement under each
 * repeat mode, getItem bounds, id-only versus full equality, a round trip through a JSON file with
 * PlaylistLoader, and PlaylistExpander building tracks from the app's resource arrays. list()
 * makes small playlists whose items are ASSET tracks titled with the upper-cased uri.
 */
package com.nordaria.realanimalsounds;

import static com.nordaria.realanimalsounds.Playlist.AdvanceReason.MANUAL;
import static com.nordaria.realanimalsounds.Playlist.RepeatMode.OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies the private file storage, the assets and the resource
     * arrays.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, String... uris) {
        Playlist p = new Playlist();
        p.id = id;
        for (String uri : uris)
            p.tracks.add(new AudioItem(uri, uri.toUpperCase(), null, AudioItem.TrackType.ASSET));
        return p;
    }

    @Test
    public void moveToNextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("p", "a", "b", "c");
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            // -1 means no current track, so the first moveToNext goes to index 0 in every mode.
            p.setCurrentIndex(-1);
            p.moveToNext(MANUAL);
            assertEquals(mode.name(), 0, p.getCurrentIndex());
            p.moveToNext(MANUAL);
            assertEquals(mode.name(), 1, p.getCurrentIndex());
            p.setCurrentIndex(2);
            p.moveToNext(MANUAL);
            // At the last index (2), OFF stays where it is, while every other mode wraps to 0.
            assertEquals(mode.name(), mode == OFF ? 2 : 0, p.getCurrentIndex());
            p.previous();
            // OFF steps back from 2 to 1; the other modes, now at 0, wrap back to the last index,
            // 2.
            assertEquals(mode.name(), mode == OFF ? 1 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            p.previous();
            // From index 0, OFF stays at 0 and the other modes wrap to 2.
            assertEquals(mode.name(), mode == OFF ? 0 : 2, p.getCurrentIndex());
        }
    }

    @Test
    public void getItemGivesNullForABadIndex() {
        Playlist p = list("p", "a");
        assertNull(p.getItem(-1));
        assertNull(p.getItem(1));
        assertEquals("a", p.getItem(0).uri);
        assertNull(new Playlist().getCurrentItem());
    }

    @Test
    public void matchesIsTheSameIdAndSameAsTheSameTracksToo() {
        Playlist p = list("p", "a", "b");
        // matches compares only ids, so "p" with no tracks matches "p" with two.
        assertTrue(p.matches(list("p")));
        assertFalse(p.matches(list("q", "a", "b")));
        assertFalse(p.matches(null));
        assertTrue(p.sameAs(list("p", "a", "b")));
        // sameAs also compares the tracks in order, so the reversed list differs.
        assertFalse(p.sameAs(list("p", "b", "a")));
        // indexOf finds an equal track that comes from another list, at its position 1 here.
        assertEquals(1, p.indexOf(list("q", "b").getItem(0)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(p.getItem(0), AudioItem.empty()));
    }

    @Test
    public void aWrittenListReadsBackTheSame() throws IOException {
        // Sets fields beyond the id and the tracks, including a year on one track, so the round
        // trip checks that they are kept.
        Playlist p = list("Audio55857/playlist_0", "cow.wav", "pig.wav");
        p.name = "Farm";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.album = "Barn";
        p.createdAt = 5;
        p.getItem(1).year = "2020";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
        writer.write(context, "list.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "list.json");
        Playlist q = reader.getPlaylist(context);
        assertTrue(q.sameAs(p));
        // The loader stamps the file on write, and the reader reads the same timestamp back.
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals("Farm", q.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Barn", q.album);
        assertEquals(5, q.createdAt);
        assertEquals("2020", q.getItem(1).year);
    }

    @Test
    public void aPlaylistEntryExpandsIntoItsTracksUnlessCancelled() throws IOException {
        // Audio55857's arrays hold an entry that expands, and Audio55864's hold none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio55857_track_types, R.array.Audio55857_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio55864_track_types, R.array.Audio55864_track_files));

        Playlist p = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio55857_track_files,
                R.array.Audio55857_track_titles, R.array.Audio55857_track_descriptions,
                R.array.Audio55857_track_types).build();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            titles.add(item.title);
            assertTrue(item.isAsset());
            // Opening every asset shows that audioFolder plus uri names a real asset; an
            // IOException fails the test.
            context.getAssets().open(p.audioFolder + "/" + item.uri).close();
        }
        // The Audio55857 arrays expand to these four tracks in this order.
        assertEquals(Arrays.asList("Cow", "Pig", "Sheep", "Rooster"), titles);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        cancelled.cancel();
        // An expander that was cancelled first adds no tracks, even from the full arrays.
        assertEquals(0, cancelled.expand(p.files, p.titles, p.descriptions, p.trackTypes).build().size());
    }
}
