package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What only screen Audio55867 (Jungle Animals) does, started from the launcher: its track-info
 * dialog through Audio55867$15 to $18, with genre and comment. It runs on a saved list: Monkey
 * (asset), Radio Jungle (a live stream whose server's status page says 12 listeners), Quiet Radio
 * (a stream whose server answers 404) and Drums (a file tagged with artist, album and genre). The
 * jobs it shares with Audio55866 are in Audio55866And55867Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55867Test {

    private ScreenDriver<Audio55867> run;
    private HttpServer radio;
    private HttpServer quietRadio;
    private final AtomicInteger quietRadioAsked = new AtomicInteger();

    private ScreenDriver<Audio55867> launch() {
        return run = ScreenDriver.launch(Audio55867.class);
    }

    @After
    public void finish() {
        if (run != null) {
            run.finish();
        }
        if (radio != null) {
            radio.stop(0);
            quietRadio.stop(0);
        }
    }

    private void savedListWithStreamsAndATaggedFile() throws IOException {
        radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radio.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Jungle Drums</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        radio.start();
        quietRadio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        quietRadio.createContext("/", exchange -> {
            quietRadioAsked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        quietRadio.start();
        DataSource drums = DataSource.toDataSource("/sdcard/drums.mp3");
        ShadowMediaMetadataRetriever.addMetadata(drums, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Apes");
        ShadowMediaMetadataRetriever.addMetadata(drums, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Canopy");
        ShadowMediaMetadataRetriever.addMetadata(drums, MediaMetadataRetriever.METADATA_KEY_GENRE, "World");

        Playlist saved = new Playlist();
        saved.id = "Audio55867/playlist_6";
        saved.tracks.add(new AudioItem("monkey.wav", "Monkey", "Chatter of a monkey (placeholder tone)", AudioItem.TrackType.ASSET));
        saved.tracks.add(new AudioItem("http://127.0.0.1:" + radio.getAddress().getPort() + "/stream",
                "Radio Jungle", "The jungle's radio", AudioItem.TrackType.STREAM));
        saved.tracks.add(new AudioItem("http://127.0.0.1:" + quietRadio.getAddress().getPort() + "/stream",
                "Quiet Radio", "A radio that keeps its figures", AudioItem.TrackType.STREAM));
        saved.tracks.add(new AudioItem("/sdcard/drums.mp3", "Drums", "Drums in the trees", AudioItem.TrackType.FILE));
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), "Audio55867_playlist.json");
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndGenre() throws IOException {
        savedListWithStreamsAndATaggedFile();
        launch().contextAction(6, 3);
        assertEquals("Drums", run.trackInfo(R.id.title_text));
        assertEquals("The Apes", run.trackInfo(R.id.artist_text));
        assertEquals("Canopy", run.trackInfo(R.id.album_text));
        assertEquals("World", run.trackInfo(R.id.genre_text));
        assertNull(run.trackInfo(R.id.year_text));
        assertEquals("Drums in the trees", run.trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFiguresAsTheComment() throws IOException {
        savedListWithStreamsAndATaggedFile();
        launch().contextAction(6, 1);
        assertEquals("Radio Jungle\n\nJungle Drums", run.trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                run.trackInfo(R.id.comment_text));
        assertNull(run.trackInfo(R.id.shoutcast_text));
        assertEquals("The jungle's radio", run.trackInfo(R.id.description_text));
    }

    /**
     * A stream whose server gives no figures ends in the failure toast; asked again, it is not
     * fetched but shown with its title and description alone.
     */
    @Test
    public void aStreamWithoutFiguresFailsOnceThenShowsItsTitleAndDescriptionWithoutAsking() throws IOException {
        savedListWithStreamsAndATaggedFile();
        launch().contextAction(6, 2);
        assertEquals("Unable to get the sound info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(run.screen()).getDialogById(3));

        run.contextAction(6, 2);
        assertEquals(1, quietRadioAsked.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Quiet Radio", run.trackInfo(R.id.title_text));
        assertEquals("A radio that keeps its figures", run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.comment_text));
    }
}
