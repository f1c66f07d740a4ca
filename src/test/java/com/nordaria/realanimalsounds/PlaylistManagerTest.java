/*
 * Runs each of the seven playlist-manager IntentServices through LOAD, EXPAND, SAVE and CANCEL,
 * with one set of tests applied to every manager by a parameterized runner. Before each test, Base
 * registers a local broadcast receiver for the manager's five broadcast actions. It records each
 * broadcast as the action's last segment plus its STATUS extra, and got() drains that record.
 * Intents are built from the screen prefix and the shared extra keys. The resulting playlist and
 * status are read back through the manager's static accessors held in Manager, and the file
 * "<screen>_playlist.json" in app-private storage is written or read directly.
 */
package com.nordaria.realanimalsounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The seven playlist managers, driven by the intents their screens send, answering by local
 * broadcast.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /**
     * All extra keys share this prefix; unlike the actions and broadcasts, it carries no screen
     * name.
     */
    private static final String EXTRA = "com.nordaria.realanimalsounds.PlaylistManager.extra.";

    /** One manager and its own static helpers. */
    static class Manager {
        /**
         * Used as the prefix of the manager's actions, broadcasts, resource arrays and playlist
         * file, and, through toString, as the test's display name.
         */
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * Method references to each manager's static accessors, because the managers name them
         * differently (Audio55857 uses setPlaylist/getPlaylist/getStatus, the others
         * setCurrentPlaylist/getCurrentPlaylist/readStatus).
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> readStatus;

        Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
            this.screen = screen;
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.readStatus = readStatus;
        }

        @Override
        public String toString() {
            // The "{0}" name pattern of the parameters prints this, so each run is labelled by its
            // screen.
            return screen;
        }
    }

    /** The broadcasts caught, the intents a screen sends, and the list it hands its manager. */
    public abstract static class Base {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Filled by the receiver in arrival order and emptied by got().
         */
        final List<String> received = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, the action "...Audio55857.PlaylistManager.broadcast.ERROR" with
                // STATUS "ERROR_SAVING" is recorded as "ERROR ERROR_SAVING"; without a STATUS
                // extra it is recorded as just "ERROR".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        Manager m;
        String file;

        void listen(Manager manager) {
            m = manager;
            file = m.screen + "_playlist.json";
            // Clears the manager's static playlist so that a list left by an earlier test or
            // manager cannot carry into this one.
            m.setPlaylist.accept(null);
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction("com.nordaria.realanimalsounds." + m.screen + ".PlaylistManager.broadcast." + name);
            // An intent matches a filter only if the filter lists every one of the intent's
            // categories, so a broadcast sent with the default category needs it here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }

        @After
        public void stopListening() {
            // Each test registers a new receiver, so the old one is removed to keep it from
            // recording the broadcasts of later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }

        List<String> got() {
            // Copies, then clears, so that each assertion sees only the broadcasts sent since the
            // previous call.
            List<String> got = new ArrayList<>(received);
            received.clear();
            return got;
        }

        Intent intent(String action) {
            // The explicit component m.type routes the intent to the manager, and the
            // screen-specific action chooses the job.
            return new Intent("com.nordaria.realanimalsounds." + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
        }

        Intent load() {
            // A maximum age of 86400000 ms (one day) is why the file back-dated by two days in the
            // load test is refused as STALE.
            return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        }

        Intent expand() {
            // SAVE_AFTER_EXPANDING set to true is why a successful expand is followed by
            // PLAYLIST_SAVED.
            return intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        Intent save() {
            return intent("SAVE").putExtra(EXTRA + "FILENAME", file);
        }

        int array(String kind) {
            // Looks the array "<screen>_track_<kind>" up by name; an array that does not exist
            // gives 0.
            return app.getResources().getIdentifier(m.screen + "_track_" + kind, "array", app.getPackageName());
        }

        /** The empty list a screen hands its manager before EXPAND. */
        Playlist seed() {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            // Uses the same id as built(), so that the expanded seed and a built list carry the
            // same id.
            expander.id = m.screen + "/playlist_0";
            return expander.build();
        }

        /** The list a screen builds from its arrays. */
        Playlist built() {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = m.screen + "/playlist_0";
            return expander.addTracks(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        }

        void handle(Intent intent) {
            // Each call uses a new service instance that is created and then handed the intent
            // directly, as one IntentService job.
            Robolectric.buildIntentService(m.type, intent).create().handleIntent();
        }

        /** A CANCEL reaching the service (onStartCommand), then intent handled by the same instance. */
        void cancelThenHandle(Intent intent) {
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(m.type, intent).create();
            // The CANCEL reaches the instance through onStartCommand before handleIntent runs the
            // queued job, so the job is handled after the cancel.
            service.get().onStartCommand(intent("CANCEL"), 0, 1);
            service.handleIntent();
        }

        Playlist readFile() throws IOException {
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            // Reads the file from disk, so the tests compare what was written rather than the list
            // held in memory.
            reader.read(app, file);
            return reader.getPlaylist(app);
        }

        void writeFile(String text) throws IOException {
            // MODE_PRIVATE replaces any earlier content, which lets the test plant a back-dated or
            // unparsable file.
            try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs extends Base {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> managers() {
            // One parameter row per manager; each row becomes its own run of every test in Jobs.
            return Arrays.asList(new Object[][] {
                {new Manager("Audio55857", Audio55857_PlaylistManager.class, Audio55857_PlaylistManager::setPlaylist,
                        Audio55857_PlaylistManager::getPlaylist, Audio55857_PlaylistManager::getStatus)},
                {new Manager("Audio55859", Audio55859_PlaylistManager.class, Audio55859_PlaylistManager::setCurrentPlaylist,
                        Audio55859_PlaylistManager::getCurrentPlaylist, Audio55859_PlaylistManager::readStatus)},
                {new Manager("Audio55861", Audio55861_PlaylistManager.class, Audio55861_PlaylistManager::setCurrentPlaylist,
                        Audio55861_PlaylistManager::getCurrentPlaylist, Audio55861_PlaylistManager::readStatus)},
                {new Manager("Audio55864", Audio55864_PlaylistManager.class, Audio55864_PlaylistManager::setCurrentPlaylist,
                        Audio55864_PlaylistManager::getCurrentPlaylist, Audio55864_PlaylistManager::readStatus)},
                {new Manager("Audio55865", Audio55865_PlaylistManager.class, Audio55865_PlaylistManager::setCurrentPlaylist,
                        Audio55865_PlaylistManager::getCurrentPlaylist, Audio55865_PlaylistManager::readStatus)},
                {new Manager("Audio55866", Audio55866_PlaylistManager.class, Audio55866_PlaylistManager::setCurrentPlaylist,
                        Audio55866_PlaylistManager::getCurrentPlaylist, Audio55866_PlaylistManager::readStatus)},
                {new Manager("Audio55867", Audio55867_PlaylistManager.class, Audio55867_PlaylistManager::setCurrentPlaylist,
                        Audio55867_PlaylistManager::getCurrentPlaylist, Audio55867_PlaylistManager::readStatus)},
            });
        }

        private final Manager manager;

        public Jobs(Manager manager) {
            this.manager = manager;
        }

        @Before
        public void listen() {
            listen(manager);
        }

        @Test
        public void loadGivesAFreshFileAndNotAStaleMissingOrBrokenOne() throws Exception {
            Playlist saved = built();
            // A file written now carries the current time, so the first LOAD finds it fresh.
            new Playlist.PlaylistLoader(saved).write(app, file);
            handle(load());
            assertEquals(asList("PLAYLIST_LOADED"), got());
            assertTrue(saved.sameAs(m.getPlaylist.get()));
            assertEquals(PlaylistStatus.FRESH, m.readStatus.apply(app));

            JSONObject json = new JSONObject(new String(Files.readAllBytes(
                    app.getFileStreamPath(file).toPath()), "UTF-8"));
            // Rewrites the same JSON with its timestamp set two days back, beyond the one-day
            // limit, so the next LOAD gives STALE.
            writeFile(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
            handle(load());
            // Text that is not JSON gives ERROR_LOADING, and the deleted file then gives
            // NOT_FOUND; none of these three sends PLAYLIST_LOADED.
            writeFile("not a playlist");
            handle(load());
            app.deleteFile(file);
            handle(load());
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED NOT_FOUND"), got());
            // The status holds only the outcome of the last job, here the missing file.
            assertEquals(PlaylistStatus.NOT_FOUND, m.readStatus.apply(app));
        }

        @Test
        public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
            // The player plays the last track of the list as it was before.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // The player is created and started on the last track before the expand, so that the
            // final check can show the expanded list took over that track as current.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            Playlist before = built();
            player.get().setPlaylist(before);
            player.withIntent(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", before.size() - 1)).startCommand(0, 1);

            // The manager starts from the empty seed with the same id, which EXPAND fills from the
            // arrays.
            m.setPlaylist.accept(seed());
            handle(expand());
            // Runs what the expand posted to the main thread before the player is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            player.destroy();
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got());
            assertEquals(PlaylistStatus.SAVED, m.readStatus.apply(app));

            Playlist expanded = m.getPlaylist.get();
            assertEquals(m.screen + "/playlist_0", expanded.id);
            // one track per entry, and one per listed track of a "playlist" entry
            String[] titles = String.join("|", app.getResources().getStringArray(array("titles"))).split("\\|");
            assertEquals(titles.length, expanded.size());
            assertEquals(titles[titles.length - 1], expanded.getItem(titles.length - 1).title);
            // The saved file must hold the same list that the manager now holds.
            assertTrue(expanded.sameAs(readFile()));
            // The player was handed the expanded list, which holds its track as the current one.
            assertEquals(titles.length - 1, expanded.getCurrentIndex());
        }

        @Test
        public void saveWritesTheCurrentList() throws Exception {
            Playlist playlist = built();
            // The list is put straight into the manager; SAVE writes it, and the file read back
            // must match.
            m.setPlaylist.accept(playlist);
            handle(save());
            assertEquals(asList("PLAYLIST_SAVED"), got());
            assertEquals(PlaylistStatus.SAVED, m.readStatus.apply(app));
            assertTrue(playlist.sameAs(readFile()));
        }

        @Test
        public void cancelStopsTheLoad() throws Exception {
            // A valid, fresh file is in place, so the cancel is the only thing that can stop the
            // load.
            new Playlist.PlaylistLoader(built()).write(app, file);
            cancelThenHandle(load());
            assertEquals(asList("ERROR CANCELLED_LOADING"), got());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.readStatus.apply(app));
            // The playlist stays null, as listen left it, because the cancelled load set nothing.
            assertNull(m.getPlaylist.get());
        }

        @Test
        public void aCancelledExpandEndsInOneCancelledExpandingError() {
            // The manager holds a seed, so the expand can end only through the cancel.
            m.setPlaylist.accept(seed());
            cancelThenHandle(expand());
            // Exactly one broadcast: the cancelled expand sends neither PLAYLIST_EXPANDED nor
            // PLAYLIST_SAVED.
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), got());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.readStatus.apply(app));
        }

        @Test
        public void failuresAnswerErrorWithTheirStatus() {
            // This LOAD carries no filename, and EXPAND and SAVE find the manager holding no
            // playlist, since listen cleared it; each answers ERROR with its own status.
            handle(intent("LOAD"));
            handle(expand());
            handle(save());
            assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), got());
            // Only the last failure stays in the status.
            assertEquals(PlaylistStatus.ERROR_SAVING, m.readStatus.apply(app));
        }
    }
}
