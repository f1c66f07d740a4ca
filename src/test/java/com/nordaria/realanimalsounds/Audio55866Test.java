package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What only screen Audio55866 (Pets) does, started from the launcher: the context groups that
 * reach the cache and the player, and a live stream's figures in the track-info dialog. The jobs
 * it shares with Audio55867 are in Audio55866And55867Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55866Test {

    private ScreenDriver<Audio55866> run;
    private HttpServer server;
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);

    private ScreenDriver<Audio55866> launch() {
        return run = ScreenDriver.launch(Audio55866.class);
    }

    @After
    public void finish() {
        if (run != null) {
            run.finish();
        }
        slowDownloadGoesOn.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Saves a fresh list of the screen, which its manager then loads: Dog (asset), Woof (a web
     * file), Slow Woof (a web file whose second half is sent only when the test ends) and Radio
     * Pets (a live stream whose status page says 12 listeners).
     */
    private void savedListWithWebSounds() throws IOException {
        final byte[] woof = SetRingtoneServiceTest.read(RuntimeEnvironment.getApplication().getAssets().open("sounds/dog.wav"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, woof.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(woof, 0, woof.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/slow.wav")) {
                    slowDownloadGoesOn.await(10, TimeUnit.SECONDS);
                }
                out.write(woof, woof.length / 2, woof.length - woof.length / 2);
            } catch (InterruptedException | IOException e) {
                // the app went away
            }
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Good Dog</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();

        Playlist saved = new Playlist();
        saved.id = "Audio55866/playlist_5";
        saved.tracks.add(new AudioItem("dog.wav", "Dog", "Bark of a dog (placeholder tone)", AudioItem.TrackType.ASSET));
        saved.tracks.add(new AudioItem(url("/woof.wav"), "Woof", "", AudioItem.TrackType.REMOTE));
        saved.tracks.add(new AudioItem(url("/slow.wav"), "Slow Woof", "", AudioItem.TrackType.REMOTE));
        saved.tracks.add(new AudioItem(url("/stream"), "Radio Pets", "The pets' radio", AudioItem.TrackType.STREAM));
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), "Audio55866_playlist.json");
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws IOException {
        savedListWithWebSounds();
        launch().contextAction(6, 3);
        assertEquals("Radio Pets\n\nGood Dog", run.trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                run.trackInfo(R.id.shoutcast_text));
        assertEquals("The pets' radio", run.trackInfo(R.id.description_text));
    }

    @Test
    public void contextGroups14To18PlayPauseStopAndResetARow() {
        launch().contextAction(14, 1);
        assertEquals("Cat", run.player.getCurrentItem().title);
        run.contextAction(16, 1);
        assertTrue(run.player.isPaused());
        run.contextAction(15, 1);
        assertTrue(run.player.isPlaying());
        run.contextAction(17, 1);
        assertTrue(run.player.isStopped());
        run.contextAction(14, 2);
        run.contextAction(18, 2);
        assertFalse(run.player.hasTrack());
    }

    @Test
    public void contextGroups11To13And19GoThroughTheBoundCacheWhichTheScreenKeepsInLine() throws IOException {
        savedListWithWebSounds();
        launch();
        final String woof = url("/woof.wav");
        final String slow = url("/slow.wav");

        run.contextAction(12, 1);
        run.settleUntil("download", () -> run.cache.getCacheItem(woof).downloaded);
        run.contextAction(19, 1);
        run.settleUntil("delete", () -> !run.cache.getCacheItem(woof).downloaded);
        run.contextAction(11, 1);
        run.settleUntil("autoplay after the download", () -> run.service(AudioService.class) != null
                && run.service(AudioService.class).isPlaying());
        assertEquals("Woof", run.service(AudioService.class).getCurrentItem().title);

        // A cached file gone behind the cache's back is found when the screen comes back
        assertTrue(new File(run.cache.getFilePath(woof)).delete());
        run.controller.pause().stop().restart().resume();
        run.settle();
        assertFalse(run.cache.getCacheItem(woof).downloaded);

        run.contextAction(12, 2);
        run.settleUntil("slow download", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        run.contextAction(13, 2);
        run.settleUntil("cancel", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
    }
}
