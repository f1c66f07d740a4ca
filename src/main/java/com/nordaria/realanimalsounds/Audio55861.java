/*
 * Runs a soundboard screen that lists a Playlist's tracks in a RecyclerView and drives playback by
 * sending action intents to a bound AudioService. onCreate either builds the playlist at once from
 * resource arrays or asks Audio55861_PlaylistManager to load or expand it; PlaylistManagerReceiver
 * later swaps the result in, syncs it into the player and redraws the list. onStart binds the
 * player and cache services and registers local receivers, and onStop saves an expandable playlist
 * and releases them. Ringtone, notification and alarm actions pass a write-settings check and a
 * storage permission check before SetRingtoneService starts.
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

/**
 * Acts as its own click, item-click and context-menu listener: refreshList passes this activity
 * three times to PlaylistAdapter, which calls back onItemClick and onCreateAudioContextMenu with a
 * track index that the methods below resolve against the current playlist.
 */
public class Audio55861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {

    private static boolean isInitialised = true;

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate looks the index up once per instance.
     */
    int appNameIndex = -1;
    /**
     * The playlist shown in the list and handed to the player. It is replaced when the playlist
     * manager broadcasts a loaded or expanded playlist, and by the service's own playlist in
     * onServiceConnected when the two match, so other code must not keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * Request type of a ringtone action waiting on a permission: 1 for ringtone, 2 for
     * notification sound, 3 for alarm, or -1 when nothing is pending. It doubles as the permission
     * request code, and every permission outcome sets it back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType while a permission prompt or the system
     * write-settings screen is open; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int pendingSeek = -536870913;
    private int pendingStatus = -536870913;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Player service taken from the binder in onServiceConnected and cleared in onDestroy. It can
     * be null at any time before the connection completes, so the callers below test it before
     * use.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop for the player
     * connection.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call made for the player, connected or not, so onStart does not bind a
     * second time and onStop knows an unbind is owed.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches read by onCreateAudioContextMenu and onContextItemSelected; a disabled
     * action is neither offered in the menu nor acted on if its group arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Refresh menu item whose action view is expanded to show progress; null until
     * onCreateOptionsMenu runs, or when the menu has no refresh action because needRefresh is
     * false.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh action. It follows playlistExpandable and is
     * saved across recreation, since a restored instance may skip the expandability check in
     * onCreate.
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshAction ran before the menu item existed, so onCreateOptionsMenu can show
     * the progress once the item is found; hideRefreshAction clears it.
     */
    private boolean progressPending;
    /**
     * Whether the track list comes from the playlist manager service instead of being built
     * directly; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * localBroadcastManager, between onStart and onStop; the null checks keep a receiver from
     * being registered or unregistered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheStatusReporter cacheListener;

    /**
     * Cached track_title view. onStop and playTrack clear it, so the next showStatusText looks the
     * view up again.
     */
    private TextView titleView;
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; metadata
     * callbacks use it to move dialog work back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation from a real exit.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
     * configuration change so onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    /**
     * When true, refreshList or the player connection starts track 0 if the player is idle;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of refreshList or onServiceConnected runs with both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases the activity type and adds a suffix, so the result is "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker for the
        // "material" style.
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view here, through the setContentView override below, so
        // findViewById is usable from the next lines on.
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all four receivers through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55861_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row layout does not change the list's size, so RecyclerView can skip re-measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and then reused by every share message that falls back to the
        // app name.
        if(appNameIndex == -1) {
            appNameIndex = AppStrings.getAppNameIndex(this);
        }

        // True when the track info dialog was showing or still loading before the restart.
        boolean restoringTrackInfo;

        // A non-null bundle means the activity is being recreated; the keys read here are exactly
        // those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was under way, so the instance is
            // treated as restoring track info even if the dialog itself was not showing yet.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The last status or error text is put back on the title view, which the restart would
            // otherwise leave blank.
            if(statusText != null) {
                showStatusText(statusText);
            }

            // The refresh menu flags come from the bundle, because the branch below recomputes
            // them only for a fresh start while a manager job is running.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack selects a track to start once both the playlist and the player are ready;
        // -1 means none.
        Intent intent = getIntent();

        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With no manager job running, the playlist is either loaded through the manager or built
        // here; with a job running, its result broadcast will deliver the playlist instead.
        if(!Audio55861_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55861_track_types, R.array.Audio55861_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the
                // maximum age of the stored playlist file, while a restore with track info showing
                // or pending passes 0.
                startPlaylistLoad(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays, with the
                // same id used by expandPlaylist, manual expansion, the saved repeat mode and this
                // class as owner, then shown through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio55861/playlist_2";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio55861_track_files, R.array.Audio55861_track_titles, R.array.Audio55861_track_descriptions, R.array.Audio55861_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // Only on a fresh start are the flags recomputed; after recreation the saved values
            // set above are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55861_track_types, R.array.Audio55861_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the toolbar progress at once when the running job is an expansion; if the menu
            // does not exist yet, progressPending carries the request.
            if(Audio55861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream used for playback while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation recorded here is what onPause compares against; if no display is returned
        // it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
     * one triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.nordaria.realanimalsounds.Audio55861.PlaylistManager.action.LOAD",
                null,
                this,
                Audio55861_PlaylistManager.class);

        loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55861_playlist.json");
        // The maximum age in milliseconds is passed through unchanged; callers pass one day or 0.
        loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to write the current playlist to the same file that
     * startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.nordaria.realanimalsounds.Audio55861.PlaylistManager.action.SAVE",
                null,
                this,
                Audio55861_PlaylistManager.class);

        saveIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55861_playlist.json");
        // The playlist travels through the manager's static current playlist, not through the
        // intent, so it must be set before the service is started.
        Audio55861_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * A title colour of -1 means none was found, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        if(titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode; OFF and any unexpected
     * mode keep the default of repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int menuID = R.id.repeat_mode_off;

                switch(repeatMode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(menuID);

                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionBarHandled = false;

        switch(item.getItemId()) {
            // The repeat entries are only handled when a playlist exists; otherwise
            // actionBarHandled stays false and the base class gets the item.
            case R.id.repeat_mode_off: {
                    if(playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        actionBarHandled = true;
                    }
                }

                break;

            case R.id.repeat_mode_all: {
                    if(playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        actionBarHandled = true;
                    }
                }

                break;

            case R.id.repeat_mode_single: {
                    if(playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        actionBarHandled = true;
                    }
                }

                break;

            case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                break;

            case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                break;

            // Stop is reported as handled even without a bound service, so the base class never
            // sees it.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                actionBarHandled = true;
                break;

            case R.id.refresh: {
                    // The list position is saved before expanding, so restoreListPosition in
                    // refreshList can scroll back once the expanded playlist arrives.
                    saveListPosition();
                    expandPlaylist();

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    actionBarHandled = true;
                }

                break;

            // This entry only shows the no-current-track message.
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    actionBarHandled = true;
                }

                break;

            case R.id.share: {
                    // The message is built from the player first, then from the playlist's current
                    // item, then from the app name, each step used only while the text is still
                    // empty.
                    String shareMessage = "";

                    if((audioService != null) && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        // Empty text and the no_track placeholder are skipped. Example:
                        // now-playing text "Lion" on a remote item gives the listening_to text for
                        // "Lion", a space, then the item's URI.
                        if((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if((serviceItem != null) && serviceItem.isRemote()) {
                            if(shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }

                            shareMessage = shareMessage + serviceItem.uri;
                        }
                    } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }

                    // Reached when neither the player nor the playlist gave any text, so the
                    // message names the app.
                    if(shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to, AppStrings.getAppName(this, appNameIndex));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(shareIntent);

                    actionBarHandled = true;
                }

                break;
        }

        // The base class only sees items this switch did not handle.
        return actionBarHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon when enabled; otherwise it is
        // removed from the menu.
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; a progress request made before
        // the menu existed is replayed here.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are read back in onCreate and must match there.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when a fetch is in flight, so a missing key on restore
        // means no fetch was under way.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if(trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user action, such as pressing Home, stops playback unless a
        // configuration change is in progress.
        if((audioService != null) && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised here so that onDestroy, which runs after this call during a configuration change,
        // leaves playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. Manager status EXPANDED starts a
        // new expansion, SAVED reloads the file with a one-day maximum age, and any other status
        // does nothing.
        if(playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55861_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a playing service is stopped, and only when the rotation is unchanged. Example: a
        // turn from ROTATION_0 to ROTATION_90 compares 0 with 1, so playback continues through the
        // rotation.
        if((audioService != null) && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if(display != null) {
                int rotation = display.getRotation();

                // Only stop playback when the activity is not just being rotated.
                if(displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause, and configChanging is cleared because any
        // configuration change has already been handled by now.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // Playback is stopped on a real destroy; during a configuration change configChanging
        // stays true and the track keeps playing.
        if((audioService != null) && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // The metadata task is cancelled with interruption, so its callback does not show a dialog
        // on a destroyed activity.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding goes through a SoundboardService start intent with player type 1;
        // BIND_AUTO_CREATE creates the service if it is not running. bindRequested is raised first
        // so onStop unbinds even if the connection never completes.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent(
                    "com.nordaria.realanimalsounds.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);

            startIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound separately; its connection callback starts the CacheSyncTask.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track and errors go to
        // AudioServiceReceiver, registered only if not already held.
        if(stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();

            if(stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService are delivered here for the time the activity is started.
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager outcomes for load, save, expand and error reach
        // PlaylistManagerReceiver, which swaps in new playlists.
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Cache service broadcasts are received only while the activity is started.
        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, since either job writes the file itself.
        if(playlistExpandable && !Audio55861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background sync reads this activity's fields, so it is cancelled before the services
        // it uses are unbound.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so that the next onStart binds again; a bind not yet connected is
        // unbound too.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection is only unbound once connected; cacheBound is set in
        // onServiceConnected.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so that later lookups read the current layout.
        titleView = null;
        seekBar = null;

        // Collapsing the refresh action also clears progressPending.
        hideRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 50 is the return from the system write-settings screen opened by
            // withWriteSettingsPermission. If the grant is now present the pending action moves on
            // to the storage permission step; otherwise it is dropped.
            case 50: {
                    if(canWriteSettings()) {
                        if((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                            withStoragePermission(pendingRequestType, pendingTrackIndex);
                        }
                    } else {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            // Play hands this playlist to the service, then starts it at the playlist's current
            // index, or index 0 when there is no playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    startService(
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                                    .putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                                    .putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1));

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local index moves, and the list is redrawn to show the new
                // current row.
                if(isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Same rule as previous: the service advances when it holds this playlist,
                // otherwise the local playlist advances as a manual move.
                if(isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    String shuffleMsg = getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF, and shows a short toast naming the new mode.
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index from the adapter means no row, so nothing is played.
        if(index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateAudioContextMenu(ContextMenu menu, int trackIndex) {
        // The menu group id carries the action and the item id carries the track index;
        // onContextItemSelected reads both back. Groups 1 to 4 are ringtone, notification sound,
        // alarm sound and share.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, as setAsRingtone
            // refuses TYPE_RINGTONE without one.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE,  R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE,  R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE,  R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE,  R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateAudioContextMenu; -1 belongs to no track
        // and goes to the base class.
        int id = item.getItemId();

        if(id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch(groupId) {
            // Groups 1 to 3 first need the write-settings grant; withWriteSettingsPermission asks
            // for it and onActivityResult resumes with the storage permission step.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        withStoragePermission(1, id);
                    } else {
                        withWriteSettingsPermission(1, id);
                    }
                }

                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        withStoragePermission(2, id);
                    } else {
                        withWriteSettingsPermission(2, id);
                    }
                }

                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        withStoragePermission(3, id);
                    } else {
                        withWriteSettingsPermission(3, id);
                    }
                }

                break;

            case 4:
                if(shareEnabled) {
                    // The share text is built from the chosen track by describeItem, with the app
                    // name as a fallback.
                    Intent shareIntent = null;

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null) {
                            String shareMessage = describeItem(audioItem);

                            if(shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppStrings.getAppName(this, appNameIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Group 6 stores the track as pendingItem before showing dialog 3, because
            // onPrepareDialog for that dialog starts the metadata fetch for pendingItem.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Group 11 downloads a non-live, downloadable track and plays it when done. The cache
            // service receives a PendingIntent for the player's PLAY action, which itself carries
            // a PendingIntent to reload the playlist file.
            case 11: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.nordaria.realanimalsounds.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);

                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The manager prefix and playlist id let the player find and reload
                            // this playlist when started later through the PendingIntent.
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio55861_PlaylistManager.getPrefix());

                            if((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.nordaria.realanimalsounds.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio55861_PlaylistManager.createLoadIntent(this, "Audio55861_playlist.json");
                            playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if(playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay set and the play PendingIntent starts it.
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;

            // Group 12 downloads without playback, again calling the bound service directly or
            // starting it with an intent.
            case 12: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without one nothing happens.
            case 13: {
                    if((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                    playTrack(id);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            // Pause, stop and reset act only when the service holds this playlist and the chosen
            // track is its current one; auto-play is turned off first.
            case 16: {
                    if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            case 17: {
                    if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            // Reset restarts the current track and sets its cached size to 0. For any other track
            // only the size is reset, which needs the bound cache service; the list is redrawn
            // when anything changed.
            case 18: {
                    boolean update = false;

                    if((audioService != null) && (playlist != null)) {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if(audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(id), 0);
                            }

                            update = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);
                            update = true;
                        }

                        if(update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            // Group 19 deletes the cached file, directly through the bound service or by starting
            // it with a DELETE intent.
            case 19: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null) {
                            if(audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.nordaria.realanimalsounds.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks meant nothing was done.
        return true;
    }

    /**
     * Builds the listening_to text for an item. Example: title "Lion", artist "A", no album, year
     * "Y" gives "Lion (A, Y)"; a remote item then gets a space and its URI; without a title only
     * the URI is used. The text is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if(item != null) {
            String itemTitle = item.title;

            if((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present; the present parts are joined with ", " in that order.
                if(hasArtist || hasAlbum || hasYear) {
                    itemTitle = itemTitle + " (";

                    if(hasArtist) {
                        itemTitle = itemTitle + artist;

                        if(hasAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }

                        if(hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if(hasAlbum) {
                        itemTitle = itemTitle + album;

                        if(hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        itemTitle = itemTitle + year;
                    }

                    itemTitle = itemTitle + ")";
                }

                if(item.isRemote()) {
                    if(itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + item.uri;
                }

                message = itemTitle;
            } else {
                itemTitle = item.uri;

                if((itemTitle != null) && (itemTitle.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument, while back or
     * an outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        confirmDialog.show();
    }

    /**
     * Records the pending action, then either runs it at once when WRITE_EXTERNAL_STORAGE is
     * granted, or asks for the permission with the request type as request code, so
     * onRequestPermissionsResult receives 1, 2 or 3.
     */
    private void withStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first; OK then
            // makes the request and any other choice drops the pending action.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio55861 activity = Audio55861.this;

                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    default:
                                        activity.pendingRequestType = -1;
                                        activity.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch(type) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending fields are cleared once the action has run.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this): true;
    }

    /**
     * Records the pending action and explains the need; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void withWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio55861 activity = Audio55861.this;

                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writePermissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermissionIntent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
                                activity.startActivityForResult(writePermissionIntent, 50);
                                break;

                            default:
                                activity.pendingRequestType = -1;
                                activity.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony; PHONE_TYPE_NONE marks a device without a
        // voice radio.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type from withStoragePermission. Only the first grant
        // result is checked, and the pending fields are cleared whatever the outcome, including
        // codes passed to the base class.
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
     * phone radio for TYPE_RINGTONE only. Notification and alarm sounds are allowed without
     * telephony; each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        if((hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist's audio folder and the ringtone type are all
                            // the service needs; its outcome arrives as a RINGTONE_SET or ERROR
                            // broadcast.
                            intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; each call in this class
     * passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringID;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringID);
    }

    /**
     * Last text shown in the title view, saved in onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;

    /**
     * Stores the text even when the view cannot be found, so it still survives recreation.
     */
    private void showStatusText(String message) {
        statusText = message;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * The time view is looked up once and then reused.
     */
    private void showCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator in the toolbar.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // Remember to show the progress once the menu item exists.
        progressPending = (refreshItem == null);
    }

    /**
     * Collapsing the action view removes the progress, and clearing progressPending stops
     * onCreateOptionsMenu from showing it again.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * True only when a service is bound and holds a playlist that matches this one; it does not
     * say whether anything is playing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean servicePlayingPlaylist = false;

        if((audioService != null) && (playlist != null)) {
            servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return servicePlayingPlaylist;
    }

    /**
     * Moves the local index first, then asks the service to play that index. The item is read
     * through the adapter, so an index the adapter cannot resolve, or a missing service, leaves
     * only the local index changed.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next status text look it up again.
            titleView = null;

            // When the player is not bound yet, the play intent is also used to bind, so
            // onServiceConnected later receives the service.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When the service holds
     * a different but matching playlist, its current item is located in the new one and set as
     * current; the service's play order is copied over in either case.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.ensureInitialized();

                // At both call sites playlist already refers to newPlaylist, so this tests whether
                // the service holds that very object; a non-matching playlist leaves the service
                // untouched.
                if(!servicePlaylist.sameAs(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the service's stored index does not point at the item it reports as
                    // current in the new list, the index is searched for in the new list, first by
                    // item and then by URI.
                    if((currentIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            // Example: if the service's index 3 no longer holds its current item
                            // and that item sits at 5 in the new list, indexOf gives 5; only if
                            // that fails is the item looked up by URI.
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index still -1 after both searches is not valid, and the new playlist
                    // keeps its own current index.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playOrder = audioService.getPlayOrder();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and
     * with the player, then redraws the list on the UI thread if any record changed.
     * doInBackground returns that flag as a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio55861 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dbChanged = false;

            // A playlist and a bound cache service are both required; otherwise the result is
            // false.
            if((audio.playlist != null) && (audio.audioCacheService != null)) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(audio.audioService != null) {
                    boolean serviceOnPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() takes the place of
                    // its current item.
                    AudioItem current = serviceOnPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = audio.playlist.size();
                    int entryIndex = 0;

                    while((entryIndex < playlistSize) && !isCancelled()) {
                        AudioItem audioItem = audio.playlist.getItem(entryIndex);

                        if(audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(current);

                            if(audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(fromUri);

                                // A record marked downloaded is cleared when caching is off, or
                                // its file name is empty or its file no longer exists.
                                if(cacheItem.downloaded) {
                                    boolean clearRecord = !cachingEnabled ||
                                            (audio.audioCacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if(clearRecord) {
                                        audio.audioCacheService.setDownloaded(fromUri, false);
                                        dbChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cachingEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if(downloaded) {
                                        audio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dbChanged = true;
                                }

                                // This is the state read before the updates above, not any state
                                // just written.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Example: with auto-download on and state QUEUED, a downloadable
                                // non-live item is sent to downloadFile; otherwise a PLAYING or
                                // STREAMING record for a track the player is not on becomes
                                // STOPPED.
                                if(!autoDownload || (cacheState != CacheItem.CacheState.QUEUED)) {
                                    if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!serviceOnPlaylist || !isCurrentItem)) {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dbChanged = true;
                                    }
                                } else if(audioItem.isDownloadable()) {
                                    if(!audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, so the list reflects the live player.
                            if(serviceOnPlaylist && isCurrentItem) {
                                if(audio.audioService.isPlaying()) {
                                    audio.audioCacheService.setStatus(fromUri, audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dbChanged = true;
                                } else if(audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dbChanged = true;
                                }
                            }
                        }

                        entryIndex += 1;
                    }
                } else {
                    // Without a player only the downloaded flag and state are reconciled; each
                    // continue skips an item whose record did not change, so dbChanged stays false
                    // for it.
                    int playlistSize = audio.playlist.size();

                    for(int entryIndex = 0; (entryIndex < playlistSize) && !isCancelled(); entryIndex += 1) {
                        AudioItem audioItem = audio.playlist.getItem(entryIndex);

                        if(audioItem != null) {
                            String fromUri = audioItem.uri;

                            if(audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(fromUri);

                                if(cacheItem.downloaded) {
                                    boolean clearRecord = !cachingEnabled ||
                                            (audio.audioCacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if(!clearRecord) {
                                        continue;
                                    }

                                    audio.audioCacheService.setDownloaded(fromUri, false);
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cachingEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if(downloaded) {
                                        audio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                dbChanged = true;
                            }
                        }
                    }
                }
            } else if(audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            return dbChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and a record changed.
            Boolean dbChanged = (Boolean) result;

            if(!isCancelled() && dbChanged && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Text fields shown by dialog 2. fillTrackInfo sets them, and they are saved and restored so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog starts the
     * fetch for it, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, held so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataLoadTask metadataTask;
    boolean trackInfoShowing;
    /**
     * URI for which no remote stream info is fetched, restored from saved state and checked by
     * isNewSource. It is volatile so writes from other threads are seen at once.
     */
    volatile String lastBadStreamUri;

    /**
     * Sets the dialog fields for an item. With real stream data the title gets two line breaks and
     * the song title; example: item "Lion" with song "Roar" gives "Lion", a blank line, then
     * "Roar". Without data the stream field is empty; artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem audioItem, MediaInfo mediaInfo) {
        String trackInfoMessage;

        // MediaInfo.empty() is compared by identity, as the sentinel for having no stream data.
        if((mediaInfo != null) && (mediaInfo != MediaInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = mediaInfo.getSongTitle().length() > 0 ?
                    audioItem.title + newline + newline + mediaInfo.getSongTitle() :
                    audioItem.title;

            // A non-zero online field reads as online. The text that follows has five lines:
            // status, current and unique listeners, peak, maximum, and bitrate.
            String statusMessage = getString(mediaInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            trackInfoMessage = statusMessage + newline;

            statusMessage = getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners);

            trackInfoMessage = trackInfoMessage + statusMessage + newline;

            statusMessage = getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners);

            trackInfoMessage = trackInfoMessage + statusMessage + newline;

            statusMessage = getString(R.string.metadata_max_listeners, mediaInfo.maxListeners);

            trackInfoMessage = trackInfoMessage + statusMessage + newline;

            statusMessage = getString(R.string.metadata_bitrate, mediaInfo.bitrate);

            trackInfoMessage = trackInfoMessage + statusMessage;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoMessage = "";
        }

        trackInfoShoutcast = trackInfoMessage;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata callbacks, possibly off the UI thread, so the dialog work is posted
     * to mainHandler. The progress dialog is removed, not merely dismissed, so a later
     * showDialog(3) builds a fresh one.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaInfo mediaInfo) {
        metadataTask = null;
        pendingItem = null;

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, mediaInfo);
                    // A new item always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending state, as showTrackInfo does, so a later cancel of the progress dialog
     * does nothing.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Pushes the track info fields into the dialog view, as onPrepareDialog does for dialog 2.
     * Without a view nothing is done. The dialog passed is only handed to the base class, which
     * sets its owner.
     */
    void refreshTrackInfoViews() {
        if(trackInfoView != null) {
            onPrepareDialog(2, new Dialog(this));
        }
    }

    /**
     * Restarts the dialog's scroll position at the top for a new item. It reads none of the track
     * info fields, which may not be set yet.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs. Dialog 2 shows track info, and both OK and cancel clear
        // trackInfoShowing so a recreated activity does not reopen it; dialog 3 is an
        // indeterminate progress box shown while metadata loads.
        switch(id) {
            case 2: {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    trackInfoShowing = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            })
                            .create();
                }

            case 3: {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress cancels the running fetch and removes the
                            // dialog; with no fetch held, nothing is cleared.
                            if(metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class runs first; then dialog 2 gets its fields and dialog 3 starts the fetch
        // for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                    // Dialog 2 is filled only while it is meant to show and its view exists.
                    if(!trackInfoShowing || (trackInfoView == null)) {
                        return;
                    }

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        // A null or empty title shows the no-title placeholder instead.
                        String title = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle;

                        titleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows its heading, divider and text only when its field is
                    // non-empty; otherwise all three are hidden, so no empty heading is left
                    // behind.
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            return;
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The scroll is posted so it runs after the dialog has laid out its content;
                    // scrolling earlier would be clamped to zero.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

                break;

            case 3: {
                    final AudioItem audioItem = pendingItem;

                    if(audioItem != null) {
                        // Live streams use RemoteInfoLoader on the URI; other items use
                        // AssetMetadataTask for bundled assets and FileInfoTask otherwise. Each
                        // task calls showTrackInfo with its result.
                        if(audioItem.type.isLiveStream()) {
                            // A live stream is fetched remotely only if its URI differs from
                            // lastBadStreamUri. Otherwise the dialog opens at once with empty
                            // stream data.
                            if(isNewSource(audioItem.uri)) {
                                pendingItem = audioItem;

                                RemoteInfoLoader loader = new RemoteInfoLoader(new MetadataLoadListener() {
                                    @Override
                                    public void onMetadataLoaded(MediaInfo mediaInfo) {
                                        showTrackInfo(audioItem, mediaInfo);
                                    }
                                });

                                metadataTask = loader;
                                loader.execute(new String[]{audioItem.uri});
                            } else {
                                showTrackInfo(audioItem, MediaInfo.empty());
                            }
                        } else {
                            pendingItem = audioItem;
                            MetadataLoadListener callback = new MetadataLoadListener() {
                                @Override
                                public void onMetadataLoaded(MediaInfo mediaInfo) {
                                    showTrackInfo(audioItem, mediaInfo);
                                }
                            };

                            // An asset path gets the playlist's audio folder in front. Example:
                            // folder "sounds" and URI "lion.mp3" open "sounds/lion.mp3"; an empty
                            // folder leaves the URI as is.
                            if(audioItem.isAsset()) {
                                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                                metadataTask = assetTask;

                                try {
                                    String filePath = audioItem.uri;
                                    String folderPath = (playlist != null) ? playlist.audioFolder : null;

                                    if((folderPath != null) && !"".equals(folderPath)) {
                                        filePath = folderPath + "/" + filePath;
                                    }

                                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                                } catch(IOException e) {
                                    e.printStackTrace();
                                    metadataTask = null;
                                    pendingItem = null;

                                    if(mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                fillTrackInfo(audioItem, MediaInfo.empty());
                                                trackInfoScrollY = 0;
                                                trackInfoShowing = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            } else {
                                FileInfoTask fileTask = new FileInfoTask(callback);

                                metadataTask = fileTask;
                                fileTask.execute(new String[]{audioItem.uri});
                            }
                        }
                    } else if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    private boolean isNewSource(String metadataSource) {
        // A null source never counts as new, and neither does one equal to lastBadStreamUri.
        return (metadataSource != null) && !metadataSource.equals(lastBadStreamUri);
    }

    /**
     * Handles player broadcasts only while the service holds this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if(!isServicePlayingPlaylist()) {
                return;
            }

            if("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.nordaria.realanimalsounds.extra.STATE");
                int playerType = intent.getIntExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if("com.nordaria.realanimalsounds.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then restores the
     * saved scroll position and may start auto-play.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55861));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null)) {
            boolean serviceOnPlaylist = false;

            // Example: autoPlayTrack 2 plays track 2 if the service is stopped, or paused on
            // another playlist, and is then reset to -1 whether or not it played. A service paused
            // on this playlist is left alone.
            if(autoPlayTrack >= 0) {
                serviceOnPlaylist = playlist.matches(audioService.getPlaylist());
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !serviceOnPlaylist);

                if(serviceIdle) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(autoPlayFirst) {
                serviceOnPlaylist = playlist.matches(audioService.getPlaylist());
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !serviceOnPlaylist);

                if(serviceIdle) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request nothing else happens here, and autoPlayFirst keeps
                // its value.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * The saved preference wins; the playlist's mode, the service's mode and OFF are fallbacks
     * used only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode modeFromPrefs = loadRepeatMode();

        if(modeFromPrefs == null) {
            if(playlist != null) {
                modeFromPrefs = playlist.repeatMode;
            } else if(audioService != null) {
                modeFromPrefs = audioService.getRepeatMode();
            } else {
                modeFromPrefs = Playlist.RepeatMode.OFF;
            }
        }

        return modeFromPrefs;
    }

    /**
     * Returns SEQUENTIAL, as the value starts non-null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode modeFromPrefs = Playlist.ShuffleMode.SEQUENTIAL;

        if(modeFromPrefs == null) {
            if(playlist != null) {
                modeFromPrefs = playlist.shuffleMode;
            } else if(audioService != null) {
                modeFromPrefs = audioService.getShuffleMode();
            } else {
                modeFromPrefs = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return modeFromPrefs;
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF's name; a stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode modeFromPrefs = null;
        SharedPreferences prefs = getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            modeFromPrefs = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return modeFromPrefs;
    }

    /**
     * Applies the mode to the service, the playlist and the preferences, so currentRepeatMode
     * returns it on the next call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so loadRepeatMode sees the new value at once.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            boolean showToast = false;
            if(message != null && message.length() > 0) {
                // One Toast is created and reused, so quick taps replace its text instead of
                // queuing several toasts.
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null) {
                    toast.setText(message);
                    showToast = true;
                }
            }

            if(showToast) {
                toast.show();
            }
        }

    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
     * top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an expansion of the resource arrays by the playlist manager. The manager gets an
     * empty template with this screen's id, modes and owner through its static current playlist,
     * and is told to save after expanding; PLAYLIST_EXPANDED then delivers the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.nordaria.realanimalsounds.Audio55861.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio55861_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio55861/playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio55861_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55861_track_files);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55861_track_titles);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55861_track_descriptions);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55861_track_types);
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55861_playlist.json");
        expandIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the progress at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
        // again.
        showRefreshAction();
    }

    /**
     * Cache service taken from the binder on connect; when null, cache actions fall back to
     * starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding a non-empty playlist that matches this one keeps it,
                // and this activity adopts that instance with its current position. A service with
                // no tracks is given this playlist instead; a non-matching playlist is left
                // untouched.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play request is served here when the connection arrives after the
                // playlist; refreshList handles the opposite order.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                int visibility = timeBlinkOn ? View.VISIBLE: View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing; a position of -1 shows "0:00". It stops when the service, the seek bar or playback
     * goes away.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio55861.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the older per-screen cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio55861_cache.dat");
            // The records are then checked against the disk and the player; onStop cancels this.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio55861.this;
            cacheSyncTask.execute();
        }
    };

    /**
     * Applies playlist manager outcomes. LOADED and EXPANDED swap in the manager's playlist with
     * the saved modes, sync it into the player and redraw the list; NOT_LOADED starts an
     * expansion; an ERROR whose status is ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean updateService = false;

            if("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Whether the service should receive the new playlist is decided before playlist
                // is replaced, so the match test uses the playlist that was on screen.
                if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Audio55861_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if("com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Audio55861_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save is requested here, because the expand intent already asked the
                    // manager to save after expanding.
                    refreshList();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();
            } else if(!"com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.nordaria.realanimalsounds.Audio55861.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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
            String intentAction = intent.getAction();

            if(!"com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
}
