/*
 * Drives the player through intents the way a screen does. setUp creates SoundboardService with a
 * START intent for player type 1 and takes the AudioService behind its binder. It then registers a
 * receiver for the player's broadcasts and gives the service a three-track playlist with auto-play
 * off. Every command goes through send, which clears the recorded broadcasts, starts the command
 * on the current controller and idles the main looper, so actions() shows only what that command
 * caused. ShadowMediaPlayer treats every source as a 3000 ms track that is ready at once, so
 * advancing the looper clock moves the playback position and reaches track ends predictably.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player driven as the screens drive it: bound through SoundboardService with the START
 * action, handed a playlist, then sent the actions its getters return; the screens' receiver
 * filter records the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.nordaria.realanimalsounds.";
    /**
     * Idling this long from a track's start reaches its end.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service controller created, all destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * The controller commands are sent to; the autoplay test swaps in a bare AudioService.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is a 3 s track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));

        Intent bind = new Intent(PREFIX + "soundboard.action.START", null, context, SoundboardService.class);
        // The type asked for on the bind intent; it appears again on the STATE_CHANGED broadcast
        // in the first test.
        bind.putExtra(PREFIX + "extra.PLAYER_TYPE", 1);
        ServiceController<SoundboardService> soundboard = Robolectric.buildService(SoundboardService.class, bind).create();
        controller = soundboard;
        started.add(soundboard);
        // serviceRef holds the service itself, which is cast to the player the screens talk to.
        service = (AudioService) ((ServiceBinder) soundboard.get().onBind(bind)).serviceRef.get();

        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // Without the default category, intents that carry it would not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = newPlaylist();
        service.setPlaylist(playlist);
        // Set directly as well, so the service holds type 1 whatever the bind intent did.
        service.playerType = 1;
        // With auto-play off and repeat off, the end of a track stops playback.
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Destroyed, so the managers' static hooks reach no service of an earlier test.
        for (ServiceController<?> c : started)
            c.destroy();
    }

    /**
     * Three file tracks. The screens' asset tracks take the same path once opened, but closing an
     * AssetFileDescriptor under Robolectric on JDK 17 needs java.io opened to the test JVM
     * (--add-opens java.base/java.io=ALL-UNNAMED in the surefire argLine).
     */
    private static Playlist newPlaylist() {
        Playlist p = new Playlist();
        // The same id the autoplay test passes as PLAYLIST_ID.
        p.id = "Audio55857/playlist_0";
        for (String name : new String[] {"cow", "duck", "goat"})
            p.tracks.add(new AudioItem("/sdcard/sounds/" + name + ".ogg", name, "", AudioItem.TrackType.FILE));
        return p;
    }

    private void send(String action) {
        send(new Intent(action, null, context, service.getClass()));
    }

    private void play(int index) {
        // The play action together with an index; the same intent resumes a paused track when the
        // index is the current one.
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        send(intent);
    }

    private void send(Intent intent) {
        broadcasts.clear();
        // Every command uses start id 1 and flags 0.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work due now without moving the clock.
        idle(0);
    }

    private static void idle(int millis) {
        // Moves the looper's clock, which also moves the shadow player's position and fires its
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcast actions since the last command, without the position ticks. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Drops the prefix, so "…broadcast.STATE_CHANGED" becomes "STATE_CHANGED", which is
            // then suffixed with its state extra.
            String action = intent.getAction().substring((PREFIX + "broadcast.").length());
            if (!action.equals("POSITION_CHANGED"))
                actions.add(action.equals("STATE_CHANGED")
                        ? action + ":" + intent.getStringExtra(PREFIX + "extra.STATE") : action);
        }
        return actions;
    }

    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, playlist.getCurrentIndex());
        // Compares the service's current item to the playlist entry with areSame.
        assertTrue(AudioItem.areSame(playlist.getItem(index), service.getCurrentItem()));
    }

    @Test
    public void playsTheChosenTrackPausesResumesAndStops() {
        play(1);
        assertPlaying(1);
        assertEquals("duck", service.getNowPlayingText());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:PLAYING"), actions());
        // The third broadcast, STATE_CHANGED, carries the player type.
        assertEquals(1, broadcasts.get(2).getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));

        idle(1000);
        // After 1000 ms of the fake clock the position is 1000.
        assertEquals(1000, service.getPosition());
        Intent tick = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", tick.getAction());
        assertEquals(1000, tick.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));

        send(service.getPauseAction());
        idle(1000);
        assertTrue(service.isPaused());
        // The position stays at 1000 while paused, even though 1000 ms more passed.
        assertEquals(1000, service.getPosition());
        assertEquals(List.of("STATE_CHANGED:PAUSED"), actions());

        // The Play button sends the current index: the paused track resumes where it was.
        play(playlist.getCurrentIndex());
        idle(500);
        assertPlaying(1);
        // 1000 before the pause plus 500 after resuming gives 1500, so the track resumed rather
        // than restarted.
        assertEquals(1500, service.getPosition());
        assertEquals(List.of("STATE_CHANGED:PLAYING"), actions());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // With no track loaded the position is -1.
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:STOPPED"), actions());
    }

    @Test
    public void nextAndPreviousStepThroughTheListAndStopAtTheEndWithRepeatOff() {
        play(0);
        send(service.getNextAction());
        assertPlaying(1);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:PLAYING"), actions());
        send(service.getPreviousAction());
        assertPlaying(0);
        // At the first track previous plays it again; past the last, next stops.
        send(service.getPreviousAction());
        assertPlaying(0);
        play(2);
        send(service.getNextAction());
        assertTrue(service.isStopped());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:STOPPED"), actions());

        // With repeat all, both ends wrap.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        send(service.getNextAction());
        assertPlaying(0);
        send(service.getPreviousAction());
        assertPlaying(2);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Off, auto-play off: stop.
        play(0);
        // Cleared after play so that only the broadcasts from the end of the track are checked.
        broadcasts.clear();
        idle(TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:STOPPED"), actions());

        // Off, auto-play on: the next track, and a stop after the last.
        service.setAutoPlay(true);
        play(1);
        // Track 1 ends after 3000 ms and track 2 starts; when track 2 ends it is the last one, so
        // playback stops.
        idle(TRACK_MILLIS);
        assertPlaying(2);
        idle(TRACK_MILLIS);
        assertTrue(service.isStopped());
        service.setAutoPlay(false);

        // One track: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        broadcasts.clear();
        idle(TRACK_MILLIS);
        assertPlaying(1);
        // The same track starting over has position 0.
        assertEquals(0, service.getPosition());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:PLAYING"), actions());

        // All tracks: the next one, wrapping after the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(TRACK_MILLIS);
        assertPlaying(0);
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnError() {
        // An asset that is not there, and a stream whose source fails.
        playlist.tracks.add(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        playlist.tracks.add(new AudioItem("http://127.0.0.1:9/radio", "Radio", "", AudioItem.TrackType.STREAM));
        // Makes setting this URL as a data source throw, giving the stream an open failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/radio"), new IOException("refused"));

        for (int index = 3; index <= 4; index++) {
            // Playing track 0 first means each failing track replaces a playing one.
            play(0);
            play(index);
            assertTrue(service.isStopped());
            assertFalse(service.hasTrack());
            // The error is the last broadcast after the failed play.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
            assertEquals(context.getString(R.string.player_error_open, playlist.getItem(index).title),
                    error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void theAutoplayIntentAfterADownloadLoadsItsListThenPlays() {
        // The download's PendingIntent goes to AudioService itself, which does not hold the list.
        controller = Robolectric.buildService(AudioService.class).create();
        started.add(controller);
        service = controller.get();
        Intent load = new Intent(PREFIX + "Audio55857.PlaylistManager.action.LOAD")
                .setClassName(context, PREFIX + "Audio55857_PlaylistManager");
        Intent autoplay = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        autoplay.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        autoplay.putExtra(PREFIX + "extra.PLAYER_TYPE", 1);
        autoplay.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio55857/playlist_0");
        autoplay.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + "Audio55857.PlaylistManager.");
        autoplay.putExtra(PREFIX + "extra.TITLE", "goat");
        // The pending intent the player sends to get its list loaded.
        autoplay.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        send(autoplay);
        // With no list it stays stopped; sending the load intent is all it does.
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

        // The manager hands the loaded list to the hook from its worker thread.
        Playlist loaded = newPlaylist();
        // Called from the test thread; idle(0) then runs the work it queued for the main thread.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertTrue(service.isPlaying());
        assertSame(loaded, service.getPlaylist());
        // The TRACK_INDEX extra, 2, becomes the list's current index.
        assertEquals(2, loaded.getCurrentIndex());

        // The same list loaded again gets the playing track as its current one.
        Playlist reloaded = newPlaylist();
        AudioService.onPlaylistLoaded(reloaded);
        idle(0);
        assertEquals(2, reloaded.getCurrentIndex());
        // A second load of the same list does not replace the one playing; only its current index
        // is set.
        assertSame(loaded, service.getPlaylist());

        // A manager that cannot load the list ends the request in an ERROR naming the track.
        autoplay.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio55857/playlist_1");
        send(autoplay);
        // The failure broadcast uses the prefix the autoplay intent named, plus
        // "broadcast.PLAYLIST_NOT_LOADED".
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(PREFIX + "Audio55857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        idle(0);
        // The message names the TITLE extra, "goat".
        assertEquals(context.getString(R.string.player_error_playlist_not_loaded, "goat"),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void timeFormatterGivesMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is 59.999 s and is cut down to 59 s, not rounded up to a minute.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75500));
        // 725000 ms is 725 s, which is 12 minutes and 5 seconds, with the seconds padded to two
        // digits.
        assertEquals("12:05", TimeFormatter.format(725000));
    }
}
