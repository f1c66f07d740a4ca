/*
 * Runs the track-info tasks as a screen would: each is built with a listener, executed, and then
 * finished with finish(), which waits for the background result and lets it reach the listener on
 * the main thread. RemoteInfoLoader is pointed at a local HttpServer that serves a stream's status
 * page. It is checked for the figures it parses and for the error codes it reports when a page has
 * no figures, returns an HTTP error or gets no answer. FileInfoTask reads tags from the shadowed
 * MediaMetadataRetriever and hands a different result type to each kind of listener. Every
 * listener writes into told in call order, so the tests assert on positions in that list.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks, run as the screens run them: built with a listener, then executed. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The current test's server; stopServer stops it after each test, and the error test also
     * stops it between cases.
     */
    private HttpServer server;
    /**
     * Every callback of every listener in a test, in the order they arrived.
     */
    private final List<Object> told = new ArrayList<>();

    /** A stream server whose /7.html answers with the given status and page. */
    private String streamServer(final int status, final String page) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body's length is sent as the content length, so the loader reads exactly that
            // page.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL ends in /stream while only /7.html answers, so the loader must find the status
        // page on the stream's host and port on its own.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task to its end, its result delivered on the main thread as in the app. */
    private static void finish(MetadataLoadTask<?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens' listener (Audio55857 and most siblings). */
    private final MetadataLoadListener screenListener = new MetadataLoadListener() {
        @Override
        public void onMetadataLoaded(MediaInfo info) {
            told.add(info);
        }

        @Override
        public void onHtmlError(String html) {
            told.add("html error " + html);
        }
    };

    /**
     * The comma-separated figures are read in order as current listeners 12, online 1, peak 40,
     * maximum 100, unique 9 and bitrate 128; the rest, commas included, is the song title, with
     * &amp; decoded to &.
     */
    @Test
    public void aStreamStatusPageGivesItsFigures() throws Exception {
        String stream = streamServer(200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Lion &amp; Co, Roar</body></html>");

        RemoteInfoLoader loader = new RemoteInfoLoader(screenListener);
        loader.execute(stream);
        finish(loader);

        MediaInfo info = (MediaInfo) told.get(0);
        assertEquals(1, told.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Lion & Co, Roar", info.getSongTitle());
    }

    /**
     * The DownloadListener receives each failure as its code and the stream URL. For a page with
     * no figures (-1) the screens' listener gets an HTML error followed by MediaInfo.empty(),
     * which is why told ends up holding three entries from only two runs.
     */
    @Test
    public void aFailureIsReportedWithTheStreamAndItsCodeAndEndsInNoInfo() throws Exception {
        final List<String> errors = new ArrayList<>();
        RemoteInfoLoader.DownloadListener helper = new RemoteInfoLoader.DownloadListener() {
            @Override
            public void onInfoLoaded(MediaInfo info) {
                errors.add("loaded");
            }

            @Override
            public void onError(String html, int code) {
                errors.add(code + " " + html);
            }
        };
        // A page with no figures: -1
        String stream = streamServer(200, "<html><body>It works!</body></html>");
        RemoteInfoLoader loader = new RemoteInfoLoader(helper);
        loader.execute(stream);
        finish(loader);
        loader = new RemoteInfoLoader(screenListener);
        loader.execute(stream);
        finish(loader);
        stopServer();
        // An HTTP error page: -3
        String missing = streamServer(404, "<html><body>Not found</body></html>");
        loader = new RemoteInfoLoader(helper);
        loader.execute(missing);
        finish(loader);
        stopServer();
        // Cleared so the @After stopServer does not stop the same server a second time.
        server = null;
        // No answer: -2, which is no page, so the screens' listener hears of no HTML error
        int closedPort;
        // The socket is closed straight away, so nothing listens on that port and the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String silent = "http://127.0.0.1:" + closedPort + "/stream";
        loader = new RemoteInfoLoader(helper);
        loader.execute(silent);
        finish(loader);
        loader = new RemoteInfoLoader(screenListener);
        loader.execute(silent);
        finish(loader);

        assertEquals("-1 " + stream, errors.get(0));
        assertEquals("-3 " + missing, errors.get(1));
        assertEquals("-2 " + silent, errors.get(2));
        assertEquals("html error " + stream, told.get(0));
        assertSame(MediaInfo.empty(), told.get(1));
        assertSame(MediaInfo.empty(), told.get(2));
        assertEquals(3, told.size());
    }

    /**
     * lion.mp3 has a title, artist and genre but no album; bad.mp3 makes the retriever throw. Each
     * listener kind receives its own result type.
     */
    @Test
    public void aFileTellsItsTagsToEachKindOfListener() throws Exception {
        DataSource tagged = DataSource.toDataSource("/sdcard/lion.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lion");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leo");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Wild");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        MetadataListener tagListener = new MetadataListener() {
            @Override
            public void onMetadataLoaded(TrackInfo info) {
                told.add(info);
            }
        };
        MetadataLoadTask.Listener itemListener = new MetadataLoadTask.Listener() {
            @Override
            public void onMetadataLoaded(Object metadata) {
                told.add(metadata);
            }

            @Override
            public void onMetadataFailed() {
                told.add("failed");
            }
        };

        for (MetadataLoadTask<String> task : new FileInfoTask[] {new FileInfoTask(tagListener),
                new FileInfoTask(itemListener), new FileInfoTask(screenListener)}) {
            task.execute("/sdcard/lion.mp3");
            finish(task);
        }
        for (MetadataLoadTask<String> task : new FileInfoTask[] {new FileInfoTask(tagListener),
                new FileInfoTask(itemListener)}) {
            task.execute("/sdcard/bad.mp3");
            finish(task);
        }

        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals("Leo", info.artist);
        assertEquals("Wild", info.genre);
        assertNull(info.album);
        AudioItem item = (AudioItem) told.get(1);
        assertEquals("Lion", item.title);
        assertEquals("Leo", item.artist);
        // A file has no stream figures
        assertSame(MediaInfo.empty(), told.get(2));
        // For bad.mp3, the MetadataListener gets null and the item listener gets onMetadataFailed.
        assertNull(told.get(3));
        assertEquals("failed", told.get(4));
    }
}
