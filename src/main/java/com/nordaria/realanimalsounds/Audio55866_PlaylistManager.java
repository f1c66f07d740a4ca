/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts carrying the filename, playlist id or
 * status. Each status change is also committed to private SharedPreferences, so the static helpers
 * can read it without a service instance. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. A CANCEL intent is acted on in onStartCommand through volatile fields that the worker
 * checks after loading or expanding.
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

public class Audio55866_PlaylistManager
extends IntentService {

    public static final String EXTRA_FILENAME = "com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.nordaria.realanimalsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR = "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * One playlist for the whole process, outliving any single service instance; LOAD and EXPAND
     * replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; it is
     * never reset, so once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept after its intent finishes, so a CANCEL or onDestroy reaches the expander created most
     * recently.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each LOAD and each SAVE, so a CANCEL or onDestroy acts on whichever of those ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last committed to SharedPreferences; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio55866_PlaylistManager() {
        super("Audio55866_PlaylistManager");
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which skips the age check in loadPlaylist, so a playlist of
     * any age loads; an intent without that extra gets the 86400000 ms default in onHandleIntent
     * instead.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.LOAD", null, context, Audio55866_PlaylistManager.class);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws. Only a successful load sets FRESH. If the loader fails without throwing, the status
     * is ERROR_LOADING; if it is cancelled, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the reverse order would not compile.
            try {
                // The time is taken before reading, so time spent reading does not add to the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, over the limit, so the status becomes STALE and null is
                    // returned; with maxAgeMillis 0 the check is skipped.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maxAgeMillis rejects playlists saved too long ago (or in the future)
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sets
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Gives other components the status persisted by setStatus, or UNKNOWN when none was stored;
     * valueOf throws IllegalArgumentException for a string that is not a constant name, which
     * cannot happen while only saveStatus writes the STATUS key.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.nordaria.realanimalsounds.Audio55866.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getKeyPrefix() {
        return "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.";
    }

    /**
     * Installs the playlist that EXPAND and SAVE will use without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio55866_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast;
     * with a null filename the broadcast carries no filename extra.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later CANCEL or onDestroy sees this save loader
        // rather than an earlier load loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Each change is committed at once, so readStatus in another component sees it as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.nordaria.realanimalsounds.Audio55866.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step of the intent runs.
                edit.commit();
            }
        }
    }

    /**
     * Either id extra is added only when non-null; receivers learn the reason from EXTRA_STATUS,
     * which is why every caller sets the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio55866_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * without reaching the service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result path broadcasts through it and onCreate runs before
        // any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a write as cancelled; a running or pending load loader and expander are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is missing; buildLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading so a CANCEL that arrived during the read wins over any
                // result; the loaded playlist is dropped and currentPlaylist stays as it was, and
                // a cancelled expander left from an earlier EXPAND in this instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only here on a LOAD, after a successful and
                        // uncancelled read.
                        Audio55866_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio55866_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing, and getStringArray
                    // needs a valid array ID, so callers must send all four.
                    final int filesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING
                    // true still requests a save; savePlaylist then stops at ERROR_SAVING and
                    // broadcasts an error.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel seen before building is reported with the id of the playlist that
                    // was to be expanded.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built with the current playlist's id and name
                                // and given its author, timestamps and version before the arrays
                                // are passed to expand.
                                this.expander.author = currentPlaylist.author;
                                this.expander.updatedAt = currentPlaylist.updatedAt;
                                this.expander.createdAt = currentPlaylist.createdAt;
                                this.expander.version = currentPlaylist.version;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expand discards the result even though build returned, and
                    // currentPlaylist is not replaced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: status EXPANDED, then AudioService, then currentPlaylist and the
                        // broadcast, and only then the optional save, which moves the stored
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio55866_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no playlist is current; the error broadcast then has neither a
                // filename nor an id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist once its inputs pass; a null
                // currentPlaylist or a null or empty filename ends at ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio55866_PlaylistManager.currentPlaylist, intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already acted on in onStartCommand; the queued copy only reaches here
                // and does nothing.
                return;
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent instead of waiting in the queue; the loader is cancelled by setting its state
     * directly, the expander through cancel().
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy cancelling whatever is
            // still running or pending.
            this.stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
