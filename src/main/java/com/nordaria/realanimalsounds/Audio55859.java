/*
 * Shows a list of sound tracks and plays them through a bound audio service, with a second bound
 * cache service that keeps download and offline state in step. onStart binds both services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters all of them, so the
 * service fields and receivers are live only between those two calls. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by a separate playlist manager
 * service, whose broadcasts replace the playlist field and hand it on to the audio service. Each
 * row's context menu can set the track as ringtone, notification or alarm after a permission
 * chain, share it, download it or show a track info dialog.
 */
package com.nordaria.realanimalsounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.view.ContextMenu;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as click, item-click and context-menu listener for its own PlaylistAdapter
 * rows, so every user action on the list comes back to methods of this class.
 */
public class Audio55859  extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Turns audio service broadcasts into list, progress bar and status updates, but only while
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast about a different playlist must not move this screen's progress bar or
            // rewrite its status text, so everything is dropped unless the service's list matches
            // this one.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.nordaria.realanimalsounds.extra.STATE");
                intent.getIntExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);
                // A state change can move the playing marker from one row to another, so every row
                // is rebound rather than one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The progress bar is dropped in onStop, and a position update that arrives
                // without one is ignored.
                if (progressBar != null) {
                    // A broadcast without the seek extra moves the bar to 0 and shows the time for
                    // position 0.
                    int seekPosition = intent.getIntExtra("com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.nordaria.realanimalsounds.broadcast.ERROR".equals(action)) {
                // The error text goes to the track title view through setStatusText, which also
                // keeps it in statusText so it survives recreation.
                String message = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's replies: a loaded or expanded list replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old one; it is true when the service has no list yet or
                // is already on this activity's list.
                boolean isAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The user's repeat and shuffle modes are read before the swap and copied onto the
                // new list, so a loaded list does not bring back whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static getter rather than the intent;
                // a null result leaves the current list, adapter and service untouched.
                Playlist newPlaylist = Audio55859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point the playlist field already holds the new list, so
                    // syncServicePlaylist compares the service's old list with the new one and may
                    // carry its current index across.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the load path saves here; the expand path asked the manager to save
                    // after expanding, so it does not save again.
                    savePlaylist();

                    if (isAutoPlay) {
                        // Keep the service on the loaded playlist.
                        audioService.setPlaylist(playlist);
                        // The same player type value, 1, is written on every path in this activity
                        // that hands a list to the service.
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built again from the resource
                // arrays, which also turns on the refresh progress indicator.
                expandPlaylist();
            } else if ("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without a save, since expansion was
                // started with saving after expanding.
                boolean isAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio55859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isAutoPlay) {
                        // Keep the service on the loaded playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh indicator is hidden once expansion reports back, whether or not a
                // new list was available.
                hideRefreshAction();
            } else if ("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know, so the extra must hold one
                // of its constants.
                String statusId = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        // Only an expansion error stops the progress indicator; any other status
                        // is ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache record in line with the files on
     * disk and with what the audio service is really doing, and reports whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the pass reads this activity's playlist and both service
         * fields through it.
         */
        Audio55859 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Turns true whenever a record is rewritten in a way the list must show; onPostExecute
            // redraws the list only then.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Both preferences are read once per pass, so a change made while the pass runs is
                // seen only on the next pass.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True when the service plays this same list; then its current item is the one
                    // to compare rows with, otherwise AudioItem.empty() is compared. isNowPlaying
                    // is only acted on together with this flag.
                    boolean isPlaylistPlaying = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, and cancellation is checked before each item, so
                    // onStop's cancel ends the pass at the next row.
                    int limit = playlist.size();
                    for (int i = 0; i < limit; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        // Null rows are skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlaying = item.matches(nowPlaying);
                        // Only rows that already have a cache record are reconciled; rows without
                        // one skip to the play-state update below.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // With caching disabled, the disk check is skipped and the file counts
                            // as missing, so every downloaded flag is cleared; for example,
                            // cacheEnabled false on a flagged row calls setDownloaded(uri, false)
                            // and sets changed.
                            if (cacheItem.downloaded) {
                                // A pinned item that is not on disk loses its downloaded flag.
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    // Still on disk.
                                } else {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If the item is not pinned and it's marked as
                                // downloaded, compare to cache and clear
                                // it if no longer available on disk.
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    // It's really still on disk.
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    // The file is not on disk. Clear it.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // changed is set in both branches because either the downloaded
                                // flag or the status was rewritten.
                                changed = true;
                            }
                            // The state compared here comes from the record fetched at the top of
                            // this row's checks.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued rows start downloading, except live
                            // streams and items that cannot be downloaded; starting a download
                            // does not set changed.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    !(isPlaylistPlaying && isNowPlaying)) {
                                // The state shows as Playing or Streaming,
                                // but we know it isn't.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                // A row left marked as playing or streaming is reset to stopped
                                // unless it is the service's current item in this same list.
                                changed = true;
                            }
                        }
                        // Runs whether or not the row had a cache record, so the service's current
                        // item always gets a status that matches the player.
                        if (isPlaylistPlaying && isNowPlaying) {
                            // Update the state of the item if the playlist
                            // is playing and now playing is set to this item.
                            if (activity.audioService.isPlaying()) {
                                // Streaming and playing are told apart by asking the service, not
                                // by the item's type.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Don't know what's playing. Merely update the cache
                    // in case some of the offline files were removed.
                    int limit = playlist.size();
                    // Same disk checks as above, without any play-state work, because with no
                    // audio service there is no current item to compare.
                    for (int i = 0; i < limit; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // A pinned item that is not on disk loses its downloaded flag.
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    // Still on disk.
                                } else {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If the item is not pinned and it's marked as
                                // downloaded, compare to cache and clear
                                // it if no longer available on disk.
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    // It's really still on disk.
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    // The file is not on disk. Clear it.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boolean is boxed into the Object result that AsyncTask passes to onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled pass or one with no changes leaves the list alone, and so does an
            // activity whose list view is gone.
            if (!isCancelled() &&
                changed &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sMenuEnabled = true;
    /**
     * Created in onCreate and used for every receiver register and unregister call.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered; onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set when the audio connection is made and cleared in onDestroy; every use checks it for
     * null, because user actions can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The running cache pass, if any; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;
    /**
     * Last status text shown, kept so onSaveInstanceState can restore it.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View dialogView;
    /**
     * A live-stream URI equal to this one is not fetched for metadata; the value is saved and
     * restored with instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshAdapter or audio connection with both a list and a service plays
     * from track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onPause, so
     * onDestroy and onUserLeaveHint do not stop playback while the activity is being recreated.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, used as a progress indicator while the list expands; null
     * when the menu has none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress should show once the menu exists, for an expansion that started
     * before onCreateOptionsMenu ran.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; onPrepareDialog fills the dialog only when it is
     * set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusReporter playbackSession;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * -1 means the app name index has not been looked up; onCreate fills it once.
     */
    int appNameRes = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1 for none;
     * the same value is also used as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row position that goes with pendingPermissionRequest, or -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;
    /**
     * These flags decide which context menu entries are added and whether a chosen entry still
     * acts.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When false, the share item is taken out of the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Created with the activity on the main thread, so work posted to it from metadata callbacks
     * runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Request code for the system write-settings screen; onActivityResult looks for it to continue
     * the permission chain.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Second step of the set-as-sound chain, run once writing settings is allowed: it makes sure
     * storage write permission is granted, then sets the sound. The menu group doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private void checkStoragePermissionThenSet(final int menuGroup, final int position) {
        // Stored first, because both the rationale dialog and the permission result need the group
        // and track later and receive neither.
        pendingPermissionRequest = menuGroup;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, the app's own dialog shows it first and
            // asks for the permission only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest holds the same value as
                                        // menuGroup here, so the result comes back with a request
                                        // code of 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio55859.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Declining, or any other button, clears the pending pair, so
                                    // no sound is set for that track later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // Nothing more happens until the user answers the dialog.
                return;
            } else {
                // No explanation needed: the system prompt is shown at once, and the answer
                // arrives in onRequestPermissionsResult with the group as its code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuGroup);
                // Leave pendingPermissionRequest set to track it.
                // Will check onRequestPermissionsResult.
                return;
            }
        } else {
            // The menu group is mapped to the setItemAsSound type here. For example, an alarm
            // chosen from the menu arrives as 3 and is set with TYPE_ALARM.
            switch (menuGroup) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already held, so the sound is set straight away and the pending pair
            // is cleared.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups from checkStoragePermissionThenSet; each one sets
     * its sound type for the stored track only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The results array can be empty when the request is interrupted, so its length is
                // checked before indexing.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The result does not say which track it was for, so the position stored
                    // before the request is used.
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared on every code, granted or not, so a later result cannot
        // reuse an old track.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the list saved under this activity's file name;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.action.LOAD",
                null,
                this,
                Audio55859_PlaylistManager.class);
        // The same file name is used for save and expand, so all three work on one saved list.
        loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55859" + "_playlist.json");
        // Age limit for the saved list, handed to the manager unchanged; callers pass one day, or
        // 0 from onCreate while track info is shown or being restored.
        loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fields shown by the track info dialog; applyTrackInfo fills them, and they are saved and
     * restored so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Builds the dialog fields for an item from its loaded metadata. With no metadata only the
     * item title and description are used; with metadata a song title is added after a blank line,
     * and a listener summary is built. Artist, album and year are always set blank, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        String shoutcast;
        // A null result and the MediaInfo.empty() instance, compared by reference, both mean no
        // metadata.
        if (mediaInfo == null || mediaInfo == MediaInfo.empty()) {
            trackTitle = item.title;
            shoutcast = "";
        } else {
            // The platform line separator is used, so with "\n" an item titled Lion and a song
            // title Roar gives "Lion", a blank line, then "Roar".
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            // An empty song title leaves only the item title.
            if (mediaInfo.getSongTitle().length() > 0) {
                trackTitle = item.title +
                        LINE_SEPARATOR + LINE_SEPARATOR + mediaInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // Any online value other than 0 counts as online; the listener counts and bitrate
            // follow, each on its own line.
            shoutcast = getString(mediaInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    LINE_SEPARATOR +
                    getString(R.string.metadata_current_listeners,
                            mediaInfo.currentListeners, mediaInfo.uniqueListeners) +
                    LINE_SEPARATOR +
                    getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) +
                    LINE_SEPARATOR +
                    getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) +
                    LINE_SEPARATOR +
                    getString(R.string.metadata_bitrate, mediaInfo.bitrate);
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    AudioItem pendingTrackInfoItem;
    MetadataLoadTask trackInfoTask;

    /**
     * Completion callback for every metadata loader. The task and pending item are cleared at
     * once, so a cancel of the progress dialog after this point does nothing.
     */
    void onTrackInfoLoaded(final AudioItem item, final MediaInfo mediaInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs on the UI thread
            // whatever thread calls back.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dropped, not just dismissed, so the next request
                    // creates it again and onPrepareDialog starts a fresh load.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, mediaInfo);
                    // Each newly loaded item's info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * This app shows no ad in the track info dialog. Like onTrackInfoLoaded, it clears the
     * pending load, so a later cancel of the progress dialog does nothing.
     */
    void showTrackInfoAdFragment() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Pushes the track fields into the info view, as onPrepareDialog does for the track info
     * dialog. Before the dialog is created there is no view, and nothing is done. The dialog
     * passed is only handed to the base class, which sets its owner.
     */
    void updateTrackInfoView() {
        if (dialogView != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, new Dialog(this));
        }
    }

    /**
     * The track info layout has no album art, so preparing the dialog only restarts its scroll
     * position at the top. It reads none of the track fields, which may not be set yet.
     */
    void setTrackInfoViewAlbumArt() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a repeat mode to the service, the playlist and preferences, then shows the optional
     * toast. The preference file and key match loadRepeatMode, so getRepeatMode later returns this
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is kept and its text replaced, so quick repeated taps change the text
                // rather than queue several toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; a back-press
     * or touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a path and the file's existence is checked.
     */
    private boolean isCachedFileOnDisk(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true only for a non-null value that differs from lastBadStreamUri. A null input
     * returns false.
     */
    private boolean differsFromLastBadStreamUri(String streamUri) {
        boolean differs = false;
        if (streamUri != null) {
            if (!streamUri.equals(lastBadStreamUri)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * First step of the set-as-sound chain when the app may not write system settings: it explains
     * why, then opens the system screen for this package, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int position) {
        // Stored because the settings screen returns only a request code, not the group or track.
        pendingPermissionRequest = menuGroup;
        pendingPermissionTrack = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands a new list to the audio service while trying to keep the track it is on. With no
     * service or no new list nothing happens; a service with no list simply gets the new one; and
     * if the service is on some other unrelated list, it is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already put the new list in the playlist field, so this compares
                // the service's old list with the new one.
                if (!oldPlaylist.sameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        // Leave it alone.
                        return;
                    }
                    // Try to keep the same current item in the new list.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while it points at the service's current item
                    // in the new list too. Otherwise the current item is looked up in the new list,
                    // first as the same object and then by URI. For example, an item at index 5 that
                    // is now at index 3 yields 3, and an item that is not found yields -1, which
                    // isValidIndex rejects.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            int newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                            oldIndex = newIndex;
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's play order carries over onto the new list before the list is
                // handed over.
                newPlaylist.playOrder = audioService.getPlayOrder();
            }
            audioService.setPlaylist(newPlaylist);
            // Reached whenever the service is bound and the new list is non-null, except in the
            // leave-it-alone case above.
            audioService.playerType = 1;
        }
    }

    private Toast toast = null;

    /**
     * The title view is looked up once and cached; onStop and playTrackAt clear the cache, so the
     * next call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The stored preference wins. The fallbacks are used only when loadRepeatMode returns null,
     * which happens only without a preferences object, since a missing key already gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = DEFAULT_SHUFFLE_MODE;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key gives OFF; a stored value that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same lookup caching as setStatusText, for the elapsed time view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * getPreferences is private to this activity, and a missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * The first fully visible row is stored; when no row is fully visible the layout manager gives
     * NO_POSITION and row 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this same list, whether or not audio is sounding at
     * that moment.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M, writing settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
     * gives false, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =(TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu shows the
     * progress once it has the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The deferred flag is cleared even without a menu item, so a menu created later does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the current list to this activity's file; the manager
     * replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.action.SAVE",
                null,
                this,
                Audio55859_PlaylistManager.class);
        saveIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55859" + "_playlist.json");
        // The list is handed over through a static setter, not the intent, so it must be set
        // before the service starts.
        Audio55859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handler called when list item has been clicked
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the transport buttons and the repeat indicator.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed to the service first, so the track index in the intent
                    // refers to this list; with no list the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, stepping goes through the service; otherwise
                // only the list's own current index moves and the rows are redrawn, with no
                // playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The step is marked as manual for the list.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu for a list item
     * @param menu
     * @param position
     */
    @Override
    public void onCreateAudioContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries at all, not even a header.
        if (playlist == null ||
            !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the option and a device with phone service.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles selection in a list item context menu
     * @param menuItem
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = -1;
        int id = menuItem.getItemId();
        // An id of -1 is not a row position, so the item goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        position = id;
        int group = menuItem.getGroupId();
        switch (group) {
            case 1:
                // Ringtone
                if (showRingtoneOption) {
                    // The permission chain runs in order: write-settings access first, then
                    // storage permission, then the sound is set.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: {
                    // Share
                    Intent sendIntent = null;
                    String msg = "";
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // The share text comes from describeItem; the app-name text is
                                // used when it is empty.
                                msg = describeItem(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppStrings.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to decide which loader to start.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download, then play when done.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null &&
                        item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; PendingIntents that differ
                        // only in extras are treated as the same, so a shared code would make an
                        // earlier play intent be reused.
                        int requestCode = RequestCodes.next();
                        Playlist listPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.nordaria.realanimalsounds.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                        if (listPlaylist != null) {
                            // The playlist id and manager prefix go with the play intent so it
                            // refers to this list when it later starts the audio service.
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_ID", listPlaylist.id);
                        }
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55859_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.TITLE", title);
                        }
                        // Lets the audio service reload the playlist.
                        Intent loadIntent = Audio55859_PlaylistManager.createLoadIntent(this, "Audio55859" + "_playlist.json");
                        // The load intent is wrapped with a separate request code, for the same
                        // reason as the play intent.
                        playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // With the cache service bound, the download is asked for
                                // directly, with the play intent attached.
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the same request is sent as a
                                // start intent, with autoplay on and the play intent attached.
                                Intent downloadIntent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null &&
                            item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // Plain download: the same bound-or-intent choice as above, with autoplay
                        // off and no play intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the row, the same as tapping it.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // Pause acts only when the row is the service's current item in this same
                    // list, and autoplay is turned off first.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // Reset
                boolean changed = false;
                // Reset sets the row's cached size to 0. If the row is the current item of the
                // playing list, the service's playback is reset too; either way the list is
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            // The row's URI is read from the list by position.
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Bound cache service deletes directly; otherwise a DELETE intent carries
                        // the URI to it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Groups this activity does not know go to the base class, whose return value is
                // passed back.
                return super.onContextItemSelected(menuItem);
        }
        // Every known group counts as handled, even when its checks skipped the action.
        return true;
    }

    /**
     * Builds the share text for an item: the title, with artist, album and year in brackets when
     * present, then the URI for remote items. For example, title Lion with album Safari and no
     * artist or year gives "Lion (Safari)". Without a title the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Inside the brackets the order is artist, album, year, joined by ", " and
                // skipping empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    msg = title + " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            msg += album;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else if (hasYear) {
                            msg += year;
                        }
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                // Remote items get their URI after a space, so the shared text points to the
                // source.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // Untitled items fall back to their URI, or to an empty text.
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                } else {
                    msg = "";
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Sets a track as a notification, ringtone, or alarm sound
     * @param position Position of item in list
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // Checks run in order: storage mounted, a list, a valid row, not a live stream, and phone
        // service for ringtones; each failure shows its own toast. SetRingtoneService does the
        // work, and its result arrives as a broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields no item, which ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
                        // The list's audio folder is passed with the item, so the service receives
                        // the folder along with the item's URI.
                        setRingtoneIntent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the setItemAsSound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted.
     * Any other value, including the menu group 3, throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:   id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:   id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:   id = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout after the base class's own delayed work.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Screen rotation when the activity was created; onPause compares it to tell a rotation from
     * leaving the screen.
     */
    private int startRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55859_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list view's own size, so the RecyclerView can skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            // Looked up only once per instance; the value is used by the share fallback text.
            appNameRes = AppStrings.getAppNameIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog state, status text and refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_EXTRA);
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
            // Get the last track we were getting info for.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_EXTRA);
            // A track whose info was still loading also counts as restoring track info, which
            // changes the max age passed to the playlist load.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_TITLE_EXTRA);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_EXTRA);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_EXTRA);
            trackYear = savedInstanceState.getString(TRACK_YEAR_EXTRA);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_EXTRA);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            if (statusText != null) {
                // Puts the restored status back into the title view at once.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_EXTRA);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_EXTRA);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; refreshAdapter or the audio connection plays a
            // given track once both a list and a service exist.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        autoPlayPending = false;
        // A load or expansion still running from an earlier instance is not started again; its
        // broadcast will deliver the list to this instance.
        if (!Audio55859_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio55859_track_types,
                            R.array.Audio55859_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh item, used both to re-expand and as progress.
                needRefreshAction = true;
                // Load the saved playlist.
                loadSavedPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // This list does not need expansion; build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id as in expandPlaylist, so a list built here and one built by the
                // manager carry one id.
                expander.id = "Audio55859/" + "playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio55859_track_files,
                        R.array.Audio55859_track_titles,
                        R.array.Audio55859_track_descriptions,
                        R.array.Audio55859_track_types);
                // Repeat and shuffle come from the same getters used everywhere else, so the first
                // list starts with the user's modes.
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // No broadcast follows for a list built here, so the adapter is filled at once.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Without saved state the flags are worked out again from the resources, because the
            // manager's earlier run says nothing about them.
            if (savedInstanceState == null) {
                // Always update the state if it wasn't saved if expanding is
                // in progress from a prior run.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio55859_track_types, R.array.Audio55859_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still in progress shows the refresh progress; a load in progress does
            // not.
            if (Audio55859_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for onPause's rotation check.
            startRotation = display.getRotation();
        }
    }

    /**
     * Starts an expansion: the manager is given an empty list that already has this list's id,
     * modes and owner class, plus the resource array ids to build the tracks from. It saves after
     * expanding and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio55859_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio55859/" + "playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before the service starts, because the manager reads the list from this static slot
        // rather than from the intent.
        Audio55859_PlaylistManager.setCurrentPlaylist(expander.build());
        // This is done in lieu of passing the playlist.
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55859_track_files);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55859_track_titles);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55859_track_descriptions);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55859_track_types);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55859" + "_playlist.json");
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh item turns into a progress indicator until the reply arrives.
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the adapter, creating the adapter on first use, restores the
     * saved scroll position, then runs any pending auto play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio55859));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling is restored on every refresh, so a re-expansion returns to the row saved
        // before it.
        restoreListPosition();
        // Auto play waits until both a list and a service exist; the audio connection covers the
        // case where the service arrives second.
        if (playlist != null && audioService != null) {
            // If there was a pending auto play track, play it.
            // Otherwise, if there was a pending autoplay request,
            // play from the beginning.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // A pending track plays only when the service is stopped or paused on another
                // list, so playback in progress is not interrupted; the request is cleared either
                // way. For example, track 2 requested with the service stopped plays row 2 and
                // resets autoPlayTrack to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private int autoPlayTrack = -1;

    /**
     * On connect, an empty service gets this activity's list, and a service already holding a
     * matching list lends its list back, so both share one list object with its current index and
     * state. Pending auto play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service's list replaces this activity's list, and the adapter is
                    // switched to it too.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshAdapter, auto play here does not check what the service is doing
                // before playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file, the older file for this
     * activity is merged in, and a cache pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio55859_cache.dat");
            // Brings the cache records in line with the disk and the player; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55859.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            playbackSession = null;
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag flips on each run; it starts false, so the first run hides the time
                // view and the second shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio55859.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Makes a row the list's current item and asks the service to play it; with no service bound
     * only the list's index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter, so with no adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Forces the title view to be looked up again on the next status update.
                trackTitleView = null;
                // Bind again so that state changes are received.
                if (!serviceBound) {
                    // bindRequested tells onStart not to bind again and onStop to unbind, even
                    // before the connection callback arrives.
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";
    private static final String SAVED_STATE_EXTRA = "ShowingTrackInfo";
    private static final String TRACK_TITLE_EXTRA = "TrackInfoTitle";
    private static final String TRACK_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
    private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
    private static final String TRACK_ALBUM_EXTRA = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_EXTRA = "TrackInfoArtist";
    private static final String TRACK_YEAR_EXTRA = "TrackInfoYear";
    private static final String TRACK_DESCRIPTION_EXTRA = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";

    private static final String STATUS_TEXT_EXTRA = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_EXTRA = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track info dialog
     * inflates dialogView, and OK and cancel both clear showingTrackInfo, so a closed dialog is
     * not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog shown while metadata loads; cancelling it stops
                // the running loader, if any, and removes the dialog so the next request creates
                // it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills each section from the fields and hides a
     * section's heading, divider and text when its field is empty; for getting info it starts the
     * loader that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && dialogView != null) {
                    {
                        TextView view = (TextView) dialogView.findViewById(R.id.title_text);
                        if (view != null) {
                            String text;
                            // An empty or missing title shows the no-title text instead.
                            if (trackTitle != null && trackTitle.length() > 0) {
                                text = trackTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            view.setText(text);
                        }
                    }
                    {
                        // Artist, album, year, listener summary and description all follow this
                        // pattern: heading, divider and text are shown together with the value, or
                        // all hidden together.
                        View heading = dialogView.findViewById(R.id.artist_heading);
                        View line = dialogView.findViewById(R.id.artist_line);
                        TextView view = (TextView) dialogView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = dialogView.findViewById(R.id.album_heading);
                        View line = dialogView.findViewById(R.id.album_line);
                        TextView view = (TextView) dialogView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = dialogView.findViewById(R.id.year_heading);
                        View line = dialogView.findViewById(R.id.year_line);
                        TextView view = (TextView) dialogView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        // The listener summary is only non-empty when applyTrackInfo got metadata.
                        View heading = dialogView.findViewById(R.id.shoutcast_heading);
                        View line = dialogView.findViewById(R.id.shoutcast_line);
                        TextView view = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = dialogView.findViewById(R.id.description_heading);
                        View line = dialogView.findViewById(R.id.description_line);
                        TextView view = (TextView) dialogView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackDescription);
                                view.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)
                                        dialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it happens after the new text is
                                    // laid out; the position comes from saved state or is 0 for
                                    // fresh info.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams fetch remote info unless their URI equals lastBadStreamUri, in
                    // which case the load completes at once with empty info.
                    if (item.type.isLiveStream()) {
                        // Is a stream.
                        if (differsFromLastBadStreamUri(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataLoadListener listener =
                                    new MetadataLoadListener() {
                                        @Override
                                        public void onMetadataLoaded(MediaInfo mediaInfo) {
                                            onTrackInfoLoaded(item, mediaInfo);
                                        }
                                    };
                            RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                            // Kept so the progress dialog's cancel and onDestroy can stop it.
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, MediaInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataLoadListener listener =
                                new MetadataLoadListener() {
                                    @Override
                                    public void onMetadataLoaded(MediaInfo mediaInfo) {
                                        onTrackInfoLoaded(item, mediaInfo);
                                    }
                                };
                        // Assets are opened by path, with the list's audio folder in front when it
                        // has one; for example, folder sounds and URI lion.mp3 give
                        // sounds/lion.mp3.
                        if (item.isAsset()) {
                            String fileUri = "";
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                fileUri = item.uri;
                                String folder = (playlist != null) ? playlist.audioFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A failure clears the pending state and removes the progress
                                // dialog through the handler, so the removal happens after this
                                // prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read by URI.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after a recreation that saved none, the
                    // progress dialog is removed, again after this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only for
     * lists that need it; a progress request that came before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show refresh menu item as progress indicator if
            // expanding started before the menu was created.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * bindRequested stays true from bindService until onStop, so onStart does not bind twice while
     * a connection is pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The service intent carries the START action and player type 1; audioConnection
                // receives the binder.
                Intent intent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START",
                        null,
                        this,
                        SoundboardService.class);
                intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The cache service is bound whenever it is not already connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only this process's broadcasts arrive;
        // the null checks stop a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
            // Adding the default category does not exclude broadcasts sent without categories.
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55859.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The cache receiver is registered for all cache broadcasts, with the same null check as
        // the others.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
    }

    /**
     * Leaving the screen stops playback unless the rotation differs from the one at creation,
     * which marks a rotation. For example, created at rotation 0 and paused at rotation 1 keeps
     * playing. The scroll position is saved, and retainingInstance is cleared; during a
     * configuration change it is set again before onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving, unless the screen was only rotated.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (startRotation == currentRotation) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Audio55859.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio55859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache pass so it does not touch the services after they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Checks both flags, so a bind still waiting for its connection is also undone.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These views are dropped; the title view is found again on its next use.
        trackTitleView = null;
        progressBar = null;
        // Clears the deferred progress flag as well as the indicator.
        hideRefreshAction();
    }

    /**
     * Stops playback unless the activity is being recreated, cancels any metadata loader and drops
     * the service reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        // Stop playback unless the activity is only being recreated.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            final Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                            null,
                            Audio55859.this,
                            audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destruction as a recreation, so onDestroy leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists, the manager's status decides what happens on return: an expanded list
     * is expanded again to reload it, and a saved list is loaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // Refresh the list, if it has been expanded elsewhere.
            PlaylistStatus status =
                    Audio55859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again to force it to be reloaded.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist.
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the state onCreate reads back; the dialog scroll position is saved only while the info
     * dialog is showing and its view exists, and restores to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_EXTRA, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_EXTRA, lastBadStreamUri);
        outState.putBoolean(SAVED_STATE_EXTRA, showingTrackInfo);
        if (showingTrackInfo) {
            if (dialogView != null) {
                View view = dialogView.findViewById(R.id.scrollview);
                if (view != null) {
                    // The live scroll position is taken from the view, so the restored dialog
                    // opens where the user left it.
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_TITLE_EXTRA, trackTitle);
        outState.putString(TRACK_ALBUM_EXTRA, trackAlbum);
        outState.putString(TRACK_ARTIST_EXTRA, trackArtist);
        outState.putString(TRACK_YEAR_EXTRA, trackYear);
        outState.putString(TRACK_SHOUTCAST_EXTRA, trackShoutcast);
        outState.putString(TRACK_DESCRIPTION_EXTRA, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_EXTRA, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_EXTRA, playlistExpandable);
        outState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // Color is set to -1 on error.
        if (color != -1) {
            // Only a real color replaces the stored toolbar color.
            toolbarColor = color;
        }
    }

    private boolean blinkVisible = false;

    /**
     * Called when the user leaves for another app, such as with Home; playback stops unless the
     * activity is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance &&
            audioService.isPlaying()) {
            final Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                            null,
                            Audio55859.this,
                            audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * On return from the write-settings screen the permission is checked again rather than read
     * from resultCode. If allowed, the chain continues to the storage step with the stored group
     * and track; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics Activity type
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Analytics Activity title
     * @return
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55859_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF, and any mode without its
     * own entry, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries only choose a mode here, and it is applied once after the switch; share,
     * stop, refresh and the current-track entry are handled directly, and anything else goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_all:
                // Without a list the repeat entries choose nothing, so no mode is applied.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                break;
            case R.id.share: {
                String msg = "";
                // Share prefers what the service is playing: its now-playing text, unless it is
                // the no-track text, and then the URI of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is described instead.
                    msg = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, a listening-to text with the app name is shared.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppStrings.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // Save the current list position.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (repeatMode != null) {
            // No toast text is passed, so the change from the menu shows no toast.
            setRepeatMode(repeatMode, null);
            handled = true;
        }
        // Unhandled items, such as the shuffle entries, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
