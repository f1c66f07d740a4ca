package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens Audio55859 (Wild Animals) and Audio55861 (Birds), each started from the launcher. Both
 * lists are expandable: the screen's manager builds three sounds from its arrays, the last two
 * from one playlist entry. Some tests start a screen on a saved list instead, whose sounds a web
 * server of the test serves.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio55859And55861Test {

    /** A screen, its sounds (each an asset under sounds/ named after its title) and its list's id. */
    static final class Screen {
        final Class<? extends Activity> type;
        final String[] titles;
        final String[] descriptions;
        final String playlistId;

        Screen(Class<? extends Activity> type, String playlistId, String[] titles, String[] descriptions) {
            this.type = type;
            this.playlistId = playlistId;
            this.titles = titles;
            this.descriptions = descriptions;
        }

        String asset(int row) {
            return "sounds/" + titles[row].toLowerCase() + ".wav";
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {new Screen(Audio55859.class, "Audio55859/playlist_1", new String[] {"Lion", "Wolf", "Bear"},
                    new String[] {"Roar of a lion (placeholder tone)", "Howl of a wolf (placeholder tone)",
                            "Growl of a bear (placeholder tone)"})},
            {new Screen(Audio55861.class, "Audio55861/playlist_2", new String[] {"Owl", "Crow", "Rooster"},
                    new String[] {"Hoot of an owl (placeholder tone)", "Caw of a crow (placeholder tone)",
                            "Crow of a rooster (placeholder tone)"})},
        });
    }

    private final Screen s;
    private ScreenDriver<? extends Activity> run;
    private HttpServer server;
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);

    public Audio55859And55861Test(Screen screen) {
        s = screen;
    }

    private ScreenDriver<? extends Activity> launch() {
        return run = ScreenDriver.launch(s.type);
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
     * Saves a fresh list of the screen, which its manager then loads: its first sound (asset), Call
     * (a web file) and Slow Call (a web file sent only when the test ends).
     */
    private void savedListWithWebSounds() throws IOException {
        final byte[] call = SetRingtoneServiceTest.read(RuntimeEnvironment.getApplication().getAssets().open(s.asset(0)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/call.wav", exchange -> respond(exchange, call, false));
        server.createContext("/slow.wav", exchange -> respond(exchange, call, true));
        server.start();

        Playlist saved = new Playlist();
        saved.id = s.playlistId;
        saved.tracks.add(new AudioItem(s.titles[0].toLowerCase() + ".wav", s.titles[0], s.descriptions[0], AudioItem.TrackType.ASSET));
        saved.tracks.add(new AudioItem(url("/call.wav"), "Call", "", AudioItem.TrackType.REMOTE));
        saved.tracks.add(new AudioItem(url("/slow.wav"), "Slow Call", "", AudioItem.TrackType.REMOTE));
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), s + "_playlist.json");
    }

    private void respond(HttpExchange exchange, byte[] body, boolean slow) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow) {
                slowDownloadGoesOn.await(10, TimeUnit.SECONDS);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException | IOException e) {
            // the app went away
        }
    }

    private String title(int row) {
        return ((TextView) run.row(row)).getText().toString();
    }

    private String repeatPreference() {
        return run.app.getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null);
    }

    @Test
    public void theListShowsTheScreensSounds() {
        launch();
        assertEquals(3, run.list().getAdapter().getItemCount());
        for (int row = 0; row < 3; row++) {
            assertEquals(s.titles[row], title(row));
        }
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        launch().tap(1);
        assertTrue(run.player.isPlaying());
        assertEquals(s.titles[1], run.player.getCurrentItem().title);
        assertTrue(run.row(1).isActivated());
        assertFalse(run.row(0).isActivated());
    }

    @Test
    public void theTransportButtonsDriveThePlayer() {
        launch().tap(0);
        run.click(R.id.pause);
        assertTrue(run.player.isPaused());
        run.click(R.id.play);
        assertTrue(run.player.isPlaying());
        run.click(R.id.next);
        assertEquals(s.titles[1], run.player.getCurrentItem().title);
        run.click(R.id.prev);
        assertEquals(s.titles[0], run.player.getCurrentItem().title);
        run.click(R.id.stop);
        assertTrue(run.player.isStopped());
    }

    @Test
    public void theRepeatIndicatorCyclesOffOneAllWithAToastAndKeepsTheMode() {
        launch();
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            run.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], run.player.getRepeatMode());
            assertEquals(modes[i].name(), repeatPreference());
        }
    }

    @Test
    public void theOptionsMenuStopsAndSaysThereIsNoCurrentSoundToGoTo() {
        launch().tap(0);
        run.chooseOption(R.id.stop);
        assertTrue(run.player.isStopped());
        run.chooseOption(R.id.goto_current_track);
        assertEquals("No current sound", ShadowToast.getTextOfLatestToast());
        run.chooseOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, run.player.getShuffleMode());
    }

    @Test
    public void theRepeatSubmenuSetsTheModeAndItsCheckedItemFollowsIt() {
        launch();
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        run.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getRepeatMode());
        assertEquals("ALL_TRACKS", repeatPreference());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        run.chooseOption(R.id.repeat_mode_single);
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheListIsExpandedAgain() {
        launch();
        MenuItem refresh = run.optionsMenu().findItem(R.id.refresh);
        run.screen().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, run.list().getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheListeningTextFromTheMenuAndFromARowsLongPress() {
        launch();
        run.chooseOption(R.id.share);
        assertEquals("Listening to Real Animal Sounds", run.sharedText());
        run.tap(1);
        run.chooseOption(R.id.share);
        assertEquals("Listening to " + s.titles[1], run.sharedText());
        run.chooseFromContextMenu(2, "Share");
        assertEquals("Listening to " + s.titles[2], run.sharedText());
    }

    @Test
    public void aRingtoneIsSetThroughTheWriteSettingsAndStoragePermissionSteps() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        run.allowWriteSettings(false);

        run.chooseFromContextMenu(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        ShadowActivity.IntentForResult settings = shadowOf(run.screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.nordaria.realanimalsounds", settings.intent.getDataString());

        run.allowWriteSettings(true);
        shadowOf(run.screen()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(run.screen()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run.screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run.settle();

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, s.asset(0));
    }

    @Test
    public void theNotificationAndAlarmSoundsAreSetAtOnceWhenThePermissionsAreHeld() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        run.chooseFromContextMenu(2, "Set as alarm sound");

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, s.asset(1));
        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, s.asset(2));
    }

    @Test
    public void trackInfoShowsTheProgressDialogThenTheSoundsTitleAndDescription() {
        launch();
        run.screen().onContextItemSelected(ScreenDriver.contextItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.titles[0], run.trackInfo(R.id.title_text));
        assertEquals(s.descriptions[0], run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.artist_text));
        assertNull(run.trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void contextGroups14To18PlayPauseStopAndResetARow() {
        launch().contextAction(14, 1);
        assertTrue(run.player.isPlaying());
        assertEquals(s.titles[1], run.player.getCurrentItem().title);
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
    public void contextGroups11To13And19GoThroughTheCacheWhichTheScreenKeepsInLine() throws IOException {
        savedListWithWebSounds();
        launch();
        final String call = url("/call.wav");
        final String slow = url("/slow.wav");

        run.contextAction(12, 1);
        run.settleUntil("download", () -> run.cache.getCacheItem(call).downloaded);
        run.contextAction(19, 1);
        run.settleUntil("delete", () -> !run.cache.getCacheItem(call).downloaded);
        run.contextAction(11, 1);
        run.settleUntil("autoplay after the download", () -> run.service(AudioService.class) != null
                && run.service(AudioService.class).isPlaying());
        assertEquals("Call", run.service(AudioService.class).getCurrentItem().title);

        // A cached file gone behind the cache's back is found when the screen comes back
        assertTrue(new File(run.cache.getFilePath(call)).delete());
        run.controller.pause().stop().restart().resume();
        run.settle();
        assertFalse(run.cache.getCacheItem(call).downloaded);

        run.contextAction(12, 2);
        run.settleUntil("slow download", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        run.contextAction(13, 2);
        run.settleUntil("cancel", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void upReturnsToTheLauncher() {
        launch().screen().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(run.screen()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(run.screen().isFinishing());
    }

    @Test
    public void aRotationKeepsTheListTheRepeatModeAndAnOpenTrackInfoDialog() {
        launch().click(R.id.indicator_repeat);
        run.contextAction(6, 1);
        Activity before = run.screen();

        run.rotate();

        assertNotSame(before, run.screen());
        assertEquals(s.titles[1], title(1));
        assertEquals(3, run.list().getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, run.player.getRepeatMode());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.titles[1], run.trackInfo(R.id.title_text));
    }
}
