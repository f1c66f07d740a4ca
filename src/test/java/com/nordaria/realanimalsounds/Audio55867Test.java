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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen Audio55867 (Jungle Animals), started from the launcher. Its list is expandable: its
 * manager builds Monkey, Elephant and Parrot from the screen's arrays. The track-info tests start
 * it on a saved list instead: Monkey (asset), Radio Jungle (a live stream whose server's status
 * page says 12 listeners), Quiet Radio (a stream whose server answers 404) and Drums (a file
 * tagged with artist, album and genre).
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
        assertEquals("Monkey", title(0));
        assertEquals("Parrot", title(2));
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        launch().tap(1);
        assertTrue(run.player.isPlaying());
        assertEquals("Elephant", run.player.getCurrentItem().title);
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
        assertEquals("Elephant", run.player.getCurrentItem().title);
        run.click(R.id.prev);
        assertEquals("Monkey", run.player.getCurrentItem().title);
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
        run.click(R.id.indicator_repeat);
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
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
        assertEquals("Listening to Elephant", run.sharedText());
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

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sounds/monkey.wav");
    }

    @Test
    public void theNotificationAndAlarmSoundsAreSetAtOnceWhenThePermissionsAreHeld() throws IOException {
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        run.chooseFromContextMenu(2, "Set as alarm sound");

        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sounds/elephant.wav");
        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sounds/parrot.wav");
    }

    @Test
    public void aLiveStreamCannotBeSetAndADeviceWithoutTelephonyIsOfferedNoRingtone() throws IOException {
        savedListWithStreamsAndATaggedFile();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch();
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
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
        assertEquals("Monkey", run.trackInfo(R.id.title_text));
        assertEquals("Chatter of a monkey (placeholder tone)", run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.genre_text));
        assertNull(run.trackInfo(R.id.comment_text));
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
        Audio55867 before = run.screen();

        run.rotate();

        assertNotSame(before, run.screen());
        assertEquals("Elephant", title(1));
        assertEquals(3, run.list().getAdapter().getItemCount());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Elephant", run.trackInfo(R.id.title_text));
    }
}
