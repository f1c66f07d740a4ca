package com.nordaria.realanimalsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordaria.realanimalsounds.Playlist.RepeatMode;
import com.nordaria.realanimalsounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the list arrives at
 * a method in this class.
 */
public class Audio55857 extends AndromoActivity
        implements android.view.View.OnClickListener
                    , PlaylistAdapter.AudioItemClickListener
                    , PlaylistAdapter.AudioContextMenuListener
{
    /**
     * Starts at -1 and is filled once in onCreate from AppStrings.getAppNameIndex; it is then
     * passed back to AppStrings.getAppName to build the fallback share text.
     */
    int channelId = -1;
    /**
     * Request code of a ringtone action waiting on a permission step: 1 ringtone, 2 notification,
     * 3 alarm. -1 means nothing is waiting; every path that finishes or abandons the chain sets it
     * back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the waiting ringtone action applies to, kept with
     * pendingRequestCode across the permission prompt and the system settings screen; -1 when
     * nothing is waiting.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int defaultFlagsAlt = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * checks it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before every bindService call so onStart does not bind twice while a connection is still
     * on its way, and so onStop unbinds even a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * The four menu flags below are all true here; each one gates both adding its context-menu
     * entry and acting on it when it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item stays in the options menu as an always-shown action or is
     * removed in onCreateOptionsMenu.
     */
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each tick of blinkTimer, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the asset error path use it to touch dialogs from metadata
     * callbacks.
     */
    private final Handler mainHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation captured at the end of onCreate; onPause compares the current rotation
     * against it to tell a rotation from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by onServiceConnected or refreshList, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarSwatch;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; read from the dialog in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    // Held while showing dialog
    String trackTitle, trackAlbum, trackArtist, trackYear;
    /**
     * Listener and bitrate lines for a live stream, built in showTrackInfo; empty for other
     * tracks, which hides that section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose information is being fetched. Non-null makes onPrepareDialog for the
     * progress dialog start a metadata task; it is stored in the saved state so the fetch restarts
     * after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once results arrive.
     */
    MetadataLoadTask pendingMetadataTask;
    /**
     * A stream URI that isNewStreamUri refuses to query; it is restored from and written to the
     * saved state.
     */
    volatile String lastBadStreamUri;
    /**
     * Last error text reported by the playback service; it is shown in the track-title view and
     * written to the saved state so it reappears after recreation.
     */
    private String statusText;

    private boolean playlistExpandable; // whether current playlist can be expanded
    private boolean pendingAutoPlay; // whether to play first song once we reconnect to Service after load
    private boolean retainingConfig; // whether the activity is retaining config
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu exists and a refresh action is wanted, otherwise null;
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view as a
     * progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh progress indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; set in onCreate when the track arrays
     * can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; cleared by the dialog's OK and
     * cancel handlers and restored from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already plays a matching list, onServiceConnected
     * replaces this with the service's instance so both share the current index.
     */
    private Playlist playlist;
    private CacheStatusReporter pendingCacheLoad;

    // Held for views that would otherwise be found every loop of progressUpdater
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Looked up lazily from R.id.track_title and reset to null in playTrackAt and onStop so the
     * next setStatusText looks it up again.
     */
    private TextView trackTitleView; // may hold text other than track title

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's and then performs any pending autoplay.
     */
    private android.content.ServiceConnection audioConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef gives the service
            // object, and the null check below guards the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Ensure that saved list is used.
            if (null != playlist) {
                if (null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply takes ours, with
                    // autoplay off so giving it the list does not start sound on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // If playlists match then the current track may have changed.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // autoPlayTrack takes priority over pendingAutoPlay and both are cleared, so a
                    // later reconnect does not start the track again. Example: launched with
                    // AutoPlayTrack 3, the first connect calls playTrackAt(3) and leaves
                    // autoPlayTrack at -1.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache data file and starts a
     * CacheSyncTask that checks every row's record against the disk.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is made current before the activity-specific file name is
            // passed to mergeAndDelete; the two calls are kept in this order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio55857_cache.dat");
            // The rows' cache records are then checked against the disk and the player; onStop
            // cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio55857.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * Each tick toggles the current-time view; while that view has not been looked up yet the tick
     * does nothing and blinkVisible is left unchanged.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself when playback
     * stops and must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the bar still
                    // receives the -1 and the label is reset to "0:00" instead of formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives playback service broadcasts and updates the list and the position widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing a playlist that matches
            // this one, so playback started from another screen does not move this screen's seek
            // bar or rows.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.nordaria.realanimalsounds.extra.STATE");
                intent.getIntExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);

                // Update the playlist tracks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast carries the new position; a missing extra gives 0, which sets
                    // the bar to the start and the label to the formatted value of 0.
                    int progress = intent.getIntExtra("com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.format(progress));
                }
            } else if ("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.nordaria.realanimalsounds.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the status text; an error broadcast without one
                // leaves the title view unchanged.
                String msg = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!"com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * list and is handed to the service, a missing saved list triggers an expansion, and an
     * expansion error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the match must be tested
                // against the list the service was given earlier. A service without any playlist
                // also counts, so it receives the new one.
                boolean trackIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The current modes are read before the swap and copied onto the new list, so a
                // saved list does not bring back an older repeat or shuffle setting.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot; when it is null the
                // activity keeps its old list and nothing else happens.
                Playlist newPlaylist = Audio55857_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInline(playlist);
                    refreshList();
                    // The loaded list, now carrying the current modes, is sent back to the manager
                    // to be written to the playlist file.
                    savePlaylist();

                    if (trackIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the loaded case, but without savePlaylist: expandPlaylist
                // already asks the manager to save after expanding.
                boolean trackIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio55857_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInline(playlist);
                    refreshList();

                    if (trackIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Done expanding playlist, so stop the progress indicator
                stopRefreshProgress();
            } else if ("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the service's current track when it plays the same playlist, then hands the
        // playlist to the service.
        private void setCurrentPlaylistInline(Playlist newPlaylist) {
            // With no bound service or no new list nothing is handed over.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    // Both callers assign the new list to the playlist field before calling, so
                    // this compares the service's list with the new one; when they are the same
                    // the index repair is skipped.
                    if (!servicePlaylist.sameAs(playlist)) {
                        // A service playing some other playlist is left untouched and is not given
                        // the new list.
                        if (!servicePlaylist.matches(newPlaylist)) {
                            return;
                        }
                        int newIndex = servicePlaylist.getCurrentIndex();
                        // If the service's index is -1 or does not point at its current item in the
                        // new list, the item is looked up in the new list, by item first and then
                        // by URI. Without a current item the index becomes -1 and is not applied.
                        if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                newIndex = newPlaylist.indexOf(audioItem);
                                if (newIndex == -1)
                                    newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            } else {
                                newIndex = -1;
                            }
                        }
                        // The -1 produced when no match is found fails isValidIndex, so the new
                        // list keeps whatever current index it had.
                        if (newPlaylist.isValidIndex(newIndex))
                            newPlaylist.setCurrentIndex(newIndex);
                    }
                    // The new list takes over the service's play order.
                    newPlaylist.playOrder = audioService.getPlayOrder();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 1;
            }
        }

    }

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * file on disk and, when the service plays this list, with the player state. It returns
     * whether any record was changed so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio55857 owner;

        @Override
        protected Boolean doInBackground(Void... cmd) {
            boolean changed = false;

            // Nothing is checked until both the playlist and the cache service exist; otherwise
            // the task returns false and the rows are not redrawn.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The two preferences are read once per run; with caching disabled no file is ever
                // found, so every record flagged as downloaded loses that flag.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean keepQueued = CachePreferences.isAutoDownloadEnabled();

                // With a bound playback service the pass also corrects playing, streaming and
                // paused states; the branch further down checks files only.
                if (owner.audioService != null) {
                    boolean serviceHoldsPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Only worry about the value if the right playlist is playing
                    AudioItem currentItem = serviceHoldsPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = owner.playlist.size();
                    // The cancel check stops the loop between tracks once onStop cancels the task.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Only tracks that already have a cache record are examined; tracks
                            // without one are skipped by the file checks.
                            if (owner.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                // A record flagged downloaded whose file cannot be found loses the
                                // flag. Example: a cached file deleted outside the app is marked
                                // not downloaded on the next pass.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String pathname = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the flag has the flag
                                    // restored when its file exists and is reset to NONE when it
                                    // does not; either way the pass counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cachingEnabled) {
                                            if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String pathname = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(pathname);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setDownloaded(audioUri, true);
                                        } else {
                                            // File has been deleted
                                            owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks are requested again, except
                                // those not downloadable and live streams.
                                if (keepQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!serviceHoldsPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reflect the service state on the current track
                            if (serviceHoldsPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else
                                if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String pathname = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cachingEnabled) {
                                            if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String pathname = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(pathname);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setDownloaded(audioUri, true);
                                        } else {
                                            // File has been deleted
                                            owner.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the pass changed a record, the task was not cancelled and
            // the list view still exists.
            if (changed && !isCancelled()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base activity, which calls this hook when it sets up the
        // screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is at most maxAge milliseconds old; PlaylistManagerReceiver handles the loaded and
     * not-loaded broadcasts that follow.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent svc = new Intent("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.action.LOAD", null, this, Audio55857_PlaylistManager.class);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55857_playlist.json");
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * Receives the metadata result, possibly off the main thread, and posts the dialog work to the
     * main handler. The pending fields are cleared first so a later onPrepareDialog for the
     * progress dialog does not start another fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final MediaInfo mi) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() { public void run() {
                removeDialog(3);
                String shoutcast = "";
                // Example: a track titled "Wolf" whose stream reports the song title "Howl" gets
                // "Wolf", a blank line and "Howl" as its title; with an empty song title or no
                // info only "Wolf" is used.
                if (mi != null && mi != MediaInfo.empty()) {
                    final String linefeed = System.getProperty("line.separator");
                    trackTitle = (mi.getSongTitle().length() > 0
                            ? audioItem.title + linefeed + linefeed + mi.getSongTitle()
                            : audioItem.title);
                    // The online flag selects the online or offline label; the remaining lines
                    // format the listener counts and bitrate from the same MediaInfo, one per
                    // line.
                    shoutcast = getString(mi.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
                            + getString(R.string.metadata_current_listeners, mi.currentListeners, mi.uniqueListeners) + linefeed
                            + getString(R.string.metadata_peak_listeners, mi.peakListeners) + linefeed
                            + getString(R.string.metadata_max_listeners, mi.maxListeners) + linefeed
                            + getString(R.string.metadata_bitrate, mi.bitrate);
                } else {
                    trackTitle = audioItem.title;
                }
                trackShoutcast = shoutcast;
                // Artist, album and year are always emptied here, so those sections of the dialog
                // stay hidden for tracks shown through this path.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStreamUri(audioItem.uri);
            }});
        }
    }

    /**
     * Stores the action and track first because the result can arrive later in
     * onRequestPermissionsResult or a dialog callback. With the permission already granted the
     * action runs at once and the pending pair is cleared.
     */
    private void ensureStoragePermission(final int requestCode, final int audioIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = audioIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, a confirm dialog comes first: OK requests
                // the permission with the stored code, while Cancel or dismissing clears the
                // pending pair so no action runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio55857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to ringtone types the same way as in
                // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm.
                case 1: setRingtoneOrSound(audioIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneOrSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneOrSound(audioIndex, RingtoneManager.TYPE_ALARM); break;
            }

            // Done with the pending item
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult continues the chain with the storage
     * permission; Cancel or dismissing clears the pending pair.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int audioIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = audioIndex;

        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Before Android M no runtime grant is needed, so the method returns true there; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean isValid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isValid = Settings.System.canWrite(this);
        return isValid;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no telephony, so the ringtone entry is
     * hidden and a ringtone request is refused; if the manager cannot be obtained the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

    /**
     * True when the service holds a playlist that matches ours, whether or not audio is
     * sounding.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Keeps the text in statusText so it can be saved and shown again, and writes it to the title
     * view when that view can be found.
     */
    private void setStatusText(String value) {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Routes the player buttons: pause and stop always go to the service when bound, previous and
     * next go to the service only while it plays this list, and play hands this list to the
     * service first.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, or none, previous and next only move this
                // list's current index and redraw the rows; nothing sounds.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list and told to play its current index, so play
                    // resumes from the highlighted row; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio55857.this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", position);
                    intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast with the new mode each time.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK
                                , getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS
                                , getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF
                                , getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the event name by lower-casing the activity type and appending "_event", giving
     * "soundboard_event".
     */
    private static String getEventName() {
        String activityTypeName = "Soundboard";
        return activityTypeName.toLowerCase() + "_event";
    }

    /**
     * Handles the options menu and returns whether the item was consumed; onOptionsItemSelected
     * passes unconsumed items to the superclass.
     */
    private boolean handleOptionsSelection(int itemId) {
        boolean itemChecked = false;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                }
                itemChecked = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemChecked = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            // The three repeat items count as handled only when a playlist exists; they change the
            // mode silently because no toast text is passed.
            case R.id.repeat_mode_off: {
                RepeatMode repeatMode = RepeatMode.OFF;
                itemChecked = (playlist != null);
                if (itemChecked)
                    setRepeatMode(repeatMode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                itemChecked = (playlist != null);
                if (itemChecked)
                    setRepeatMode(repeatMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                itemChecked = (playlist != null);
                if (itemChecked)
                    setRepeatMode(repeatMode, null);
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the rebuilt list arrives; the expansion itself finishes later through a
                // broadcast.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemChecked = true; // request is async, so return true
                break;

            case R.id.share: {
                String msg = "";
                // Share text prefers what the service reports as now playing, skipping the
                // placeholder no-track text, and appends the URI of a remote item. Example: now
                // playing "Lion" from a remote URI gives the listening-to text for "Lion", a
                // space, then that URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getListeningLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppStrings.getAppName(this, channelId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(share);

                itemChecked = true;
                break;
            }
        }

        return itemChecked;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(Audio55857.this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is requested. Each failed check shows its own toast; when all
     * pass, SetRingtoneService is started with the item, the playlist's audio folder and the type.
     */
    private void setRingtoneOrSound(int audioIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(audioIndex))
                    audioItem = playlist.getItem(audioIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this
                            , getString(R.string.unable_to_set_live_stream
                                , getRingtoneTypeName(ringtoneType))
                            , Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this
                            , R.string.unable_to_set_ringtone_on_wifi
                            , Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svc.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        svc.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this
                        , R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this
                    , R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int messageResId = R.string.unable_to_set_no_external_storage;
            String msg = getString(messageResId, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this
                , msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException, and every caller passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The expander
     * passed through the manager's static slot carries only the id, modes and owner class; the
     * arrays travel as resource ids in the intent, and the service is asked to save after
     * expanding.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55857_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio55857.this);
        // The same id is used when onCreate builds the list directly, so both paths produce the
        // same playlist identity.
        expander.id = "Audio55857/playlist_0";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55857_PlaylistManager.setPlaylist(expander.build());

        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55857_track_files);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55857_track_titles);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55857_track_descriptions);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55857_track_types);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55857_playlist.json");
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        // The indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // stops it.
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on the first call, restores
     * the saved scroll position and then runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55857);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (null != playlist) {
            if (null != audioService) {
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so sound already playing is never interrupted. Example: launched with
                // AutoPlayTrack 2 while the service plays another list, nothing starts and
                // autoPlayTrack is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean current = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a launch track and without pendingAutoPlay nothing is started here.
                    if (false == pendingAutoPlay) {
                        return;
                    }

                    boolean current = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                        playTrackAt(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The stored preference wins; loadRepeatMode yields OFF when nothing was stored, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode rptMode = loadRepeatMode();
        if (rptMode == null) {
            if (playlist != null) rptMode = playlist.repeatMode;
            else if (audioService != null) rptMode = audioService.getRepeatMode();
            else rptMode = RepeatMode.OFF;
        }
        return rptMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shfMode = ShuffleMode.SEQUENTIAL;
        if (shfMode == null) {
            if (playlist != null) shfMode = playlist.shuffleMode;
            else if (audioService != null) shfMode = audioService.getShuffleMode();
            else shfMode = ShuffleMode.SEQUENTIAL;
        }
        return shfMode;
    }

    /**
     * Reads the repeat mode saved under REPEAT_MODE in the shared preferences file named for
     * SoundBoardActivity. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    /**
     * Reads the row index saved by saveListPosition from this activity's own preferences,
     * defaulting to 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, returned for example when the list is
     * empty, is saved as 0, and commit writes before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list and the stored preference together, so
     * getRepeatMode returns it even after restart. One Toast is reused, so quick repeated taps
     * replace the text instead of queueing messages.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            String msg = toastMessage;
            if (msg != null && msg.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * A primary color of -1 is ignored, so toolbarSwatch keeps its earlier value.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared static checker with this activity and the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ---------------------------------------------------------------------------------------------
    // From AudioContextMenuListener

    @Override
    public void onCreateAudioContextMenu(android.view.ContextMenu menu, final int audioIndex) {
        // No menu entries are added for a missing playlist or an invalid index. Each entry's item
        // id is the track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(audioIndex)) {
            AudioItem audioItem = playlist.getItem(audioIndex);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, audioIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, audioIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, audioIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, audioIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Row taps play the tapped track; a negative index is ignored.
     */
    @Override
    public void onItemClick(int audioIndex) {
        if (audioIndex < 0)
            return;

        playTrackAt(audioIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index, set in onCreateAudioContextMenu, and the group id
        // selects the action. An id of -1 is left to the superclass.
        int audioIndex = item.getItemId();
        if (audioIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog for the track; onPrepareDialog sees pendingTrackItem
        // and starts the metadata fetch.
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(audioIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Set as ringtone
            case 1:
                // The ringtone actions check the write-settings right first, because the storage
                // step is only reached from ensureStoragePermission or after returning from the
                // settings screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, audioIndex);
                    } else {
                        ensureWriteSettingsPermission(1, audioIndex);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, audioIndex);
                    } else {
                        ensureWriteSettingsPermission(2, audioIndex);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, audioIndex);
                    } else {
                        ensureWriteSettingsPermission(3, audioIndex);
                    }
                }
                break;

            // Share
            case 4:
                // Sharing one row builds its listening-to label, and a missing playlist or item
                // shows an error toast instead of opening the share sheet.
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            String msg = getListeningLabel(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppStrings.getAppName(this, channelId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this
                                , R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this
                            , R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Download to the cache and play when done
            case 11:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code from RequestCodes.next,
                        // because PendingIntent.getService with an equal intent and the same code
                        // would return the existing one instead of a new one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title, plus a pending intent that reloads the saved playlist
                        // file, so it can be fired after the download without this activity.
                        Intent playIntent = new Intent("com.nordaria.realanimalsounds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", audioIndex);
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio55857_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio55857_PlaylistManager.newLoadIntent(this, "Audio55857_playlist.json");
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service receives the download directly with the
                            // autoplay intent; otherwise the same request is sent as a DOWNLOAD
                            // intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent svc = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
                                svc.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(svc);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this
                                , R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download to the cache
            case 12:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay; when the cache service is not bound it
                        // is started with a DOWNLOAD intent instead.
                        if (audioCacheService == null) {
                            Intent svc = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                            startService(svc);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancel the download
            case 13:
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                if (null != playlist && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrackAt(audioIndex);
                logEvent = true;
                break;

            // Pause
            case 16:
                // Pause and stop affect the service only when it plays this list and the row is
                // its current track; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio55857.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset the download
            case 18:
                // On the service's current track the playback is reset and the cached size zeroed;
                // on any other row only the size is zeroed, which needs the cache service. Rows
                // are redrawn only after one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(audioIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(audioIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the cached file
            case 19:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        // Deleting the cached file goes to the bound service, or as a DELETE
                        // intent to AudioCacheService when it is not bound.
                        if (audioCacheService == null) {
                            Intent svc = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Group ids not handled above fall through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the listening-to text for one track. Details in parentheses follow the title in
     * artist, album, year order, joined by commas. Example: title "Owl" with only album "Forest"
     * gives "Owl (Forest)", and a remote item gets a space and its URI appended.
     */
    private String getListeningLabel(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String name = audioItem.title;
            boolean nameExists = name != null && name.length() > 0;
            if (nameExists) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details += audioItem.artist;
                        if (hasAlbum) {
                            details += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            details += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        details += audioItem.album;
                        if (hasYear) {
                            details += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        details += audioItem.year;
                    }
                    name = details + ")";
                }
                if (audioItem.isRemote()) {
                    msg = (name.length() > 0 ? name + " " : name) + audioItem.uri;
                } else {
                    msg = name;
                }
            } else {
                nameExists = audioItem.uri != null && audioItem.uri.length() > 0;
                if (nameExists) {
                    msg = audioItem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * False for null, and for the value in lastBadStreamUri; true for anything else.
     */
    private boolean isNewStreamUri(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadStreamUri);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing external storage is reported as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;
        else
            return false;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. When the menu does not exist
     * yet the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the indicator and drops any remembered request, so a menu created later does not
     * start it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is placed in the manager's static slot before the service is started, so the
     * service has a list to write when it handles SAVE.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.action.SAVE", null, Audio55857.this, Audio55857_PlaylistManager.class);
        svc.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55857_playlist.json");
        Audio55857_PlaylistManager.setPlaylist(playlist);
        startService(svc);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ---------------------------------------------------------------------------------------------
    // From PlaylistAdapter.AudioItemClickListener

    private void playTrackAt(int audioIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(audioIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(audioIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio55857.this, audioService.getClass());
            intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", audioIndex);
            startService(intent);
            // Clearing the cached title view makes setStatusText look the view up again after
            // playback starts.
            trackTitleView = null;
            // The play intent itself is used for the bind when no connection exists, so
            // onServiceConnected will later reconcile the playlists.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Activity life-cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55857_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (channelId == -1)
            channelId = AppStrings.getAppNameIndex(this);

        // Get saved state
        boolean trackInfoPending;
        // The saved keys are the ones written by onSaveInstanceState; the restored fields fill the
        // track-info dialog and menu state after recreation.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so the track info counts as pending
            // even if the dialog flag was false.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the extra is missing, so no track is autoplayed.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is started; its broadcast
        // will deliver the list.
        boolean playlistRunning = Audio55857_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistRunning) {
            // Expandable track arrays go through the manager and the saved file; otherwise the
            // list is built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio55857_track_types, R.array.Audio55857_track_files);
            if (playlistExpandable) {
                // Show the refresh action on the options menu
                needRefreshAction = true;

                // Fresh start: a saved playlist up to a day old is accepted.
                // While track info is showing or pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: after recreation with the info dialog open maxAge is 0; on a fresh
                // start it is one day in milliseconds.
                loadPlaylistWithMaxAge(maxAge);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        Audio55857.this);
                expander.id = "Audio55857/playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this
                        , R.array.Audio55857_track_files
                        , R.array.Audio55857_track_titles
                        , R.array.Audio55857_track_descriptions
                        , R.array.Audio55857_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flags are recomputed; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio55857_track_types, R.array.Audio55857_track_files);
            }
            if (Audio55857_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded only here, so onPause compares against the rotation the activity was created
        // in.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
     * dialog shown while the info loads. showDialog reuses a built dialog until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog; when no task is set the cancel leaves the pending fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog from the stored fields each time it is shown, and for the
     * progress dialog starts the metadata fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view; all
                    // three are hidden when the value is empty and shown with the text otherwise.
                    // The same pattern repeats for album, year, listener info and description.
                    View tv1 = trackInfoView.findViewById(R.id.artist_heading);
                    View tv2 = trackInfoView.findViewById(R.id.artist_line);
                    View tv3 = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                        if (tv2 != null) tv2.setVisibility(View.VISIBLE);
                        if (tv3 != null) { ((TextView)tv3).setText(trackArtist); tv3.setVisibility(View.VISIBLE); }
                    } else {
                        if (tv1 != null) tv1.setVisibility(View.GONE);
                        if (tv2 != null) tv2.setVisibility(View.GONE);
                        if (tv3 != null) { tv3.setVisibility(View.GONE); }
                    }

                    tv1 = trackInfoView.findViewById(R.id.album_heading);
                    tv2 = trackInfoView.findViewById(R.id.album_line);
                    tv3 = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                        if (tv2 != null) tv2.setVisibility(View.VISIBLE);
                        if (tv3 != null) { ((TextView)tv3).setText(trackAlbum); tv3.setVisibility(View.VISIBLE); }
                    } else {
                        if (tv1 != null) tv1.setVisibility(View.GONE);
                        if (tv2 != null) tv2.setVisibility(View.GONE);
                        if (tv3 != null) { tv3.setVisibility(View.GONE); }
                    }

                    tv1 = trackInfoView.findViewById(R.id.year_heading);
                    tv2 = trackInfoView.findViewById(R.id.year_line);
                    tv3 = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                        if (tv2 != null) tv2.setVisibility(View.VISIBLE);
                        if (tv3 != null) { ((TextView)tv3).setText(trackYear); tv3.setVisibility(View.VISIBLE); }
                    } else {
                        if (tv1 != null) tv1.setVisibility(View.GONE);
                        if (tv2 != null) tv2.setVisibility(View.GONE);
                        if (tv3 != null) { tv3.setVisibility(View.GONE); }
                    }

                    tv1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tv2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv3 = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                        if (tv2 != null) tv2.setVisibility(View.VISIBLE);
                        if (tv3 != null) { ((TextView)tv3).setText(trackShoutcast); tv3.setVisibility(View.VISIBLE); }
                    } else {
                        if (tv1 != null) tv1.setVisibility(View.GONE);
                        if (tv2 != null) tv2.setVisibility(View.GONE);
                        if (tv3 != null) { tv3.setVisibility(View.GONE); }
                    }

                    tv1 = trackInfoView.findViewById(R.id.description_heading);
                    tv2 = trackInfoView.findViewById(R.id.description_line);
                    tv3 = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                        if (tv2 != null) tv2.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            ((TextView)tv3).setText(trackDescription);
                            tv3.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout
                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // Scrolling is posted because the scroll view has not been laid
                                // out with the new text yet, and an immediate scrollTo would be
                                // limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tv1 != null) tv1.setVisibility(View.GONE);
                        if (tv2 != null) tv2.setVisibility(View.GONE);
                        if (tv3 != null) { tv3.setVisibility(View.GONE); }
                    }
                }
                break;

            case 3:
                // A pending item selects the loader: live streams query the stream, assets read
                // the packaged file and other items go through FileInfoTask; each listener ends in
                // showTrackInfo.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;

                    if (audioItem.type.isLiveStream()) {
                        final String streamUri = audioItem.uri;
                        // A stream URI is queried unless it is null or equal to lastBadStreamUri. In
                        // those cases the dialog opens without listener figures.
                        if (isNewStreamUri(streamUri)) {
                            pendingTrackItem = audioItem;
                            MetadataLoadListener listener = new MetadataLoadListener() {
                                @Override
                                public void onMetadataLoaded(final MediaInfo mi) {
                                    showTrackInfo(audioItem, mi);
                                }
                            };
                            RemoteInfoLoader queryTask = new RemoteInfoLoader(listener);
                            pendingMetadataTask = queryTask;
                            queryTask.execute(streamUri);
                        } else {
                            // A null or known-bad stream URI skips the query and shows the dialog
                            // with no listener information.
                            showTrackInfo(audioItem, MediaInfo.empty());
                        }

                    } else {
                        pendingTrackItem = audioItem;
                        final MetadataLoadListener listener = new MetadataLoadListener() {
                            @Override
                            public void onMetadataLoaded(final MediaInfo mi) {
                                showTrackInfo(audioItem, mi);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            pendingMetadataTask = metadataTask;
                            try {
                                String assetName = audioItem.uri;
                                final String audioFolder = (playlist != null) ? playlist.audioFolder : null;
                                // A non-empty playlist folder is put in front of the asset name.
                                // Example: folder "sounds" and URI "lion.mp3" open
                                // "sounds/lion.mp3".
                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetName = audioFolder + "/" + assetName;
                                AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                                metadataTask.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened the progress dialog is removed and
                                // no info dialog follows.
                                e.printStackTrace();
                                pendingMetadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() { public void run() {
                                        removeDialog(3);
                                        trackTitle = audioItem.title;
                                        showingTrackInfo = false;
                                    }});
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            pendingMetadataTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item means the progress dialog was restored after the fetch
                    // finished, so it is replaced by the info dialog built from the stored fields.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() { public void run() {
                            removeDialog(3);
                            showDialog(2);
                        }});
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
     * starts a refresh indicator requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set here before startRefreshProgress runs, so a remembered request
        // actually expands the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the repeat submenu entry that matches the current mode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem modeItem = repeatMenu.findItem(id);
                if (null != modeItem)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (handleOptionsSelection(item.getItemId()) ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Request code 50 returns from the write-settings screen. If the right was granted the saved
     * action continues with the storage permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission runs the saved action for pendingItemIndex. An empty result
     * array, as for an interrupted request, counts as denied, and the pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called during recreation for a configuration change after onStop and before onDestroy, so
     * onDestroy sees true and keeps playing; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service with a soundboard START intent and the cache service, and
     * registers the four receivers. Each receiver is registered only while its field is null, and
     * onStop unregisters it and clears the field, so the two calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already requested but not yet connected is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55857.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops playback when the screen goes to the background while playing, except when the
     * rotation differs from initialRotation. Example: created at rotation 0 and paused at rotation
     * 1, the music keeps playing through the rotation.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            // Stop playback unless the pause comes from a screen rotation
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // save the list index for this activity
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers, drops the cached views and stops the
     * refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it was expanded
        if (playlistExpandable && !Audio55857_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset with the unbind so the next onStart binds again. A bind not yet
        // connected is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, and
     * cancels any metadata fetch so its result does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // Cancel any running tasks that haven't finished running
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the user leaves with Home or a similar action; playing audio is stopped unless
     * the activity is being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * For an expandable list the manager's last status decides the refresh: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio55857_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while the info
     * dialog is shown; otherwise the field's last value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
