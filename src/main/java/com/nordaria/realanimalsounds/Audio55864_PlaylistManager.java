/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each result as a local broadcast and as a status persisted in shared preferences, so
 * other components can poll it through readStatus and the is* helpers. A load reads a file through
 * PlaylistLoader, rejects stale copies and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist and four string-array resources through
 * PlaylistExpander, replaces currentPlaylist and can then save it. A cancel request is caught in
 * onStartCommand on the main thread, where it flags the loader or expander the worker is using, so
 * any cancellation check the worker has not yet passed sees it.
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

/**
 * <p>
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio55864_PlaylistManager extends IntentService {
    // Broadcast messages
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.ERROR";
    // Actions
    private static final String ACTION_LOAD =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.CANCEL";
    // Extras
    private static final String EXTRA_FILENAME =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME";
    /**
     * Extra holding the allowed age in milliseconds; zero or a negative value turns the staleness
     * check in loadPlaylist off, because that check requires maxAgeMillis > 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra asking EXPAND to write the expanded playlist to EXTRA_FILENAME afterwards; it is
     * honoured only if the filename is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.nordaria.realanimalsounds.PlaylistManager.extra.PLAYLIST_ID";
    // Shared preference keys
    /** Playlist manager shared preferences group name */
    private static final String SHP_PLAYLIST_MANAGER =
            "com.nordaria.realanimalsounds.Audio55864.PlaylistManager";
    /** Key for playlist loading status shared preference */
    private static final String SHP_STATUS = "STATUS";
    /** Currently loaded and/or expanded playlist */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast from this service goes through it, so they stay within the
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /** Used to cancel any ongoing playlist loading or saving, or playlist expansion */
    private volatile boolean cancelled;
    /** Playlist file, used to cancel current loading or saving task */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** Playlist expander, used to cancel current playlist creation task */
    private volatile Playlist.PlaylistExpander expander;
    /** Playlist loading status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio55864_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio55864_PlaylistManager");
    }

    /**
     * Intent for loading a playlist.
     *
     * @param context
     * @param playlistFile The name of the playlist file.
     * @return
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audio55864_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or throws. Each of the
     * last three persists its own status, and a failed read ERROR_LOADING. A cancelled read leaves
     * the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist;
        // Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
        // main thread, can mark this read as cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        try {
            playlist = null;
            if (playlistFile != null) {
                // Taken before the read so the age compares request time with the file's stored
                // timestamp, e.g. now 100,000,000 minus timestamp 10,000,000 gives 90,000,000 ms,
                // which exceeds a max of 86,400,000 and yields STALE.
                long timeStamp = System.currentTimeMillis();
                playlistFile.read(this, playlistFilename);
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                // Stale if the age is negative or greater than a positive
                // maxAgeMillis.
                long ageMillis = timeStamp - playlistFile.timestamp;
                if ((maxAgeMillis > 0L)
                        && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a read that is neither cancelled, failed nor stale reaches here; FRESH is
                // stored before AudioService is told about the new playlist.
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnf) {
            // FileNotFoundException is an IOException, so this catch must come first or a missing
            // file would be reported as ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            playlist = null;
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shp = contextWrapper.getSharedPreferences(SHP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((shp != null) && shp.contains(SHP_STATUS)) {
            // storeStatus writes status.name(), so valueOf maps the stored string back to the same
            // constant.
            status = PlaylistStatus.valueOf(shp.getString(SHP_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        // The preference group name plus a trailing dot, e.g. for building keys that belong to
        // this group.
        return SHP_PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every caller and instance; EXPAND reads it as its
        // source and SAVE writes it out.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist newPlaylist, String playlistFilename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING
        // below.
        if ((newPlaylist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like the load path, though onDestroy leaves it running while the
            // status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(newPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast goes out only after SAVED is stored, so a receiver that
                // reads the status sees the final value.
                broadcastSaved(playlistFilename);

                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Fail if any of a) playlist b) playlist filename given or c) save operation
        // is not successful.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // ERROR_SAVING is set first because broadcastError copies the current status field into
        // the intent.
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The volatile field feeds broadcasts and onDestroy; the stored copy is what readStatus
        // returns to other components.
        this.status = status;
        storeStatus(SHP_STATUS, status);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Every broadcast here carries CATEGORY_DEFAULT, so receiver filters can match it
        // alongside the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences shp = getSharedPreferences(SHP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (shp != null) {
            SharedPreferences.Editor shpEditor = shp.edit();
            if (shpEditor != null) {
                shpEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // to its next step.
                shpEditor.commit();
            }
        }
    }

    /**
     * Sends an error 'broadcast' intent.  Either playlistFilename or playlistId
     * (or both) can be null.
     *
     * @param playlistFilename
     * @param playlistId
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason comes from the status field, so every caller sets the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // All three helpers read the persisted status, not the field, so they work without a
        // reference to the running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here because onHandleIntent, which sends the broadcasts, only runs after the
        // service is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running background load (unless saving) and any expansion
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            // A load that is already SAVING is left alone so the file write is not interrupted.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Flags are set before the superclass shuts the worker down.
        super.onDestroy();
    }

    /**
     * Handles a load, expand, save or cancel request on the worker thread.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails with ERROR_LOADING and an error broadcast, not a
                // NOT_LOADED broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    // Fail if playlist file name is null or empty string
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Check the cancellation flag and whether the loader or the
                // expander was cancelled.
                if (cancelled
                        || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // Checked after loadPlaylist returns, so a cancel that lands during the read
                    // discards even a successfully read playlist and reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the playlist in a static shared variable
                        currentPlaylist = playlist;
                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Broadcast an 'unable to load playlist' message with the
                    // current status.
                    Intent broadcastIntent = new Intent();
                    // Reached when loadPlaylist returned null without a cancellation.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from this: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist;
                // EXPANDING is stored before the current playlist is checked, so even an immediate
                // failure passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                // Nothing to expand: fails with ERROR_EXPANDING and an error broadcast that
                // carries neither filename nor id.
                if (oldPlaylist == null) {
                    // No current playlist to expand
                    newPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Copied now so cancel and failure broadcasts can name the source playlist after
                // currentPlaylist may have changed.
                final String oldPlaylistId = oldPlaylist.id;
                // Each missing resource id extra reads as 0.
                final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean save;
                // A null filename passes this test, so save can be true and savePlaylist then
                // rejects it with ERROR_SAVING.
                if ((!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save = true;
                }
                else {
                    save = false;
                }
                // Check the cancellation flag before expanding.
                if (cancelled) {
                    // Cancelled before any expansion work; currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the old playlist's id and title and gets its
                        // description, category, author and artwork below, so the expanded
                        // playlist keeps the source's identity and metadata.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            // The four arrays are read in full before expansion starts.
                            newPlaylist
                                    = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                }
                else {
                    newPlaylist = null;
                }
                // Checked after expand returns, so a cancel during expansion drops the result and
                // currentPlaylist keeps the old playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    // EXPANDED is stored and AudioService notified before currentPlaylist is
                    // replaced and the broadcast sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the playlist in a static shared variable
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check whether the intent is cancel
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancellation is applied here rather than waiting in the queue.
            cancelled = true;
            // If there is a playlist file in progress, cancel it
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // If there is a playlist being expanded, cancel it
            if (expander != null) {
                expander.cancel();
            }
            // Cancel this service invocation
            stopSelf();
        }
        // The superclass still queues the cancel intent; onHandleIntent reaches it later and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
