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
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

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
 * Screen Audio55866 (Pets), started from the launcher. Its list is expandable: its manager builds
 * Dog, Cat and Parrot from the screen's arrays. Some tests start it on a saved list instead, whose
 * sounds a web server of the test serves.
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
        assertEquals("Dog", title(0));
        assertEquals("Parrot", title(2));
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        launch().tap(1);
        assertTrue(run.player.isPlaying());
        assertEquals("Cat", run.player.getCurrentItem().title);
        assertTrue(run.row(1).isActivated());
    }

    @Test
    public void theTransportButtonsDriveThePlayer() {
        launch().tap(0);
        run.click(R.id.pause);
        assertTrue(run.player.isPaused());
        run.click(R.id.play);
        assertTrue(run.player.isPlaying());
        run.click(R.id.next);
        assertEquals("Cat", run.player.getCurrentItem().title);
        run.click(R.id.prev);
        assertEquals("Dog", run.player.getCurrentItem().title);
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

    /** With repeat-all on, "All" is the checked item (the screen's switch had no case for it). */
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
        assertEquals("Listening to Cat", run.sharedText());
        run.chooseFromContextMenu(2, "Share");
        assertEquals("Listening to Parrot", run.sharedText());
    }

    @Test
    public void aRingtoneIsSetThroughTheWriteSettingsAndStoragePermissionSteps() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        run.allowWriteSettings(false);

        run.chooseFromContextMenu(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        ShadowActivity.IntentForResult settings = shadowOf(run.screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        run.allowWriteSettings(true);
        shadowOf(run.screen()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(run.screen()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run.screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run.settle();

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sounds/dog.wav");
    }

    @Test
    public void theNotificationAndAlarmSoundsAreSetAtOnceWhenThePermissionsAreHeld() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        run.chooseFromContextMenu(2, "Set as alarm sound");

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sounds/cat.wav");
        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sounds/parrot.wav");
    }

    @Test
    public void aLiveStreamCannotBeSetAndADeviceWithoutTelephonyIsOfferedNoRingtone() throws IOException {
        savedListWithWebSounds();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(3, "Set as notification sound");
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
        run.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Dog", run.trackInfo(R.id.title_text));
        assertEquals("Bark of a dog (placeholder tone)", run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.artist_text));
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
        Audio55866 before = run.screen();

        run.rotate();

        assertNotSame(before, run.screen());
        assertEquals("Cat", title(1));
        assertEquals(3, run.list().getAdapter().getItemCount());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cat", run.trackInfo(R.id.title_text));
    }
}
