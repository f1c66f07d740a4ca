/*
 * Owns one MediaPlayer and walks a Playlist. Start commands play, pause, stop or step through
 * tracks, and the end of a track moves on according to the repeat mode and auto-play. Every change
 * is announced through LocalBroadcastManager. When a play request names a list the service does
 * not hold, it fires the request's load PendingIntent and waits. The list's manager then calls the
 * static onPlaylistLoaded from its worker thread, and notifyServices moves that call onto each
 * live service's main-thread handler. All instance state is read and written on the main thread;
 * only the runningServices registry is shared across threads, under its own lock.
 */
package com.nordaria.realanimalsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of the playlist a screen hands it, one at a time, with a MediaPlayer: assets
 * through the playlist's audio folder, local files by path and remote URIs by URL. The screens
 * bind it (through SoundboardService) and drive it with the actions getPlayAction() and its
 * siblings return; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * The screens read these through getPlayAction() and its siblings and send them with
     * startService.
     */
    private static final String ACTION_PLAY = "com.nordaria.realanimalsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.nordaria.realanimalsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.nordaria.realanimalsounds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.nordaria.realanimalsounds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.nordaria.realanimalsounds.audio.action.NEXT";

    static final String EXTRA_PLAYER_TYPE = "com.nordaria.realanimalsounds.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.nordaria.realanimalsounds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.nordaria.realanimalsounds.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.nordaria.realanimalsounds.extra.TITLE";
    private static final String EXTRA_STATE = "com.nordaria.realanimalsounds.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.nordaria.realanimalsounds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.nordaria.realanimalsounds.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.nordaria.realanimalsounds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.nordaria.realanimalsounds.broadcast.ERROR";

    /** POSITION_CHANGED is sent this often while a track plays. */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * PLAYING is also the state while a track is still preparing; prepared tells the two apart.
     */
    private enum State { STOPPED, PLAYING, PAUSED }

    /** The services alive in this process, told by the managers' static hooks. */
    private static final List<AudioService> runningServices = new ArrayList<AudioService>();

    /** Player mode the screens set; 1 is the soundboard. Sent with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * OFF unless the screen sets a mode or a handed-over list carries one.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private State state = State.STOPPED;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; MediaPlayer start, pause and
     * getCurrentPosition are called only while it holds.
     */
    private boolean prepared;
    private AudioItem currentItem;

    // An autoplay request for a playlist this service does not hold yet, kept until its manager
    // has loaded it (onPlaylistLoaded) or answers that it could not.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    /**
     * Bound to the main looper, so the notifications posted by notifyServices and the position
     * ticks run on the same thread as the start commands.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every interval while the state is PLAYING. Any other state ends the chain,
     * and pause, stop and onDestroy remove a pending run outright.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                send(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        synchronized (runningServices) {
            runningServices.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (runningServices) {
            runningServices.remove(this);
        }
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // A list its manager hands over after this is not played.
        clearPendingRequest();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A request without the extra keeps the previous player type.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A missing index arrives as -1, which play turns into the first track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // A list id differing from the held list's id triggers a load, and so does any id
                // while no list is held; a request without an id plays from the held list.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    requestPlaylist(intent, playlistId, index);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // The cursor moves inside Playlist, and the track under it then plays from the
                    // start.
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // At the last track with repeat off the cursor stays, and playback ends as
                    // it would at the end of the track.
                    int index = playlist.getCurrentIndex();
                    // The cursor moves only if Playlist allows; the index comparison below tells
                    // whether it did.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    if (playlist.getCurrentIndex() != index) {
                        playTrack(playlist.getCurrentIndex());
                    } else {
                        stop();
                    }
                }
            }
        }
        // Not recreated after the process is killed; screens bind and start it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The list this service plays from, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list. A list that carries a repeat mode brings it along, so a fresh service
     * follows the mode the screen stored.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A list without a repeat mode, or a null list, leaves the current mode in place.
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /** With auto-play on, the end of a track moves on to the next one when repeat is off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** Nothing turns shuffle on: the service plays in list order. */
    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The play order of the held list, which a replacement list takes over. */
    public int[] getPlayOrder() {
        // Null while no list is held.
        return (playlist != null) ? playlist.playOrder : null;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Stopped, or nothing played yet. */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * A remote track is playing or paused, read from its URL rather than a local copy. Only a
     * stopped service has no loaded track.
     */
    public boolean isStreaming() {
        return state != State.STOPPED && currentItem.isRemote();
    }

    /** A track is loaded, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The loaded track, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the loaded track in milliseconds, -1 when no track is ready. */
    public int getPosition() {
        // Stays -1 while the track is preparing, even though the state already reads PLAYING.
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's title, or the no_track text when idle. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    /** Releases the loaded track and stops. */
    public void resetPlayback() {
        stop();
    }

    /**
     * Called by a playlist manager on its worker thread after a fresh LOAD. A service that holds
     * the same list marks its playing item as current in the loaded one; a service waiting to
     * autoplay a track of that list takes it and plays.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        notifyServices(playlist, true);
    }

    /**
     * Called by a playlist manager on its worker thread after an EXPAND, with the list as it was
     * before. A service that holds the same list marks its playing item as current in it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        notifyServices(playlist, false);
    }

    /**
     * The lock is held only while posting, and each service then handles the list on its own main
     * thread. A service destroyed after the post still runs the callback, but its pending request
     * has been cleared by then.
     */
    private static void notifyServices(final Playlist playlist, final boolean loaded) {
        synchronized (runningServices) {
            for (final AudioService service : runningServices) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.onPlaylistReturned(playlist, loaded);
                    }
                });
            }
        }
    }

    private void onPlaylistReturned(Playlist returned, boolean loaded) {
        // Only a fresh LOAD carrying the awaited id fulfils a pending autoplay, and the loaded
        // list replaces the held one before the track plays.
        if (loaded && pendingPlaylistId != null && returned != null && pendingPlaylistId.equals(returned.id)) {
            int index = pendingTrackIndex;
            clearPendingRequest();
            setPlaylist(returned);
            play(index);
        } else if (currentItem != null && playlist != null && playlist.matches(returned)) {
            int index = returned.indexOf(currentItem);
            if (index == -1)
                index = returned.indexOfUri(currentItem.uri);
            // -1 from both lookups leaves the returned list's cursor where it was.
            if (returned.isValidIndex(index))
                returned.setCurrentIndex(index);
        }
    }

    /**
     * The autoplay intent built after a download names a list this service does not hold: it
     * asks the list's manager to load it and plays the track once onPlaylistLoaded hands it over.
     * If the manager answers that it could not load the list, an ERROR names the track.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Unregisters any earlier receiver first, so at most one request is pending and the newest
        // one wins.
        clearPendingRequest();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Built now, because the request intent is gone by the time a failure is reported; a
        // missing title becomes an empty string in the message.
        final String notLoaded = getString(R.string.player_error_playlist_not_loaded,
                (title != null) ? title : "");

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Both action names are the manager's prefix plus a fixed suffix, e.g. prefix "p." gives
        // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // Having CATEGORY_DEFAULT in the filter lets the manager's broadcasts match whether or not
        // they carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either action cancels the pending request without looking at the broadcast's
                // extras.
                clearPendingRequest();
                sendError(notLoaded);
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);

        // The load result arrives later, through onPlaylistLoaded or through the receiver above.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingRequest();
            sendError(notLoaded);
        }
    }

    /**
     * Also run on success and in onDestroy, so the receiver never outlives the request it belongs
     * to.
     */
    private void clearPendingRequest() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the paused track. An index outside the
     * list plays the first track.
     */
    private void play(int index) {
        // No list, or an empty one, ignores the request without any broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A resume needs the paused state, the same cursor and the same track, so a list swapped
        // under a paused track restarts from the start instead.
        if (state == State.PAUSED && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            playTrack(index);
        }
    }

    /** Loads the track at index from the start and plays it. */
    private void playTrack(int index) {
        // A null item returns before anything changes, so the current track keeps playing.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the cursor moves, so its listeners no longer fire.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set first so that a later resume starts the player directly.
                prepared = true;
                // A pause that came while the track was being prepared keeps it paused.
                if (state == State.PLAYING) {
                    mp.start();
                    handler.post(positionUpdater);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                stopWithError(R.string.player_error_playback);
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                String assetName = item.uri;
                String audioFolder = playlist.audioFolder;
                // E.g. folder "dogs" and uri "bark.mp3" open "dogs/bark.mp3"; a null or empty
                // folder opens the uri as it is.
                if (audioFolder != null && audioFolder.length() > 0)
                    assetName = audioFolder + "/" + assetName;
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has returned.
                    afd.close();
                }
            } else {
                // A path and a URL both go to setDataSource(String); only the URL streams.
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // currentItem was set above, so the error message can name the track.
            stopWithError(R.string.player_error_open);
            return;
        }

        // Set before prepareAsync, because onPrepared starts playback only while the state is
        // still PLAYING.
        state = State.PLAYING;
        player.prepareAsync();
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        sendStateChanged();
    }

    /**
     * Before preparation ends, setting the state is enough: onPrepared starts the player when it
     * finishes.
     */
    private void resume() {
        state = State.PLAYING;
        if (prepared) {
            player.start();
            handler.post(positionUpdater);
        }
        sendStateChanged();
    }

    private void pause() {
        // Only a playing or still-preparing track can be paused; otherwise nothing is sent.
        if (state != State.PLAYING) {
            return;
        }
        state = State.PAUSED;
        handler.removeCallbacks(positionUpdater);
        if (prepared) {
            player.pause();
        }
        sendStateChanged();
    }

    private void stop() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out only when a track was loaded, but
        // STATE_CHANGED is sent even when the service was already stopped.
        boolean hadTrack = currentItem != null;
        currentItem = null;
        state = State.STOPPED;
        if (hadTrack) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        sendStateChanged();
    }

    /**
     * At the end of a track the repeat mode decides: one track plays it again, all tracks plays
     * the next one and wraps at the end, off plays the next one only with auto-play on and
     * otherwise stops.
     */
    private void onTrackCompleted() {
        if (playlist == null) {
            // A screen handed over no list while the track played.
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        switch (repeatMode) {
            case ONE_TRACK:
                playTrack(index);
                break;
            case ALL_TRACKS:
                // Wraps at the end, e.g. with 5 tracks, index 4 plays index 0.
                playTrack((index + 1) % playlist.size());
                break;
            default:
                // With repeat off the service stops at the last track, and it also stops after any
                // track when auto-play is off.
                if (autoPlay && playlist.isValidIndex(index + 1)) {
                    playTrack(index + 1);
                } else {
                    stop();
                }
                break;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Also reached from onDestroy, so a playing track stops with the service.
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void sendStateChanged() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state goes out as its enum name, e.g. "PAUSED".
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    /** Stops, then sends an ERROR with the message that names the track that failed. */
    private void stopWithError(int messageRes) {
        // Read before stop clears currentItem.
        String title = currentItem.title;
        stop();
        sendError(getString(messageRes, title));
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
