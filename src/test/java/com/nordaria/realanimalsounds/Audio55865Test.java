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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio55865 (Insects), started from the launcher. Its list, Bee, Cricket and Fly,
 * is built from the screen's arrays (it is not expandable). Some tests hand the player this
 * screen's list with sounds that a web server of the test serves (the list is saved too, as the
 * player's autoplay reloads it); the screen takes that list over when it binds the player again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55865Test {

    private ScreenDriver<Audio55865> run;
    private HttpServer server;
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);
    private volatile int statusPageRequests;

    private ScreenDriver<Audio55865> launch() {
        return run = ScreenDriver.launch(Audio55865.class);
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
     * The player holds the screen's list as Bee (asset), Radio Hive (a live stream whose status
     * page says 12 listeners, or fails when statusPageWorks is false), Buzz (a web file) and Slow
     * Buzz (a web file sent only when the test ends), and the screen comes back to the front.
     */
    private void webSoundsOnThePlayer(boolean statusPageWorks) throws IOException {
        final byte[] buzz = SetRingtoneServiceTest.read(RuntimeEnvironment.getApplication().getAssets().open("sounds/bee.wav"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests++;
            if (statusPageWorks) {
                respond(exchange, "<html><body>12,1,40,100,9,128,Busy Bees</body></html>".getBytes("ISO-8859-1"), false);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.createContext("/buzz.wav", exchange -> respond(exchange, buzz, false));
        server.createContext("/slow.wav", exchange -> respond(exchange, buzz, true));
        server.start();

        Playlist web = new Playlist();
        web.id = "Audio55865/playlist_4";
        web.tracks.add(new AudioItem("bee.wav", "Bee", "Buzz of a bee (placeholder tone)", AudioItem.TrackType.ASSET));
        web.tracks.add(new AudioItem(url("/stream"), "Radio Hive", "A radio from the hive", AudioItem.TrackType.STREAM));
        web.tracks.add(new AudioItem(url("/buzz.wav"), "Buzz", "", AudioItem.TrackType.REMOTE));
        web.tracks.add(new AudioItem(url("/slow.wav"), "Slow Buzz", "", AudioItem.TrackType.REMOTE));
        new Playlist.PlaylistLoader(web).write(run.app, "Audio55865_playlist.json");
        run.player.setPlaylist(web);
        run.controller.pause().stop().restart().resume();
        run.settle();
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
        assertEquals("Bee", title(0));
        assertEquals("Fly", title(2));
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        launch().tap(1);
        assertTrue(run.player.isPlaying());
        assertEquals("Cricket", run.player.getCurrentItem().title);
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
        assertEquals("Cricket", run.player.getCurrentItem().title);
        run.click(R.id.prev);
        assertEquals("Bee", run.player.getCurrentItem().title);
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
    public void theOptionsMenuStopsSaysThereIsNoCurrentSoundToGoToAndHasNoRefreshForThisList() {
        launch().tap(0);
        assertNull(run.optionsMenu().findItem(R.id.refresh));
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
        run.click(R.id.indicator_repeat);
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningTextFromTheMenuAndFromARowsLongPress() {
        launch();
        run.chooseOption(R.id.share);
        assertEquals("Listening to Real Animal Sounds", run.sharedText());
        run.tap(1);
        run.chooseOption(R.id.share);
        assertEquals("Listening to Cricket", run.sharedText());
        run.chooseFromContextMenu(2, "Share");
        assertEquals("Listening to Fly", run.sharedText());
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

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sounds/bee.wav");
    }

    @Test
    public void theNotificationAndAlarmSoundsAreSetAtOnceWhenThePermissionsAreHeld() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        run.chooseFromContextMenu(2, "Set as alarm sound");

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sounds/cricket.wav");
        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sounds/fly.wav");
    }

    @Test
    public void aLiveStreamCannotBeSetAndADeviceWithoutTelephonyIsOfferedNoRingtone() throws IOException {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch();
        webSoundsOnThePlayer(true);
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        run.row(0).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, menu.getCount());
        assertEquals("Set as notification sound", menu.getItemAtPosition(0).toString());
    }

    @Test
    public void trackInfoShowsTheProgressDialogThenTheSoundsTitleAndDescription() {
        launch();
        run.screen().onContextItemSelected(ScreenDriver.contextItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bee", run.trackInfo(R.id.title_text));
        assertEquals("Buzz of a bee (placeholder tone)", run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.artist_text));
        assertNull(run.trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws IOException {
        launch();
        webSoundsOnThePlayer(true);
        run.contextAction(6, 1);
        assertEquals("Radio Hive\n\nBusy Bees", run.trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                run.trackInfo(R.id.shoutcast_text));
        assertEquals("A radio from the hive", run.trackInfo(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsAddressAndIsNotAskedAgain() throws IOException {
        launch();
        webSoundsOnThePlayer(false);
        run.contextAction(6, 1);
        assertEquals(url("/stream"), ((TextView) run.screen().findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, statusPageRequests);

        run.contextAction(6, 1);
        assertEquals(1, statusPageRequests);
        assertEquals("Radio Hive", run.trackInfo(R.id.title_text));
        assertNull(run.trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void contextGroups14To18PlayPauseStopAndResetARow() {
        launch().contextAction(14, 1);
        assertTrue(run.player.isPlaying());
        assertEquals("Cricket", run.player.getCurrentItem().title);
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
        launch();
        webSoundsOnThePlayer(true);
        final String buzz = url("/buzz.wav");
        final String slow = url("/slow.wav");

        run.contextAction(12, 2);
        run.settleUntil("download", () -> run.cache.getCacheItem(buzz).downloaded);
        run.contextAction(19, 2);
        run.settleUntil("delete", () -> !run.cache.getCacheItem(buzz).downloaded);
        run.contextAction(11, 2);
        run.settleUntil("autoplay after the download", () -> run.service(AudioService.class) != null
                && run.service(AudioService.class).isPlaying());
        assertEquals("Buzz", run.service(AudioService.class).getCurrentItem().title);

        // A cached file gone behind the cache's back is found when the screen comes back
        assertTrue(new File(run.cache.getFilePath(buzz)).delete());
        run.controller.pause().stop().restart().resume();
        run.settle();
        assertFalse(run.cache.getCacheItem(buzz).downloaded);

        run.contextAction(12, 3);
        run.settleUntil("slow download", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        run.contextAction(13, 3);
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
        Audio55865 before = run.screen();

        run.rotate();

        assertNotSame(before, run.screen());
        assertEquals("Cricket", title(1));
        assertEquals(3, run.list().getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, run.player.getRepeatMode());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cricket", run.trackInfo(R.id.title_text));
    }
}
