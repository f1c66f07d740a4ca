/*
 * Runs playlist work on the background worker thread of an IntentService. LOAD reads a playlist
 * file and checks its age, EXPAND builds a fuller playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static status queries can read it from any context
 * without a service instance. Results go out as local broadcasts, and successful loads and
 * expansions also replace the static currentPlaylist and notify AudioService. CANCEL is acted on
 * in onStartCommand on the main thread, by setting volatile flags that the worker checks between
 * steps.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55867_PlaylistManager extends IntentService {

    /**
     * Format pattern whose %s is filled with APP_ID to build the action and broadcast bases.
     */
    public static final String ACTION_PREFIX = "com.nordaria.realanimalsounds.%s.PlaylistManager.";
    private static final String APP_ID = "Audio55867";
    /**
     * ACTION_BASE and BROADCAST_BASE both expand to
     * "com.nordaria.realanimalsounds.Audio55867.PlaylistManager.", so action and broadcast
     * names differ only by their "action." or "broadcast." suffix.
     */
    private static final String ACTION_BASE = String.format(ACTION_PREFIX, APP_ID);
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = String.format(ACTION_PREFIX, APP_ID);
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "broadcast.ERROR";

    /**
     * Extra keys use a base without APP_ID, so unlike action and broadcast names they do not
     * change with APP_ID.
     */
    private static final String EXTRA_DATA_KEY_BASE = "com.nordaria.realanimalsounds.PlaylistManager.";
    protected static final String EXTRA_DATA_KEY_FILENAME = EXTRA_DATA_KEY_BASE + "extra.FILENAME";
    private static final String EXTRA_DATA_KEY_MAX_AGE_MILLISECS = EXTRA_DATA_KEY_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DATA_KEY_PLAYLIST_ID = EXTRA_DATA_KEY_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_DATA_KEY_FILES_RES_ID = EXTRA_DATA_KEY_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_DATA_KEY_TITLES_RES_ID = EXTRA_DATA_KEY_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DATA_KEY_DESCRIPTIONS_RES_ID = EXTRA_DATA_KEY_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_DATA_KEY_TRACK_TYPES_RES_ID = EXTRA_DATA_KEY_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DATA_KEY_SAVE_AFTER_EXPANDING = EXTRA_DATA_KEY_BASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status at broadcast time, so receivers can turn it back
     * into the enum with valueOf.
     */
    protected static final String EXTRA_DATA_KEY_STATUS = EXTRA_DATA_KEY_BASE + "extra.STATUS";

    /**
     * Shared by all instances and by package code through getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it on success, while EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, and every broadcast in this class goes through it, so no broadcast can be
     * sent before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * 1000*60*60*24 is 86,400,000 ms, which fits in an int before widening to long. It applies
     * only when a LOAD intent carries no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECONDS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * the broadcasts read it to fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.nordaria.realanimalsounds.Audio55867.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Replaced by each load and save and by each expand; onStartCommand and onDestroy reach the
     * running job through these fields to cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio55867_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio55867_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * for a positive max age, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55867_PlaylistManager.class);
        intent.putExtra(EXTRA_DATA_KEY_FILENAME, fileName);
        intent.putExtra(EXTRA_DATA_KEY_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the read completes, is neither cancelled nor failed, and passes
     * the age check; any other outcome returns null with the reason left in status.
     * FileNotFoundException is caught before IOException because it is a subclass of it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long millisStart = System.currentTimeMillis();
                loader.read(this, fileName);
                // If the loader was cancelled, no status is set here, so it stays LOADING and null
                // is returned; a loader that failed without throwing gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // the start, the age exceeds the limit and the result is STALE. A timestamp
                    // after the start gives a negative age, which is also STALE.
                    long ageMilliSeconds = millisStart - loader.timestamp;
                    if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0l || ageMilliSeconds > maxAgeMilliSeconds)) {
                        //A playlist older than the max age is stale, so return null.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance, and gives
     * UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the base with APP_ID already filled in, not the raw ACTION_PREFIX pattern.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING, and an
     * IOException falls through to the same error path. On success SAVED is stored before the
     * broadcast, so receivers that query the status see it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            //Save the playlist to a file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        //Notify activities that care that the playlist has been saved.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_DATA_KEY_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus right after this sees the new value; the disk
     * write runs on the calling thread, which here is the worker.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets its failure status before calling this.
     * The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        //Notify activities that care that an error has occurred.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_DATA_KEY_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_DATA_KEY_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_DATA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers query the persisted status and so work without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled only when the status is not SAVING, so a write in progress is
     * left to finish. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_DATA_KEY_FILENAME);
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_DATA_KEY_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECONDS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
                    // Cancellation takes priority over the result: even a loaded playlist is
                    // dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is
                    // reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        //If the load was cancelled, leave immediately.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else {
                        boolean broadcast = (playlist != null);

                        if (broadcast) {
                            //Notify activities that care that the playlist has been loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_DATA_KEY_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_DATA_KEY_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            //Notify activities that care that a playlist was not loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_DATA_KEY_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_DATA_KEY_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                } else {
                    // Reached for a null or empty file name, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole branch works on one playlist even if the static field
                // is reassigned meanwhile.
                final Playlist currentPlaylist = Audio55867_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when absent, so callers must supply all four
                    // as string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_DATA_KEY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_DATA_KEY_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DATA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_DATA_KEY_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_DATA_KEY_FILENAME);
                    // Saving needs both a set flag and a non-empty name. A null name still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_DATA_KEY_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        //The expand was cancelled; report it and skip expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            //Expand the playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.notes = currentPlaylist.notes;
                                // The expander receives the id and title through its constructor
                                // and the other four fields from the current playlist, so this
                                // metadata carries over into the expanded playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expanding, because a cancel can arrive while expand is
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Order of steps: store EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast, and then optionally save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            //Notify activities that care that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio55867_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_DATA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save always uses the static currentPlaylist; if it is null, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_DATA_KEY_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the flags are set, stopSelf asks the service to stop. The intent is still
                // handed to super, which queues it, and onHandleIntent does nothing for CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
