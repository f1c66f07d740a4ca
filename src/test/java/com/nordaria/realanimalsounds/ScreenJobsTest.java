/*
 * Drives each of the seven sound screens through the same user jobs, with JUnit running every test
 * once per Screen row that screens() returns and naming each run by the screen's class. Each test
 * first calls launch(), which stores the ScreenDriver in run so that finish() can close it after
 * the test. The test then taps, clicks, picks menu items or long-presses rows through that driver,
 * and reads the outcome from the driver's player, cache, menus, dialogs, toasts and shared
 * preferences. The Screen fields carry the only differences between the screens, and the tests
 * branch on them.
 */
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

import java.io.File;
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
 * The jobs of the seven sound screens: each test runs on every screen, started from the launcher.
 * Some run on the web sounds of {@link ScreenDriver#webSounds}. What only one screen does is in
 * Audio55864Test, Audio55865Test and Audio55867Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** What differs between the screens. */
    static final class Screen {
        /**
         * The activity class that ScreenDriver.launch starts; toString also uses its simple name
         * as the label of the parameterized run.
         */
        final Class<? extends Activity> type;
        /** Whether the list comes from the screen's manager, which has refresh expand it again. */
        final boolean expandable;
        /** Whether the screen handles the context groups 11 to 19 (cache and player). */
        final boolean playerGroups;
        /** The dialog field of a stream's figures: Audio55867's dialog has genre and comment. */
        final int figuresField;
        /**
         * The description that the track-info dialog is expected to show for the sound in row 0.
         */
        final String firstDescription;
        /** Its sounds' titles; each sound is an asset under sounds/ named after its title. */
        final String[] titles;

        /**
         * The varargs titles fix both how many rows the list has and their order, so a title's
         * index is also its row.
         */
        Screen(Class<? extends Activity> type, boolean expandable, boolean playerGroups, int figuresField,
                String firstDescription, String... titles) {
            this.type = type;
            this.expandable = expandable;
            this.playerGroups = playerGroups;
            this.figuresField = figuresField;
            this.firstDescription = firstDescription;
            this.titles = titles;
        }

        /**
         * Builds the asset path of a row's sound from its title, lower-cased: for Audio55857, row
         * 0 "Cow" gives "sounds/cow.wav".
         */
        String asset(int row) {
            return "sounds/" + titles[row].toLowerCase() + ".wav";
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * The "{0}" name pattern calls Screen.toString, so each run is reported under names such as
     * Audio55857.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Six screens show stream figures in shoutcast_text; only Audio55867 shows them in
        // comment_text.
        int shoutcast = R.id.shoutcast_text;
        return Arrays.asList(new Object[][] {
            {new Screen(Audio55857.class, true, true, shoutcast, "Moo of a cow (placeholder tone)",
                    "Cow", "Pig", "Sheep", "Rooster")},
            {new Screen(Audio55859.class, true, true, shoutcast, "Roar of a lion (placeholder tone)",
                    "Lion", "Wolf", "Bear")},
            {new Screen(Audio55861.class, true, true, shoutcast, "Hoot of an owl (placeholder tone)",
                    "Owl", "Crow", "Rooster")},
            {new Screen(Audio55864.class, false, true, shoutcast, "Song of a whale (placeholder tone)",
                    "Whale", "Dolphin", "Seal")},
            {new Screen(Audio55865.class, false, true, shoutcast, "Buzz of a bee (placeholder tone)",
                    "Bee", "Cricket", "Fly")},
            {new Screen(Audio55866.class, true, true, shoutcast, "Bark of a dog (placeholder tone)",
                    "Dog", "Cat", "Parrot")},
            {new Screen(Audio55867.class, true, false, R.id.comment_text, "Chatter of a monkey (placeholder tone)",
                    "Monkey", "Elephant", "Parrot")},
        });
    }

    /**
     * The screen description for the current run, injected by the parameterized runner through the
     * constructor.
     */
    private final Screen s;
    /**
     * Set by launch(); it stays null when a test fails before launching, which is why finish()
     * checks it.
     */
    private ScreenDriver<? extends Activity> run;

    public ScreenJobsTest(Screen screen) {
        s = screen;
    }

    /**
     * Assigns and returns in one step so a test can chain its first action, as in launch().tap(1).
     */
    private ScreenDriver<? extends Activity> launch() {
        return run = ScreenDriver.launch(s.type);
    }

    /**
     * Runs after every test, including failed ones, so that a driver left open cannot affect the
     * next run.
     */
    @After
    public void finish() {
        if (run != null) {
            run.finish();
        }
    }

    /**
     * Assumes each row view is a TextView whose text is the sound's title.
     */
    private String title(int row) {
        return ((TextView) run.row(row)).getText().toString();
    }

    /**
     * Reads REPEAT_MODE from the preference file named after SoundBoardActivity; the null default
     * means the screen has not saved a mode yet.
     */
    private String repeatPreference() {
        return run.app.getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null);
    }

    /**
     * The adapter's count must equal the number of titles, and each row must show its title in the
     * same order.
     */
    @Test
    public void theListShowsTheScreensSounds() {
        launch();
        assertEquals(s.titles.length, run.list().getAdapter().getItemCount());
        for (int row = 0; row < s.titles.length; row++) {
            assertEquals(s.titles[row], title(row));
        }
    }

    /**
     * Row 1 is tapped so the test can also show that the activation mark sits only on the tapped
     * row and not on row 0.
     */
    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        launch().tap(1);
        assertTrue(run.player.isPlaying());
        assertEquals(s.titles[1], run.player.getCurrentItem().title);
        assertTrue(run.row(1).isActivated());
        assertFalse(run.row(0).isActivated());
    }

    /**
     * The buttons are checked in a fixed order: play from row 0, pause, resume, next to row 1,
     * prev back to row 0, then stop.
     */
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

    /**
     * The mode starts as OFF, so three clicks go ONE_TRACK, ALL_TRACKS, OFF and return to the
     * start; each click must show its toast, set the player's mode and save the mode's name to the
     * preference.
     */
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

    /**
     * Once playback is stopped there is no current item, so goto_current_track can only report
     * that with a toast; choosing shuffle_mode_on at that point leaves the mode SEQUENTIAL.
     */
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

    /** With repeat-all on, "All" is checked (Audio55861's and Audio55866's switches had no case for it). */
    @Test
    public void theRepeatSubmenuSetsTheModeAndItsCheckedItemFollowsIt() {
        // Clicking the indicator while the mode is ALL_TRACKS moves it to OFF, so the menu's check
        // must move back to repeat_mode_off; the menu is read after each step.
        launch();
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        run.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getRepeatMode());
        assertEquals("ALL_TRACKS", repeatPreference());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        run.click(R.id.indicator_repeat);
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    /** Only an expandable list has the refresh item. */
    @Test
    public void refreshShowsItsSpinnerUntilTheListIsExpandedAgain() {
        // Audio55864 and Audio55865 have no refresh item, so findItem gives null for them and the
        // rest of the test is skipped.
        MenuItem refresh = launch().optionsMenu().findItem(R.id.refresh);
        assertEquals(s.expandable, refresh != null);
        if (s.expandable) {
            // The player plays the last sound, from a list of the same id in the other order.
            int last = s.titles.length - 1;
            run.tap(last);
            // With three titles, last is 2; the reversed list puts that sound at index 0 with
            // current index 0 and keeps the player's list id.
            Playlist reversed = new Playlist();
            reversed.id = run.player.getPlaylist().id;
            for (int row = last; row >= 0; row--)
                reversed.tracks.add(run.player.getPlaylist().getItem(row));
            reversed.setCurrentIndex(0);
            run.player.setPlaylist(reversed);

            // The handler is called on the same MenuItem that was looked up, so its action view,
            // which shows the spinner, can be checked while the work is still pending.
            run.screen().onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            // Once pending work has run, the spinner must be gone and the player's current index
            // must be 2 again, that is, the sound's position in the screen's own order.
            run.settle();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(s.titles.length, run.list().getAdapter().getItemCount());
            assertEquals(last, run.player.getPlaylist().getCurrentIndex());
        }
    }

    /**
     * With nothing playing, the menu shares the app's name; after tapping row 1 it shares that
     * title; a long-press on row 2 shares row 2's title, not the title that is playing.
     */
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

    /**
     * The steps run in order: write settings is denied, then the explanation dialog is confirmed,
     * then the system settings screen opens for this package, then the screen returns and asks for
     * storage, then storage is granted.
     */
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
        // The result comes back as RESULT_CANCELED, yet the flow goes on to ask for storage, so
        // the screen decides from whether write settings is now allowed, not from the result code.
        shadowOf(run.screen()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(run.screen()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run.screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run.settle();

        // Row 0's asset must now be the default ringtone, stored under the public Ringtones
        // folder.
        SetRingtoneServiceTest.assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, s.asset(0));
    }

    /**
     * With storage granted and write settings not denied, both choices must take effect with no
     * dialog or permission request in between.
     */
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

    /**
     * A device with no phone type must leave "Set as ringtone" out of the menu, so only three
     * entries remain, with the notification sound first; row 1 of the web sounds is a live stream,
     * which is refused with a toast.
     */
    @Test
    public void aLiveStreamCannotBeSetAndADeviceWithoutTelephonyIsOfferedNoRingtone() throws IOException {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch().webSounds(true);
        ScreenDriver.storageMounted();
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        run.chooseFromContextMenu(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        run.row(0).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, menu.getCount());
        assertEquals("Set as notification sound", menu.getItemAtPosition(0).toString());
    }

    /**
     * Context group 6 on row 0 first shows a ProgressDialog; after pending work has run, the
     * track-info dialog is showing. An asset has no artist and no stream figures, so those fields
     * are expected to be null.
     */
    @Test
    public void trackInfoShowsTheProgressDialogThenTheSoundsTitleAndDescription() {
        launch();
        run.screen().onContextItemSelected(ScreenDriver.contextItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.titles[0], run.trackInfo(R.id.title_text));
        assertEquals(s.firstDescription, run.trackInfo(R.id.description_text));
        assertNull(run.trackInfo(R.id.artist_text));
        assertNull(run.trackInfo(s.figuresField));
    }

    /**
     * Row 1 of the web sounds is a stream whose server answers with a status page; the title field
     * joins the stream's name and the song that is playing with a blank line.
     */
    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws IOException {
        launch().webSounds(true);
        run.contextAction(6, 1);
        assertEquals("Radio\n\nMorning Song", run.trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                run.trackInfo(s.figuresField));
        // Only the screen's own figures field may be filled; the other of the two fields must stay
        // empty.
        assertNull(run.trackInfo(s.figuresField == R.id.shoutcast_text ? R.id.comment_text : R.id.shoutcast_text));
        assertEquals("A radio", run.trackInfo(R.id.description_text));
    }

    /**
     * On Audio55867, which does not handle these groups, group 14 plays nothing and the test ends
     * there. Otherwise 14 plays a row, 16 pauses, 15 resumes, 17 stops, and 18 after playing row 2
     * leaves the player with no track.
     */
    @Test
    public void contextGroups14To18PlayPauseStopAndResetARow() {
        launch().contextAction(14, 1);
        assertEquals(s.playerGroups, run.player.isPlaying());
        if (s.playerGroups) {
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
    }

    /**
     * In the web sounds, row 2 is call.wav and row 3 is slow.wav. On Audio55867, group 12 must
     * leave the cache state at NONE. Elsewhere 12 downloads, 19 deletes, 11 downloads and then
     * plays through AudioService, and 13 cancels a slow download.
     */
    @Test
    public void contextGroups11To13And19GoThroughTheCacheWhichTheScreenKeepsInLine() throws IOException {
        launch().webSounds(true);
        final String call = run.url("/call.wav");
        final String slow = run.url("/slow.wav");

        run.contextAction(12, 2);
        if (!s.playerGroups) {
            assertEquals(CacheItem.CacheState.NONE, run.cache.getCacheItem(call).state);
            return;
        }
        run.settleUntil("download", () -> run.cache.getCacheItem(call).downloaded);
        run.contextAction(19, 2);
        run.settleUntil("delete", () -> !run.cache.getCacheItem(call).downloaded);
        run.contextAction(11, 2);
        run.settleUntil("autoplay after the download", () -> run.service(AudioService.class) != null
                && run.service(AudioService.class).isPlaying());
        assertEquals("Call", run.service(AudioService.class).getCurrentItem().title);

        // A cached file gone behind the cache's back is found when the screen comes back
        assertTrue(new File(run.cache.getFilePath(call)).delete());
        // Taking the screen through pause, stop, restart and resume is what makes it check the
        // cache again, so the deleted file must be reported as no longer downloaded.
        run.controller.pause().stop().restart().resume();
        run.settle();
        assertFalse(run.cache.getCacheItem(call).downloaded);

        run.contextAction(12, 3);
        // The test waits for DOWNLOADING before group 13, so the cancel hits a running download
        // rather than one that has not started or has already finished.
        run.settleUntil("slow download", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        run.contextAction(13, 3);
        run.settleUntil("cancel", () -> run.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
    }

    /**
     * Choosing Up must start MainActivity and also finish the screen.
     */
    @Test
    public void upReturnsToTheLauncher() {
        launch().screen().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(run.screen()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(run.screen().isFinishing());
    }

    /**
     * One click sets ONE_TRACK, and the track-info dialog for row 1 is left open before rotating.
     */
    @Test
    public void aRotationKeepsTheListTheRepeatModeAndAnOpenTrackInfoDialog() {
        launch().click(R.id.indicator_repeat);
        run.contextAction(6, 1);
        Activity before = run.screen();

        run.rotate();

        // The rotation must create a new activity instance, while the list, the repeat mode with
        // its checked menu item, and the open dialog with row 1's title are all kept.
        assertNotSame(before, run.screen());
        assertEquals(s.titles[1], title(1));
        assertEquals(s.titles.length, run.list().getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, run.player.getRepeatMode());
        assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.titles[1], run.trackInfo(R.id.title_text));
    }
}
