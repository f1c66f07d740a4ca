/*
 * Drives the audio cache service under Robolectric by sending the intents a screen sends and then
 * waiting for the matching local broadcast. setUp points java.io.tmpdir at a temporary folder and
 * registers one receiver that records every cache broadcast. It also creates the cache service and
 * starts an HTTP server on a free local port that serves .mp3 paths, an HTML page and 404s. After
 * each send, await loops over three steps until a condition holds: it idles the main looper, runs
 * pump to hand queued started intents to their services, and re-checks. tearDown destroys every
 * created service, stops the server and restores java.io.tmpdir.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache's jobs, each started as the screens start it (the AudioCache.action intents, or the
 * bound calls through ServiceBinder), with the app's own services run as Android runs them: one
 * instance per class, started by the intents the app sends. Tracks come from an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, extra and broadcast name in these tests is built from this package prefix; E
     * adds the "extra." part.
     */
    private static final String P = "com.nordaria.realanimalsounds.";
    private static final String E = P + "extra.";
    /**
     * Only the length matters: the download test compares the saved file's size to it. reply sends
     * it in 40 writes (39 of 1024 bytes and one of 64).
     */
    private static final byte[] SOUND = new byte[40000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private AudioCacheService service;
    /**
     * One controller per service class name, as Android keeps one instance per service; pump
     * reuses these and tearDown destroys them.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Started intents for classes that pump does not run, kept so a test can check they were sent.
     */
    private final List<Intent> elsewhere = new ArrayList<>();
    /**
     * Filled in arrival order; received returns the first match, so tests clear it before waiting
     * for an action a second time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * A cached pool, so a slow response never holds up another request.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private String tmpdir;
    /**
     * Raised before each delivered command, so the start ids run 1, 2, 3 and so on across the
     * test.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // On a device java.io.tmpdir is the app's cache folder; here it is a fresh folder.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Set before startCacheService runs below, so the service sees the temporary folder from
        // its creation on.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent carrying categories matches only if the filter lists each of them, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = startCacheService();
        // Port 0 lets the system pick a free port, and url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                // Paths under /slow/ pause 50 ms after each 1 kB piece, about 2 s for the 40
                // pieces, so a cancel can land mid-download.
                reply(exchange, 200, "audio/mpeg", SOUND, path.startsWith("/slow/") ? 50 : 0);
            } else if (path.equals("/page")) {
                reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
            } else {
                reply(exchange, 404, "text/plain", new byte[0], 0);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop(0);
        serverThreads.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Sends the body in 1 kB pieces, pausing between them when asked, until the client leaves. */
    private static void reply(HttpExchange exchange, int code, String type, byte[] body, int pauseMillis)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server there is no body (0 would mean chunked), which is used
        // for the empty 404 body.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                // Sleeping 0 ms returns at once, so only slow paths are paced.
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    private AudioCacheService startCacheService() {
        // Created but never started: intents reach it only through pump.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registered under its class name, so pump hands cache intents to this same instance
        // instead of building a second one.
        running.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a screen sends from its context menu (groups 11, 12 and 19). */
    private void send(String action, String uri, PendingIntent autoplayIntent) {
        // Robolectric only records this explicit intent as started; pump is what delivers it.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(E + "FROM_URI", uri);
        if (autoplayIntent != null) {
            // The autoplay flag is set only together with a pending intent to send.
            intent.putExtra(E + "AUTOPLAY", true);
            intent.putExtra(E + "AUTOPLAY_INTENT", autoplayIntent);
        }
        app.startService(intent);
    }

    /** Hands each started intent to the running instance of its service, creating it first. */
    private void pump() throws Exception {
        Intent intent;
        // Each call removes the oldest recorded intent, so the loop also delivers intents that
        // services start while handling earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Only the cache classes and FileDownloader are run; anything else is recorded in
                // elsewhere and skipped.
                if (!name.startsWith(P + "AudioCache") && !name.equals(P + "FileDownloader")) {
                    elsewhere.add(intent);
                    continue;
                }
                // The first intent for a class builds and creates its service by reflection, and
                // later intents reuse it.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give about 10 s, plus the work done, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            // Runs main-thread work queued so far; pump then delivers any intents that work
            // started.
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + what);
    }

    private Intent await(String broadcast) throws Exception {
        await(broadcast, () -> received(broadcast) != null);
        return received(broadcast);
    }

    /**
     * Returns the first broadcast with the given action in arrival order, or null if none arrived.
     */
    private Intent received(String broadcast) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    private int notificationsShown() {
        // Counts the notifications currently posted, as recorded by the shadow manager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** A track the record holds as downloaded, with its file in the cache folder. */
    private File cachedTrack(String uri) throws IOException {
        // Marks the record as holding a finished download, then creates an empty file at the path
        // the service gives for the URI.
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setDownloaded(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this fails if the path is
        // already taken.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolderAndMarksItDownloaded() throws Exception {
        String uri = url("/sounds/cow.mp3");
        send("DOWNLOAD", uri, null);
        Intent downloaded = await("DOWNLOADED");

        File file = new File(downloaded.getStringExtra(E + "TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(E + "FROM_URI"));
        // The file has to sit directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(SOUND.length, file.length());
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Resolving the item's file name yields the same path as the broadcast's TO_PATH.
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertEquals(0, notificationsShown());
    }

    @Test
    public void downloadWithAutoplaySendsTheAutoplayIntent() throws Exception {
        // AudioService is not a class pump runs, so when the pending intent is sent it ends up in
        // elsewhere.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        send("DOWNLOAD", url("/sounds/dog.mp3"), PendingIntent.getService(app, 0, play, 0));
        await("DOWNLOADED");
        // Waited for separately, since the autoplay intent can arrive after DOWNLOADED.
        await("autoplay intent", () -> !elsewhere.isEmpty());
        assertEquals(P + "audio.action.PLAY", elsewhere.get(0).getAction());
    }

    @Test
    public void downloadOfACachedTrackAnswersAlreadyInCacheAndLeavesNoNotification() throws Exception {
        String uri = url("/sounds/cat.mp3");
        File file = cachedTrack(uri);
        send("DOWNLOAD", uri, null);
        Intent answer = await("ALREADY_IN_CACHE");

        assertEquals(file.getPath(), answer.getStringExtra(E + "TO_PATH"));
        // Answering from the cache moves the item from DOWNLOADED to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // No FileDownloader controller means no download service was ever created.
        assertTrue(running.get(P + "FileDownloader") == null);
        // The "Downloading" notification is only for a download that is started.
        assertEquals(0, notificationsShown());
    }

    @Test
    public void refusedMimeTypeAndFailedRequestEndInError() throws Exception {
        // "/page" answers with an HTML content type; "/missing.ogg" does not end in .mp3, so the
        // server answers 404.
        for (String path : new String[] {"/page", "/missing.ogg"}) {
            // Cleared so that await sees this round's ERROR rather than the previous round's.
            broadcasts.clear();
            String uri = url(path);
            send("DOWNLOAD", uri, null);
            await("ERROR");
            CacheItem item = service.getCacheItem(uri);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.downloaded);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertEquals(0, notificationsShown());
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() throws Exception {
        String uri = url("/sounds/hen.mp3");
        File file = cachedTrack(uri);
        send("DELETE", uri, null);
        Intent deleted = await("DELETED");

        assertEquals(uri, deleted.getStringExtra(E + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);

        // A delete that ends after the service is destroyed still answers DELETED.
        String other = url("/sounds/sheep.mp3");
        File otherFile = cachedTrack(other);
        broadcasts.clear();
        // Called directly, then the service is destroyed before any looper work runs; the DELETED
        // broadcast must still arrive.
        service.deleteCachedFile(other);
        // Removed from running so tearDown does not destroy it a second time.
        running.remove(AudioCacheService.class.getName()).destroy();
        assertEquals(other, await("DELETED").getStringExtra(E + "FROM_URI"));
        assertFalse(otherFile.exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("/slow/horse.mp3");
        send("DOWNLOAD", uri, null);
        // Waiting for DOWNLOADING makes sure the transfer is under way before the cancel.
        await("DOWNLOADING");
        service.cancelDownload(uri);
        await("cancelled state", () -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor a ".tmp" file for the path may be left behind.
        assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
        assertTrue(received("DOWNLOADED") == null);
        assertEquals(0, notificationsShown());
    }

    @Test
    public void savedRecordIsLoadedBackAfterARestart() throws Exception {
        String uri = url("/sounds/pig.mp3");
        // Picks which record file the service's items belong to, here the same name SAVE_CACHE
        // writes.
        service.setCurrentFile("audio_cache.dat");
        cachedTrack(uri);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(E + "FILENAME"));

        // A new process: no service and no registered maps.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Clears the static registration for that name, so the only way back is loading from the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = startCacheService();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(E + "FILENAME", "audio_cache.dat");
        app.startService(load);
        // The registration reappearing marks the end of the load.
        await("loaded record", () -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        service.setCurrentFile("audio_cache.dat");

        assertTrue(service.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void screenConnectionMergesTheOldRecordAndDeletesItsFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://example.com/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.setDownloaded("http://example.com/old.mp3", true);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio55857_cache.dat"))) {
            old.write(out);
        }

        // What each screen's cache connection does once bound; a track is queued in between.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
        bound.setCurrentFile("audio_cache.dat");
        bound.setStatus("http://example.com/new.mp3", CacheItem.CacheState.QUEUED);
        bound.mergeAndDelete("Audio55857_cache.dat");
        // The old record file disappearing marks the end of the merge.
        await("merge", () -> !app.getFileStreamPath("Audio55857_cache.dat").exists());

        assertTrue(bound.getCacheItem("http://example.com/old.mp3").downloaded);
        // new.mp3 is not in the old record, so its QUEUED state survives the merge.
        assertEquals(CacheItem.CacheState.QUEUED, bound.getCacheItem("http://example.com/new.mp3").state);
        // The merged item is visible through the static map for the current file as well.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").hasItem("http://example.com/old.mp3"));
    }

    @Test
    public void overCapacityTheOldestFileIsDeleted() throws Exception {
        File oldest = cachedTrack("http://example.com/first.mp3");
        File next = cachedTrack("http://example.com/second.mp3");
        // Two entries already exist, so the loop starts at 2 and fills the map to exactly the
        // default size.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://example.com/" + i + ".mp3", CacheItem.CacheState.READY);
        }
        assertTrue(oldest.exists());
        // One entry past capacity evicts the oldest entry, and its file is deleted with a DELETED
        // broadcast.
        service.setStatus("http://example.com/one-more.mp3", CacheItem.CacheState.READY);
        Intent deleted = await("DELETED");

        assertEquals("http://example.com/first.mp3", deleted.getStringExtra(E + "FROM_URI"));
        assertFalse(oldest.exists());
        assertFalse(service.hasItem("http://example.com/first.mp3"));
        // Only the oldest is evicted; the second cached track keeps its file.
        assertTrue(next.exists());
    }

    @Test
    public void mapCreatesEntriesOnStatusTellsEachChangeAndMergesTheOtherMapOverItself() {
        List<String> told = new ArrayList<>();
        // A map of capacity 10; the second argument is not needed here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, state) -> told.add(key + " " + state);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // Setting the same state again produces no second notice, so "a" is reported once.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // setDownloaded creates "b", reported with its starting state NONE.
        map.setDownloaded("b", true);
        assertTrue(map.hasItem("a") && map.hasItem("b"));
        assertEquals(Arrays.asList("a QUEUED", "b NONE"), told);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheItem.CacheState.ERROR);
        other.setStatus("c", CacheItem.CacheState.READY);
        // Items from the other map replace same-key items here: "b" takes ERROR and is no longer
        // cached, "a" stays and "c" is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("a"));
        assertEquals(CacheItem.CacheState.ERROR, map.getState("b"));
        assertFalse(map.isCached("b"));
        assertEquals(CacheItem.CacheState.READY, map.getState("c"));
    }
}
