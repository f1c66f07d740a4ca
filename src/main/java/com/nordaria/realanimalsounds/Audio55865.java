/*
 * Soundboard activity that shows a playlist of audio tracks in a RecyclerView and plays them
 * through a bound AudioService. It also binds AudioCacheService for downloads and cache
 * bookkeeping, and it asks the Audio55865_PlaylistManager service to load, expand and save the
 * playlist. The services answer through local broadcasts handled by four inner receivers, which
 * onStart registers and onStop unregisters, while both services are bound in onStart and unbound
 * in onStop. Context menu items carry the track index as their item id and the action as their
 * group id. Setting a system sound checks the write-settings grant, then the storage permission,
 * and then starts SetRingtoneService, with the pending request kept in fields across the detours.
 * Track info is fetched by background metadata tasks behind a managed progress dialog, and its
 * state is saved so a recreated activity can show the info dialog again.
 */
package com.nordaria.realanimalsounds;

import android.Manifest;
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

/*
 * Soundboard activity that lists and plays the built-in audio tracks.
 * <p>Uses {@link AudioService} for playback.</p>
 */
public class Audio55865 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener,
        PlaylistAdapter.AudioContextMenuListener {
    /**
     * Registered in onStart for every AudioCache broadcast action. Each broadcast only calls
     * refreshCacheStatus, which in this activity returns false and touches no view.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    /**
     * Handles the playback service's local broadcasts. It dispatches on the intent action, and
     * each handled action returns so that only one branch runs per broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service's playlist matches this activity's
            // playlist. The same check also drops them while the service is unbound or no playlist
            // exists yet, because isPlayingThisPlaylist needs both audioService and playlist to be
            // set.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.nordaria.realanimalsounds.extra.STATE");
                intent.getIntExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);

                // A state change redraws every row from the adapter's current data. No single-row
                // update is attempted, so any row showing playback state is refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, the position extra (default 0 when the extra is missing) moves
                // the bar and the time text. Without one, refreshPlayerViews is called instead,
                // and it returns false in this activity.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }

                refreshPlayerViews();
                return;
            }

            if ("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlayingText();
                return;
            }

            // Of the remaining actions, only ERROR changes the screen. A null error message leaves
            // the current status text as it was.
            if (!"com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.nordaria.realanimalsounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // The interface for the service that handles audio cache operations
    private AudioCacheService audioCacheService;

    // The interface for the service that handles audio playback
    private AudioService audioService;

    // Broadcast receiver for AudioServiceMessages
    private AudioServiceReceiver audioServiceReceiver;

    // Manages local broadcast messages
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receiver for PlaylistManagerMessages
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast receiver for SetRingtoneMessages
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Non-null only between onStart and onStop. The null test in onStart relies on onStop clearing
     * it, which keeps the receiver from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // The standard RecyclerView
    protected RecyclerView recyclerView;

    // The layout manager for recyclerView
    protected LinearLayoutManager layoutManager;

    // True if bound to AudioCacheService
    private boolean cacheServiceBound;

    // True if bound to AudioService
    private boolean serviceBound;

    private static boolean sFirstLaunch = true;

    //Used to check if parent reachable
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created each time the cache service connects, then cancelled and cleared in onStop. It reads
     * this activity's playlist and service fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;

    // The TextView for displaying the title of the current track
    private TextView trackTitleView;

    // The view shown in the track info dialog
    private View trackInfoView;

    // The scroll position for the TextView with the description of the current track
    int trackInfoScrollY;

    // Indicates if details of the current track are being shown in a dialog
    boolean showingTrackInfo;

    //Media details that can be shown in a dialog if user requests it
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info the retrieving dialog is fetching, or null when no fetch is pending. It
     * is saved under GettingTrackInfo, so a recreated activity can tell that a fetch was under way
     * and load the saved playlist with an age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is kept so that cancelling the progress dialog and onDestroy
     * can cancel it, and it is cleared when the fetch succeeds or fails.
     */
    MetadataLoadTask metadataTask;
    /**
     * Marked volatile so that a write made on any thread is seen by the main thread's later reads
     * in isNewStreamUri.
     */
    volatile String lastBadStreamUri;

    // Interval in milliseconds between updates of the displayed track position
    private static final int BROADCAST_POSITION_INTERVAL = 1000;

    // Used for requesting user permission to change sound settings
    private static final int RINGTONE_SETTING_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SETTING_REQUEST_CODE = 2;
    private static final int ALARM_SETTING_REQUEST_CODE = 3;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the key that
     * chooses ringtone, notification or alarm. DEVICE_SETTINGS_REQUEST_CODE marks the return from
     * the system write-settings screen in onActivityResult.
     */
    private static final int DEVICE_SETTINGS_REQUEST_CODE = 50;

    //True if the playlist has to be expanded by the playlist manager
    private boolean playlistExpandable;
    //True if the first track should be played once the playlist is loaded
    private boolean autoPlayPending;

    // Set permissions after resuming from app settings
    private int pendingRequestCode = -1;
    /**
     * Holds the track to use, together with pendingRequestCode for the sound type, while the user
     * is away in a permission dialog or the settings screen. Both fields go back to -1 once the
     * request is granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;

    /**
     * The refresh action item. onCreateOptionsMenu looks it up only when needRefreshAction holds
     * and sets it to null otherwise, and showRefreshProgress checks it to decide whether progress
     * can be shown at once.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the refresh item existed.
     * onCreateOptionsMenu then shows the progress, and the flag is saved across recreation.
     */
    private boolean progressActive;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    // The current playlist
    private Playlist playlist;

    private CacheStatusReporter playlistLoader;

    // The SeekBar for displaying track progress
    private SeekBar seekBar;
    // The TextView for displaying the current track time
    private TextView currentTimeView;

    // The titlebar color used by Toolbar
    private int toolbarColor;

    // Text to show in titlebar after activity restore
    private String statusText;

    // -1 if theme not set yet
    int themeId = -1;

    // Default player mode to use when playing audio
    private PlayerType playbackMode = PlayerType.STREAM;

    // Holds status messages
    private Toast statusToast = null;

    private int windowFlagsA = -536870913;
    private int windowFlagsB = -536870913;

    @Override //Handles title bar swatch
    protected void onToolbarSwatchReady(int color, int vibrantColor) {
        // A color of -1 leaves the previous toolbarColor in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Returns the "listening to" text for sharing the supplied audio item.
     */
    private String buildListeningToText(AudioItem item) {
        // Builds the share text from the title plus album, artist and year in parentheses, with
        // the URI added for remote items. Example: title "Bark", album "Dogs", no artist and year
        // "2001" give "Bark (Dogs, 2001)".
        String trackName;

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty. A track with a bare title stays unchanged, for example "Bark".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                    }

                    // The artist follows the album after a comma, and the year follows the artist.
                    // Example: artist "Rex" and year "2001" with no album give "Bark (Rex, 2001)".
                    if (hasArtist) {
                        title += hasAlbum ? ", " + artist : artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        // This branch runs only without an artist. The year then follows the album
                        // after a comma, or stands alone, as in "Bark (2001)".
                        title += hasAlbum ? ", " + year : year;
                    }

                    title += ")";
                }

                // Remote items also carry their URI, separated by one space, so the shared text
                // points at the stream itself.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }

                    title += item.uri;
                }

                trackName = title;
            } else {
                // With no title, the URI becomes the whole track name. An item with neither a
                // title nor a URI yields an empty name.
                trackName = "";

                String path = item.uri;

                if (path != null && path.length() > 0) {
                    trackName = item.uri;
                }
            }
        } else {
            trackName = "";
        }

        // A null item also reaches this call with an empty track name, so the result is the
        // listening_to format filled with "".
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 for no adapter position, is ignored before playback starts.
        if (index < 0) {
            return;
        }

        // playTrackAt updates the local playlist's current index and sends the play request to the
        // service. It plays nothing when the adapter or the service is missing.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateAudioContextMenu(ContextMenu menu, int index) {
        // No menu is built for an invalid index or before the playlist exists. Each added item
        // stores the index as its id, so onContextItemSelected can find the track again.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with a phone type other than NONE. Setting a ringtone
        // is pointless without telephony, and setAsSound refuses it anyway.
        if (showRingtoneItem && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (showNotificationItem) {
            menu.add(GROUP_SET_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(GROUP_SET_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(GROUP_SHARE_AUDIO_TRACK, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio55865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared static checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Overrides Activity.onActivityResult.
     *
     * @param requestCode an integer that identifies the activity that the result came from.
     * @param resultCode an integer that identifies the result code returned from the activity.
     * @param data the Intent returned by the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See if request came from the device's write settings screen

        switch (requestCode) {
            // Reached when the user returns from the system write-settings screen opened by
            // requestWriteSettingsAndSet.
            case DEVICE_SETTINGS_REQUEST_CODE :
                // If the grant was given, the saved request continues with the same sound type and
                // track. If it was refused, the pending request is dropped so that a later
                // permission result can't act on it.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button click events.
     *
     * @param view the View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // What button was pushed?

        int id = view.getId();

        // Play gives the service this playlist and starts its play action. The extras carry the
        // playlist's current index, or 0 when there is no playlist, and player type 1.
        if (id == R.id.play) {
            if (audioService != null) {
                // Resume playing current track or start playing selected track

                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", index);
                audioIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous goes through the service.
            // Otherwise only the local playlist's current index moves back and the rows are
            // redrawn, and no playback starts.
            if (isPlayingThisPlaylist()) {
                // Switch to the previous track in the current playlist

                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                // Switch to the previous track in the local playlist

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Works like previous: the service's next action when it owns this playlist, and a
            // local move with MANUAL as the reason otherwise.
            if (isPlayingThisPlaylist()) {
                // Skip to the next track in the current playlist

                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                // Switch to the next track in the local playlist

                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else  if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String statusText;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                statusText = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                statusText = getString(R.string.audio_shuffle_is_off);
            }
        } else if(id == R.id.indicator_repeat) {
            // Each tap moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF. setRepeatMode stores the mode and shows the matching toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF :
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Overrides handling of selection of a context menu item.
     *
     * @param item the selected menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateAudioContextMenu. An id of -1
        // marks an item that wasn't added by this activity's track menu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        String trackName;
        boolean isCurrentTrack;
        boolean updated;

        // See if the selected item's group matches one of the audio track context menu
        // actions. If not, pass it up to be processed by the superclass.

        switch (item.getGroupId()) {
            // Only records the track and opens the progress dialog. onPrepareDialog for
            // DIALOG_RETRIEVING_TRACK_INFO starts the actual fetch.
            case GROUP_RETRIEVE_AUDIO_TRACK_INFO :
                // Retrieve metadata info about selected track

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }

                break;
            case GROUP_SET_RINGTONE :
                // Should we handle the "set ringtone" menu item?
                if (showRingtoneItem) {
                    // On API 23 and above, the system write-settings grant is needed first.
                    // Without it, the user is sent to the settings screen and onActivityResult
                    // resumes with the same code and index.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(RINGTONE_SETTING_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_SETTING_REQUEST_CODE, index);
                    }
                }

                break;
            case GROUP_SET_NOTIFICATION :
                // Should we handle the "set notification" menu item?
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(NOTIFICATION_SETTING_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_SETTING_REQUEST_CODE, index);
                    }
                }

                break;
            case GROUP_SET_ALARM :
                // Should we handle the "set alarm" menu item?
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(ALARM_SETTING_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAndSet(ALARM_SETTING_REQUEST_CODE, index);
                    }
                }

                break;
            case GROUP_SHARE_AUDIO_TRACK :
                // Constructs and sends an intent for sharing the selected track
                if (showShareItem) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioTrackItem = playlist.getItem(index);

                        if (audioTrackItem != null) {
                            // Builds the text from the chosen row rather than from the service's
                            // current track, so any row can be shared.
                            String listeningToText = buildListeningToText(audioTrackItem);

                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppStrings.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case GROUP_DOWNLOAD_AUDIO_TRACK_AND_PLAY :
                // Download selected audio track and then play it

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    // Only downloadable, non-live tracks are fetched. Any other choice falls
                    // through to return true with nothing done.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Two request codes are drawn, one for the play PendingIntent and one for
                        // the load PendingIntent. PendingIntents for the same component that
                        // differ only in extras would otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();

                        trackName = audioItem.title;
                        // The play intent carries the track index, player type 1, the playlist id,
                        // the manager's action prefix, the title when it is non-empty, and a
                        // PendingIntent that loads the playlist file.
                        intent = new Intent("com.nordaria.realanimalsounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", index);
                        intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55865_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("com.nordaria.realanimalsounds.extra.TITLE", trackName);
                        }

                        // Intent that makes the playlist manager load the playlist
                        Intent loadIntent = Audio55865_PlaylistManager.createLoadIntent(this,
                                "Audio55865_playlist.json");
                        intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        // Without a PendingIntent, an error toast is shown and no download starts.
                        if (serviceIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service unbound, the DOWNLOAD action is started on
                            // AudioCacheService with AUTOPLAY true and the play PendingIntent.
                            // With it bound, download is called directly with the same
                            // PendingIntent.
                            if (audioCacheService == null) {
                                // Service not connected, so let the service handle the request

                                intent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
                                intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT",
                                        serviceIntent);
                                startService(intent);
                            } else {
                                // Start download immediately

                                audioCacheService.download(audioItem.uri, false, true, serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            case GROUP_DOWNLOAD_AUDIO_TRACK :
                // Download selected audio track

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    // Same rules as download-and-play, but with AUTOPLAY false and no play intent.
                    // The bound path calls downloadFile instead of download.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Service not connected, so let the service handle the request

                            intent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // Download file immediately

                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;
            case GROUP_FLUSH_AUDIO_TRACK :
                // Cancel the selected audio track's download

                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a bound cache service. Without one the selection is silently
                    // ignored.
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case GROUP_PLAY_AUDIO_TRACK :
            case GROUP_RESUME_PLAYING_AUDIO_TRACK :
                // Play and resume both restart at the chosen index through playTrackAt. Resume
                // therefore also selects that row in the local playlist.
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE_PLAYING_AUDIO_TRACK :
                // Pause playing selected audio track

                isCurrentTrack = audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current index. Any other row's pause item does nothing.
                if (isCurrentTrack) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }

                break;
            case GROUP_STOP_PLAYING_AUDIO_TRACK :
                // Stop playing selected audio track

                isCurrentTrack = audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                // Follows the same rule as pause: only the service's current track of this
                // playlist can be stopped from its row.
                if (isCurrentTrack) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                break;
            case GROUP_RESET_AUDIO_TRACK :
                // Reset playback of selected audio track

                if (audioService != null && playlist != null) {
                    // For the service's current track, playback is reset and the cached size set
                    // to 0. For any other track, only the cached size is zeroed, which needs the
                    // bound cache service. Rows are redrawn only when one of these ran.
                    updated = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case GROUP_DELETE_CACHED_AUDIO_TRACK :
                // Delete downloaded copy of selected audio track

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        // Like the downloads, an unbound cache service gets the DELETE action
                        // through startService, and a bound one is called directly.
                        if (audioCacheService == null) {
                            // Service not connected, so let the service handle the request

                            intent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }

                break;
            default :
                return super.onContextItemSelected(item);
        }

        // Every group matched above returns true, including those whose conditions led to no
        // action, so the superclass never receives them.
        return true;
    }

    /**
     * Overrides handling of activity first being started.
     *
     * @param savedInstanceState any recent data that was saved in onSaveInstanceState().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, which uses it to register all four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55865_activity_title);

        //Sets recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, so it can skip a relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The index picks the app name used as the fallback share text.
        if (themeId == -1) {
            themeId = AppStrings.getAppNameIndex(this);
        }

        // True if track info was being retrieved when the previous instance was destroyed
        boolean retrievingTrackInfo = false;

        // Restore some of this activity's state from a previous instance?
        if (savedInstanceState != null) {
            // Reads the keys written by onSaveInstanceState. Renaming a key on one side only would
            // silently restore defaults.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was under way. The playlist is then
            // loaded with an age of 0 below.
            retrievingTrackInfo = pendingItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restores the refresh-progress flags, so onCreateOptionsMenu can show progress once
            // the refresh item exists again.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A track to start on its own once the service connects or the adapter is filled, with
            // -1 meaning none. The first of the two paths to run consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager isn't already busy, an expandable playlist is loaded from the saved
        // file, and any other playlist is built here from the resource arrays. When the manager is
        // busy, the result arrives through PlaylistManagerReceiver.
        if (!Audio55865_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55865_track_types, R.array.Audio55865_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved playlist may be up to a day old. An age of 0 is passed when a track
                // info dialog was showing or being retrieved.
                startPlaylistManagerLoad(showingTrackInfo || retrievingTrackInfo ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create playlist from built-in track list

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Uses the same id as the builder in expandPlaylist, so playlists built here and
                // by the manager carry one id.
                playlistExpander.id = "Audio55865/playlist_4";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio55865_track_files, R.array.Audio55865_track_titles,
                        R.array.Audio55865_track_descriptions,
                        R.array.Audio55865_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // This playlist is built locally, so no manager broadcast will fill the list and
                // the adapter has to be set up now.
                refreshAdapter();
            }
        } else {
            // PlaylistManager is already loading/expanding the playlist

            if (savedInstanceState == null) {
                // Computed only on a first creation. A recreated activity keeps the flags restored
                // from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio55865_track_types, R.array.Audio55865_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu doesn't exist yet, so showRefreshProgress only sets progressActive.
            // onCreateOptionsMenu then shows the progress.
            if (Audio55865_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let user adjust media volume in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        // The rotation at creation is kept for onPause, which stops playback only when the
        // rotation hasn't changed.
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later save won't
                                // bring the dialog back after recreation.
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
            case DIALOG_RETRIEVING_TRACK_INFO:
                // An indeterminate spinner shown while a metadata task runs. The fetch itself
                // starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            // Cancel metadataTask or onPostExecute() will resurrect the
                            // progress indicator

                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one through onCreateDialog.
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Creates the user options menu.
     *
     * @param menu the menu to contain the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Populate the base menu
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Configure the share action menu item
        if (showShareAction) {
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

        // Set up the refresh action menu item
        if (needRefreshAction) {
            // Kept for showRefreshProgress and hideRefreshProgress, which expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Progress requested before the menu existed is shown now. Because refreshMenuItem is
            // no longer null, showRefreshProgress also resets progressActive to false.
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu has already been inflated, so the superclass must not inflate it again
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Overrides stopping the media player and activity when activity is closed.
     */
    @Override
    public void onDestroy() {
        // Playback stops when the activity goes away for good. A configuration change, marked by
        // retainingConfig, keeps it playing.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // The references are dropped so that callbacks arriving after destruction find no service
        // or pending item.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles selection of an item from the options menu.
     *
     * @param item the selected options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        String trackInfoText;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets restoreListScroll, called through refreshAdapter
                // after the expansion, return to the same row.
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all :
                // Without a playlist, each repeat item returns false, so the superclass gets a
                // chance to handle it.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.share:
                // Launches the app chooser so the shared text can be sent to another app

                trackInfoText = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and remote items add their URI after a space. Without a service
                // track, the local current item is used, and failing that the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        trackInfoText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText = trackInfoText + " ";
                        }

                        trackInfoText = trackInfoText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfoText = buildListeningToText(playlist.getCurrentItem());
                }

                if (trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.listening_to,
                            AppStrings.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                // Sent directly as ACTION_SEND with plain text, so the system picks or asks for
                // the receiving app.
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off : {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on : {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        // handled short-circuits the call. Any item not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop audio playback unless the pause was caused by a screen rotation
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                // A changed rotation means the activity is being recreated for the new
                // orientation, so playback continues. A matching rotation stops playback, and
                // without a display nothing is stopped.
                if (startRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }

        // Saves the first fully visible row, so a later restoreListScroll returns to it.
        saveListScroll();
        // Reset here so a retain flag from an earlier configuration change can't outlive the
        // recreation it was meant for.
        retainingConfig = false;
    }

    /**
     * Fills in the track info dialog, or starts retrieving the info for the pending track.
     *
     * @param id     the unique ID of a specific dialog.
     * @param dialog the dialog that was prepared.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View header;
        View line;
        boolean valueSet;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the view only while showingTrackInfo holds. Each optional field shows its
                // heading, divider line and text together, or hides all three with GONE when the
                // value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show the audio track's title

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title = null;

                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        }

                        // Falls back to the track_has_no_title string whenever no title text is
                        // available.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    // Show the track's artist

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    valueSet = trackArtist != null && trackArtist.length() > 0;

                    if (valueSet) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show the track's album name

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    valueSet = trackAlbum != null && trackAlbum.length() > 0;

                    if (valueSet) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show the track's year

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    valueSet = trackYear != null && trackYear.length() > 0;

                    if (valueSet) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show the track's shoutcast info

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    valueSet = trackShoutcast != null && trackShoutcast.length() > 0;

                    if (valueSet) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show the track's description

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    valueSet = trackDescription != null && trackDescription.length() > 0;

                    if (valueSet) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to last scroll Y
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case DIALOG_RETRIEVING_TRACK_INFO:
                // Retrieve info about audio track

                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                setStatusText(null);
                            }
                        });
                    }

                    break;
                }

                final AudioItem item = pendingItem;

                // Live streams fetch stream metadata over the network. The fetch is skipped in
                // favour of an empty info dialog when isNewStreamUri rejects the stream's file.
                if (item.type.isLiveStream()) {
                    // Grab the stream metadata
                    if (isNewStreamUri(item.uri)) {
                        pendingItem = item;

                        RemoteInfoLoader remoteLoader = new RemoteInfoLoader(new MetadataLoadListener() {
                                    @Override
                                    public void onMetadataLoaded(MediaInfo mediaInfo)
                                    {
                                        // On success the retrieving dialog is swapped for the info
                                        // dialog, which showTrackInfoDialog posts to the handler.
                                        showTrackInfoDialog(item, mediaInfo);
                                    }

                                    @Override
                                    public void onHtmlError(String streamUri)
                                    {
                                        pendingItem = null;
                                        // lastBadStreamUri is kept across instances through
                                        // onSaveInstanceState under the key "LastBad7Html".
                                        // isNewStreamUri compares file names against it.
                                        lastBadStreamUri = streamUri;
                                        metadataTask = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                                    // On failure the status text shows the stream's URI,
                                                    // so the user can see which stream failed.
                                                    setStatusText(item.uri);
                                                }
                                            });
                                        }
                                    }
                                });
                        metadataTask = remoteLoader;
                        // The task runs with the stream URI as its single argument and is kept in
                        // metadataTask so it can be cancelled.
                        remoteLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, MediaInfo.empty());
                    }
                } else {
                    // Grab the file metadata

                    pendingItem = item;

                    // Shared by the asset and file tasks. On error the retrieving dialog is
                    // removed, but unlike the stream path no status text is set and no URI is
                    // recorded.
                    MetadataLoadListener listener = new MetadataLoadListener() {
                            @Override
                            public void onMetadataLoaded(MediaInfo mediaInfo) {
                                showTrackInfoDialog(item, mediaInfo);
                            }

                            @Override
                            public void onHtmlError(String streamUri) {
                                pendingItem = null;
                                metadataTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                    // Asset tracks are read through an AssetFileDescriptor, and all other tracks
                    // by URI through FileInfoTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        String file;

                        try {
                            file = item.uri;
                            String path = (playlist != null) ? playlist.audioFolder : null;

                            // Asset files are opened relative to the playlist folder when there is a
                            // playlist and it has one. For example, folder "sounds" and file "dog.mp3"
                            // open "sounds/dog.mp3".
                            if (path != null && !"".equals(path)) {
                                file = path + '/' + file;
                            }

                            // openFd throws IOException when the asset can't be opened as a
                            // descriptor, for example when it is missing. The catch then clears
                            // the fetch state and shows the track URI as status.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                        setStatusText(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        metadataTask = fileTask;
                        // The task is stored in metadataTask before execute, so cancelling the
                        // dialog can reach it.
                        fileTask.execute(new String[]{item.uri});
                    }
                }

                break;
        }
    }

    /**
     * Checks the menu item for the current repeat mode before the options menu is displayed.
     *
     * @param menu the options menu that will be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                // The checked entry follows getRepeatMode, so preferences win over the playlist
                // and service. Any mode other than the two listed checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    default :
                        id = R.id.repeat_mode_off;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            case RINGTONE_SETTING_REQUEST_CODE:
                // An empty grantResults array means the request was interrupted, and nothing is
                // set then. pendingTrackIndex still holds the track recorded by
                // requestPermissionAndSet.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case NOTIFICATION_SETTING_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case ALARM_SETTING_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an EXPANDED status re-runs the expansion and a SAVED status
        // reloads the file with a one-day age limit. Any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio55865_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, so onDestroy
        // won't stop playback.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Saved only when a fetch is pending. A missing key then restores null, so onCreate
        // reports no fetch under way.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadStreamUri);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The scroll position is read from the live dialog view at save time. The value
                // kept from an earlier save is used only when the dialog isn't showing.
                trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //This stores info for showing the track info dialog again
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);

        // Restored in onCreate so a recreated activity keeps its refresh item and any pending
        // progress.
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save titlebar status text

        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore default player mode from app preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceStarted) {
            // Set before binding so a second onStart, or playTrackAt, doesn't bind again before
            // onServiceConnected arrives.
            serviceStarted = true;

            // Binds SoundboardService with its START action and player type 1. audioConnection
            // receives the binder.
            Intent intent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // Bound whenever not yet connected. cacheConnection sets cacheServiceBound once the
            // service answers.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up AudioServiceReceiver

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Set up SetRingtoneReceiver

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneIntentFilter);
            }
        }

        // Set up PlaylistManagerReceiver

        if (playlistManagerReceiver == null) {
            // Listens for all five manager results. Only LOADED, NOT_LOADED, EXPANDED and ERROR
            // change anything in PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistFilter);
            }
        }

        // Set up AudioCacheServiceReceiver

        if (audioCacheServiceReceiver == null) {
            // Listens for every cache status action. Each of them leads to the same
            // refreshCacheStatus call.
            IntentFilter cacheFilter = new IntentFilter(
                    "com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
    }

    /**
     * Overrides cleaning up after activity's UI is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless a save is already in progress
        if (playlistExpandable && !Audio55865_PlaylistManager.isSaving(this)) {
            // The playlist goes back to the manager for writing on every stop, which keeps the
            // saved file in step with the current index and modes.
            savePlaylist();
        }

        // Cancelled before the cache service is unbound below, since the task keeps calling it
        // from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; a bind not yet connected is unbound
        // too.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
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

        // The cached views are dropped so that the next lookup finds the views of the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Overrides user choosing to leave our activity. Playback is stopped unless the
     * activity is being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        // onUserLeaveHint runs when the user chooses to leave, for example with Home, and not on a
        // rotation.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Sets our content view.
     */
    @Override
    protected void setContentView() {
        // Called by the superclass to set the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for showDialog and removeDialog. They are handled in onCreateDialog and onPrepareDialog,
     * and any other ID goes to the superclass.
     */
    static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    // IDs for group menu items
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_AUDIO_TRACK = 4;
    private static final int GROUP_RETRIEVE_AUDIO_TRACK_INFO = 6;

    // IDs for group menu items
    private static final int GROUP_DOWNLOAD_AUDIO_TRACK_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_AUDIO_TRACK = 12;
    private static final int GROUP_FLUSH_AUDIO_TRACK = 13;
    private static final int GROUP_PLAY_AUDIO_TRACK = 14;
    private static final int GROUP_RESUME_PLAYING_AUDIO_TRACK = 15;
    private static final int GROUP_PAUSE_PLAYING_AUDIO_TRACK = 16;
    private static final int GROUP_STOP_PLAYING_AUDIO_TRACK = 17;
    private static final int GROUP_RESET_AUDIO_TRACK = 18;
    /**
     * Group IDs chosen in onCreateAudioContextMenu and dispatched in onContextItemSelected. The
     * item id carries the track index.
     */
    private static final int GROUP_DELETE_CACHED_AUDIO_TRACK = 19;

    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    /**
     * Switches for the context menu entries and the share action. Each is checked both when the
     * menu is built and when an item is handled.
     */
    private boolean showShareAction = true;

    // True if the currentTime TextView is visible
    private boolean progressVisible = false;

    // True if binding to the service has been started
    private boolean serviceStarted = false;

    // Used to post UI updates
    private final Handler handler = new Handler();

    // The initial screen orientation
    private int startRotation = -1;

    // Track to play automatically once the service is connected, or -1
    private int autoPlayTrack = -1;

    // Toggles the visibility of currentTimeView
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each run flips the time view's visibility. progressVisible starts false, so the first
        // run hides the view, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    // Executes on interval and updates the track progress
    private Runnable progressUpdater = new Runnable() {
        // Repeats every BROADCAST_POSITION_INTERVAL milliseconds while the service is playing.
        // When playback stops it doesn't post itself again, so it has to be posted anew to
        // restart.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                refreshPlayerViews();
                return;
            }

            int seekPos = audioService.getPosition();

            // A position of -1 means the service has none. The bar is still given -1, which
            // SeekBar clamps to its minimum, and the text reads "0:00".
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(formatTime(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar's own queue, so the update runs on the main thread.
                seekBar.postDelayed(progressUpdater, BROADCAST_POSITION_INTERVAL);
            }
        }
    };

    // No-op hooks in this activity type; they always return false
    private static boolean refreshPlayerViews() {
        return false;
    }

    private static boolean refreshNowPlayingText() {
        return false;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static boolean refreshPlaylistViews() {
        return false;
    }

    /**
     * TimeFormatter turns the millisecond position into display text for the time view.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily and cached. When it is missing from the layout the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file at the service's
     * path for that name.
     */
    private boolean cachedFileExists(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local current index is set first, so the list highlights the choice even when no
            // playback starts.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshAdapter has set one up.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist, player type 1 and autoplay off. The play action
            // then names the track by index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Cleared so that setStatusText finds the title view again after playback starts.
            trackTitleView = null;

            // When the connection reports unbound, the same play intent is used to bind again.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid track, not a live
     * stream, and telephony for ringtones. The first failure shows a toast and stops.
     */
    private void setAsSound(final int trackIndex, final int type) {
        String message;

        if (!isExternalStorageMounted()) {
            // It's not possible to save to a folder if external media is not mounted

            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            // The current playlist is missing

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // Get the selected audio track and make sure it's ready

            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            } else if (item.type.isLiveStream()) {
                // It's not possible to set a live stream as a system sound
                message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                        show();
            } else {
                // Set the selected audio track as the default system sound

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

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
     * The mode goes to the service, the playlist and the REPEAT_MODE preference. commit writes it
     * at once, so a getRepeatMode right after reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = getSharedPreferences(
                "com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);

        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();

            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            // One Toast is reused, so repeated taps replace its text instead of queueing several
            // toasts. A null or empty statusText shows nothing.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Returns the current repeat mode setting.
     *
     * <p>The repeat mode saved in the app's preferences is used first. If it is not available,
     * the playlist's repeat mode is used, then the media player service's repeat mode, and
     * finally {@link Playlist.RepeatMode#OFF}.</p>
     *
     * @return the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode supplies OFF when no mode is stored. The fallbacks below are therefore
        // reached only when the preferences object is null.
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

    private void setTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        String source;

        // Compared by identity with MediaInfo.empty(), so only that exact object counts as "no
        // stream info".
        if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // A non-empty song title is added under the station title after a blank line. Example:
            // "Radio" and "Song" give "Radio", two line separators, then "Song".
            trackTitle = mediaInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + mediaInfo.getSongTitle() : item.title;
            // The source block is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            source = getString(mediaInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners,
                    mediaInfo.currentListeners,
                    mediaInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                    mediaInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                    mediaInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, mediaInfo.bitrate);
        } else {
            trackTitle = item.title;
            source = "";
        }

        // Artist, album and year are cleared, so values from an earlier track can't show in this
        // dialog.
        trackShoutcast = source;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfoDialog(final AudioItem item, final MediaInfo mediaInfo) {
        // The fetch state is cleared at once, so a later cancel of the progress dialog finds no
        // task to cancel.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog swap is posted to the handler, so it runs on the main thread as its own
            // message whichever thread called this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    setTrackInfo(item, mediaInfo);
                    trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the fields that setTrackInfo
                    // has just written.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending metadata task and item, as showTrackInfoDialog does before the dialog
     * swap.
     */
    void clearTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Pushes the track info fields into the dialog view, as onPrepareDialog does for
     * DIALOG_TRACK_INFO. An empty field hides its heading, divider and text. Nothing happens
     * while the view does not exist yet.
     */
    void refreshTrackInfoFields() {
        if (trackInfoView == null) {
            return;
        }

        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title));

        // values[i] pairs with the heading, line and text IDs in viewIds[i], and the text view is
        // always the third. Example: an empty trackYear sets all three year views to GONE.
        String[] values = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
        int[][] viewIds = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};

        for (int i = 0; i < values.length; i++) {
            int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;

            for (int viewId : viewIds[i]) {
                trackInfoView.findViewById(viewId).setVisibility(visibility);
            }

            ((TextView) trackInfoView.findViewById(viewIds[i][2])).setText(values[i]);
        }

        final View scrollView = trackInfoView.findViewById(R.id.scrollview);

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    /**
     * Readies the track info dialog for a new track without reading the track fields: the
     * description starts at the top.
     */
    void prepareTrackInfoDialog() {
        // A new track's description starts at the top instead of where the last one was scrolled
        // to.
        trackInfoScrollY = 0;
    }

    private void showRefreshProgress() {
        // Show progress now if the refresh menu item exists, otherwise once it is created

        progressActive = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears progressActive as well, so a menu created later doesn't show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            // False while the service is unbound or before any playlist exists.
            isPlaying = playlist.matches(audioService.getPlaylist());
        }

        return isPlaying;
    }

    private void requestPermissionAndSet(int requestCode, int index) {
        boolean ready = false;
        // Stored first because onRequestPermissionsResult and the dialog listeners read these
        // fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The request is sent with pendingRequestCode, which
                                        // onRequestPermissionsResult maps back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Audio55865.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the sound is set right away and the pending fields
            // are cleared.
            ready = true;
        }

        if (ready) {
            switch (requestCode) {
                case RINGTONE_SETTING_REQUEST_CODE :
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SETTING_REQUEST_CODE :
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SETTING_REQUEST_CODE :
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Negative
        // and cancel both drop the pending request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean ok = true;

        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so the check
        // always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, GSM is assumed, so only a reported PHONE_TYPE_NONE counts as
        // no telephony.
        int phoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsAndSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        // Opens the system write-settings screen for this package.
                        // onActivityResult picks up DEVICE_SETTINGS_REQUEST_CODE when the user
                        // comes back.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
                        startActivityForResult(intent, DEVICE_SETTINGS_REQUEST_CODE);

                        break;
                    default :
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    private boolean isNewStreamUri(String filename)
    {
        // False for a null URI or for the URI that failed last. Example: after a failure on stream
        // A, A is skipped and stream B is fetched.
        return filename != null && !filename.equals(lastBadStreamUri);
    }

    private void setStatusText(String text) {
        // Stored even when no title view exists, so onSaveInstanceState can save it and onCreate
        // show it again.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            default :
                // Only the three RingtoneManager types used by setAsSound are accepted. Any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    // The ServiceConnection for the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set only in this callback, so onStop unbinds only a connection that actually
            // completed.
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio55865_cache.dat");
            refreshCacheStatus();

            // The tracks' cache entries are reconciled once the service is there; onStop cancels
            // the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55865.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly

            cacheServiceBound = false;
            playlistLoader = null;
            refreshCacheStatus();
        }
    };

    /**
     * Returns the name of this activity's analytics event.
     */
    private static String getEventName() {
        // Lowercasing "Soundboard" gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts the service that loads the playlist.
     *
     * <p>A broadcast message is sent when the loading process is complete.</p>
     *
     * @param maxAge the maximum age of the saved playlist in milliseconds.
     */
    private void startPlaylistManagerLoad(long maxAge) {
        Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.LOAD",
                null, this, Audio55865_PlaylistManager.class);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
                "Audio55865_playlist.json");
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // ServiceConnection for the AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerViews();

            if (playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this playlist. A matching one
                // is adopted instead, so the activity and the service share the same object and
                // current index. Any other playlist is left alone.
                if (trackList == null || trackList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // refreshCacheStatus returns false in this activity, so autoplay is switched
                    // off.
                    audioService.setAutoPlay(refreshCacheStatus());
                } else if (playlist.matches(trackList)) {
                    playlist = trackList;

                    audioService.playerType = 1;
                    audioService.setAutoPlay(refreshCacheStatus());
                    refreshCacheStatus();

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(trackList);
                    }
                }

                refreshCacheStatus();

                // A pending autoplay track takes priority over autoPlayPending. Both are cleared
                // once a track is started.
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
            // Only the flag is cleared. onStop uses it, together with serviceStarted, to decide
            // whether to unbind.
            serviceBound = false;
        }
    };

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Read from the activity's own preferences. Without a saved value the list starts at
            // row 0.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list, so 0 is stored
            // instead.
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";

    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences audioPrefs = getSharedPreferences(
                "com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;

        if (audioPrefs != null) {
            String name = audioPrefs.getString(SAVED_REPEAT_MODE, DEFAULT_REPEAT_MODE);
            // valueOf throws IllegalArgumentException for a stored name that isn't a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55865_PlaylistManager.class);
        // The builder carries only the id, modes and owner, with no tracks added here. It is
        // published through setCurrentPlaylist before EXPAND starts, and the manager gets the
        // track resource arrays in the intent.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio55865/playlist_4";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio55865_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55865_track_files);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55865_track_titles);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55865_track_descriptions);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55865_track_types);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
                "Audio55865_playlist.json");
        // Asks the manager to save after expanding. The finished playlist arrives as
        // PLAYLIST_EXPANDED in PlaylistManagerReceiver.
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call, and later calls only swap in the current
            // playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio55865);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        //Checks if we need to autoplay a track
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so playback of this playlist isn't restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when it wasn't played because the service
                // was busy.
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.SAVE",
                null, this, Audio55865_PlaylistManager.class);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
                "Audio55865_playlist.json");
        // The playlist is handed over through the manager's static holder, not in the intent, and
        // SAVE writes it to the named file.
        Audio55865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the supplied playlist to the audio service, keeping the service's current track
     * selected when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist trackList = audioService.getPlaylist();

            if (trackList != null) {
                Playlist.ensureInitialized();

                // A playlist different from the service's own is only merged when matches says both
                // hold the same tracks. A playlist the service doesn't share is left alone, so
                // another activity's playback isn't replaced.
                if (!trackList.sameAs(playlist)) {
                    if (!trackList.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 3 playing dog.mp3, and the new playlist has
                    // dog.mp3 at 5. The lookup below moves the index to 5.
                    int index = trackList.getCurrentIndex();

                    // If the index is -1, or points at a different item in the new playlist than
                    // the service is playing, the service's current item is looked up in the new
                    // playlist: first as an item, then by file name. If it isn't found the index
                    // stays -1 and nothing is selected.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The play order is copied whenever the service has a playlist, so playback
                // keeps its order in the replacement playlist.
                newPlaylist.playOrder = audioService.getPlayOrder();
            }

            // When the service has no playlist, newPlaylist is handed over without index or order
            // changes.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced, because it compares the service's
                // playlist with the old playlist.
                boolean serviceTakesNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio55865.this.playlist));

                // On subsequent playlist loads, don't lose these playlist settings

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio55865_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio55865.this.playlist = playlist;
                    Audio55865.this.playlist.repeatMode = repeatMode;
                    Audio55865.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio55865.this.playlist);
                    refreshAdapter();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if (serviceTakesNewPlaylist) {
                        audioService.setPlaylist(Audio55865.this.playlist);
                        audioService.playerType = 1;
                    }

                    refreshPlaylistViews();
                    refreshPlayerViews();
                    refreshCacheStatus();
                }
            } else if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceTakesNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio55865.this.playlist));

                // On subsequent playlist expansions, don't lose these playlist settings

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio55865_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio55865.this.playlist = playlist;
                    Audio55865.this.playlist.repeatMode = repeatMode;
                    Audio55865.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio55865.this.playlist);
                    refreshAdapter();

                    if (serviceTakesNewPlaylist) {
                        audioService.setPlaylist(Audio55865.this.playlist);
                        audioService.playerType = 1;
                    }

                    refreshCacheStatus();
                }

                // Progress is hidden even when the manager handed over no playlist.
                hideRefreshProgress();
            } else if (!"com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings the cache service's entries for this playlist's
     * tracks into line with the files on disk and the player's state. It returns whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio55865 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching off makes every file check fail, so downloaded entries are then marked
                // as not downloaded.
                boolean preserveCachedFiles = CachePreferences.isCachingEnabled();
                boolean autoDownloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Player is active, so all sync checks are made, including sync to last state

                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playing ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on every row, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String remoteFile = item.uri;
                            boolean currentRemoteFile = item.matches(currentTrack);

                            // Check for corrupted, deleted or expired cached files
                            if (activity.audioCacheService.hasItem(remoteFile)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(remoteFile);

                                // An entry flagged as downloaded whose file is gone loses the
                                // flag. An entry in DOWNLOADED state without the flag gets it back
                                // when the file exists, and goes to NONE otherwise.
                                if (cachedItem.downloaded) {
                                    boolean fileExists = preserveCachedFiles
                                            && activity.cachedFileExists(cachedItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(remoteFile, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = preserveCachedFiles
                                            && activity.cachedFileExists(cachedItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(remoteFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(remoteFile,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // Start queued downloads
                                if (autoDownloadQueuedFiles &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Streaming files are ignored
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !currentRemoteFile)) {
                                    // Bring state in sync with service's state
                                    activity.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // is left unrecorded.
                            if (playing && currentRemoteFile) {
                                // Update the current track's status
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(remoteFile, state);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(remoteFile, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player is not active, so only check for corrupted, deleted or expired cached files
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String remoteFile = item.uri;

                            // Check for corrupted, deleted or expired cached files
                            if (activity.audioCacheService.hasItem(remoteFile)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(remoteFile);

                                if (cachedItem.downloaded) {
                                    boolean fileExists = preserveCachedFiles
                                            && activity.cachedFileExists(cachedItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(remoteFile, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = preserveCachedFiles
                                            && activity.cachedFileExists(cachedItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(remoteFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(remoteFile,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updatedCache) {
            // Rows are redrawn only when an entry changed, the task wasn't cancelled and the list
            // still exists.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                // Cache was updated, so refresh the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
