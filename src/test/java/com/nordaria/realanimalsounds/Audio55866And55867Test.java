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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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
 * The jobs screens Audio55866 (Pets) and Audio55867 (Jungle Animals) share, each screen started
 * from the launcher. Both lists are expandable: the screen's manager builds three sounds from its
 * arrays, the last two from one playlist entry. What only one of them does is in Audio55866Test
 * and Audio55867Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio55866And55867Test {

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
            {new Screen(Audio55866.class, "Audio55866/playlist_5", new String[] {"Dog", "Cat", "Parrot"},
                    new String[] {"Bark of a dog (placeholder tone)", "Meow of a cat (placeholder tone)",
                            "Squawk of a parrot (placeholder tone)"})},
            {new Screen(Audio55867.class, "Audio55867/playlist_6", new String[] {"Monkey", "Elephant", "Parrot"},
                    new String[] {"Chatter of a monkey (placeholder tone)", "Trumpet of an elephant (placeholder tone)",
                            "Squawk of a parrot (placeholder tone)"})},
        });
    }

    private final Screen s;
    private ScreenDriver<? extends Activity> run;

    public Audio55866And55867Test(Screen screen) {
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

    /** With repeat-all on, "All" is the checked item (Audio55866's switch had no case for it). */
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

    /** On a saved list of the screen's first sound and a live stream. */
    @Test
    public void aLiveStreamCannotBeSetAndADeviceWithoutTelephonyIsOfferedNoRingtone() throws IOException {
        Playlist saved = new Playlist();
        saved.id = s.playlistId;
        saved.tracks.add(new AudioItem(s.titles[0].toLowerCase() + ".wav", s.titles[0], s.descriptions[0], AudioItem.TrackType.ASSET));
        saved.tracks.add(new AudioItem("http://127.0.0.1:9/stream", "Radio", "", AudioItem.TrackType.STREAM));
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), s + "_playlist.json");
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
        assertEquals(s.titles[0], run.trackInfo(R.id.title_text));
        assertEquals(s.descriptions[0], run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.artist_text));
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
