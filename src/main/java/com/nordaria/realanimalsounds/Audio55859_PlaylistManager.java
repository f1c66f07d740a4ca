/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one queued request
 * at a time. It reports each outcome through local broadcasts and persists a status name in shared
 * preferences. The static helpers let other components query that status without binding to the
 * service. A load reads a file through a Playlist.PlaylistLoader and keeps the result in the
 * static currentPlaylist. An expand builds a larger playlist from that one and four string-array
 * resources, replaces it, and can save it. Cancel requests skip the queue: onStartCommand flags
 * them on the calling thread and stops the live loader or expander.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55859_PlaylistManager extends IntentService
{
    /**
     * Shared namespace for action names, broadcast names and, with its trailing dot removed, the
     * preferences file name.
     */
    private static final String PREFIX = 
        "com.nordaria.realanimalsounds.Audio55859.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    /**
     * Package-visible so receivers in the same package can build filters that match every
     * broadcast sent here.
     */
    static final String BCAST_PREFIX = PREFIX + "broadcast.";
    // broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = 
        BCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist; its status extra tells stale, not found and
     * read errors apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
        BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = 
        BCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastSaved, carrying the filename that was written.
     */
    static final String ACTION_PLAYLIST_SAVED = 
        BCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries the status name at the time of sending, plus the filename or playlist id when the
     * caller has one.
     */
    private static final String ACTION_ERROR = 
        BCAST_PREFIX + "ERROR";
    /**
     *  Requests that a playlist be read from storage; a filename must be
     *  specified as the value of the extra (with key set to
     *  <strong>PlaylistManager.extra.FILENAME</strong>).
     */
    private static final String ACTION_LOAD = 
        ACTION_PREFIX + "LOAD";
    /**
     * Handled by expanding the current playlist with the four resource-ID extras defined below,
     * optionally followed by a save.
     */
    private static final String ACTION_EXPAND = 
        ACTION_PREFIX + "EXPAND";
    /**
     * Higher-level code can use this string to start this service and
     * request that a playlist be saved; a filename must be
     * specified as the value of the extra (with key set to
     * <strong>PlaylistManager.extra.FILENAME</strong>).
     */
    static final String ACTION_SAVE = 
        ACTION_PREFIX + "SAVE";
    /**
     * Acted on in onStartCommand; when the queued copy reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = 
        ACTION_PREFIX + "CANCEL";
    static final String EXTRA_PREFIX = 
        "com.nordaria.realanimalsounds.PlaylistManager.extra.";
    /**
     * Holds a PlaylistStatus constant name, read back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * missing, onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only honoured when the expand intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Gives "...PlaylistManager" instead of "...PlaylistManager.", and readStatus and saveStatus
     * must use the same name.
     */
    private static final String STATUS_PREFS = 
        PREFIX.substring(0, PREFIX.length() - 1); // strip the '.' on the end
    /**
     * The single key under which the latest status name is stored.
     */
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Volatile because the worker thread assigns these objects while onStartCommand and onDestroy
     * read them from the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by onStartCommand. Nothing in this class clears it, so every later load or expand
     * handled by this instance ends in a cancelled status.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and onDestroy read this
     * copy rather than the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and backs getCurrentPlaylist and
     * setCurrentPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    
    public Audio55859_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio55859_PlaylistManager");
        
    } // end of Audio55859_PlaylistManager()
    
    /**
     * Sets a max age of 0, which disables the staleness check; a hand-built load intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
                                   Audio55859_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        
        return result;
        
    } // end of createLoadIntent()
    
    /**
     * Returns the playlist, or null when it was cancelled, failed, missing or stale, and records
     * which of these happened. On cancellation without failure the status is left unchanged, and
     * the caller turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel the
        // read while it runs.
        loader = new Playlist.PlaylistLoader();    
        
        if (loader != null)
        {
            try 
            {
                // Taken before the read, so the time spent reading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A failed read has just been marked ERROR_LOADING; a cancelled one keeps its
                // status for onHandleIntent to replace.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return result;
                }
                
                // Check to see whether the file has "expired"
                long age = now - loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit, so the result is STALE and null. A timestamp later than
                // now gives a negative age and is also treated as stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent broadcasts
                    // the load.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
        
    } // end of loadPlaylist()
    
    /**
     * Reads the persisted status, so it works from any context without a service instance. It
     * returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
            context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
       
        if ((prefs != null) && prefs.contains(STATUS_KEY))
        {
            result = 
                PlaylistStatus.valueOf(prefs.getString(
                                            STATUS_KEY, 
                                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
        
    } // end of readStatus()
    
    public static String getPrefix()
    {
        return PREFIX;
        
    } // end of getPrefix()
    
    /**
     * Lets other code choose the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
        
    } // end of setCurrentPlaylist()
    
    /**
     * Needs a non-null playlist and a non-empty filename. On success the status becomes SAVED and
     * a saved broadcast goes out; otherwise the status becomes ERROR_SAVING and an error broadcast
     * carries the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the load-time loader with one wrapping this playlist. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Leaves before the shared failure path below, so a successful save sends no
                    // error broadcast.
                    return;
                }
                catch (IOException ioe)    
                {
                    ioe.printStackTrace();
                }
            }
        }
        
        // if we get here, the arguments were invalid or the save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    } // end of savePlaylist()
    
    /**
     * Updates the field before persisting, so a broadcastError call that follows sees the new
     * value. The helper checks read only the persisted copy.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        saveStatus(STATUS_KEY, status);
        
    } // end of setStatus()
    
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Include the default category to receive broadcast Intents
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
                
        broadcastManager.sendBroadcast(intent);
        
    } // end of broadcastSaved()
    
    /**
     * commit() writes synchronously on the worker thread, so the new value is stored by the time
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = 
            getSharedPreferences(
                STATUS_PREFS, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            // if the shared preference not yet known, it will be created
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
        
    } // end of saveStatus()
    
    /**
     * Uses the status field for its status extra, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(
                    String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        // Include the default category to receive broadcast Intents
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(Audio55859_PlaylistManager.EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(Audio55859_PlaylistManager.EXTRA_PLAYLIST_ID, 
                            playlistId);

        broadcastManager.sendBroadcast(intent);
        
    } // end of broadcastError()
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
        
    } // end of getCurrentPlaylist()
    
    /**
     * Like the two checks below, this reads the persisted status, so it reflects the last
     * setStatus call of any service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
        
    } // end of isExpanding()
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING); 
        
    } // end of isLoadingOrExpanding()
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING); 
        
    } // end of isSavingOrExpanding()
    
    /**
     * The broadcast manager must exist before any broadcast, and onCreate runs before any intent
     * is handled.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = 
            LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load still in progress by setting the loader state directly, but leaves a save
     * alone so the file write can finish.
     */
    @Override
    public void onDestroy() 
    {
        // Stop any load or expansion still in progress before dying
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && 
            (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            // An expansion is stopped regardless of status.
            expander.cancel();
        }
        
        super.onDestroy();
        
    } // end of onDestroy()

    /**
     * Runs on the worker thread, one intent at a time, in arrival order. Each branch sets a
     * starting status first, so the static checks report work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist loaded = null;
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // One day, used only when the intent has no max-age extra.
                long defaultMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
                
                long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        defaultMaxAgeMillis);
                
                // A null or empty filename is rejected before any loader is made, so the error
                // broadcast carries that null or empty name.
                if ((filename != null) && !"".equals(filename))
                {
                    loaded = 
                        loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
                // rather than the not-loaded broadcast.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
                {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loaded == null)
                {
                    // unable to load
                    Intent broadcastIntent = new Intent();
                    // The status extra carries whatever loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // broadcast that the playlist has been loaded
                    if (loaded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        // Include the default category to receive broadcast Intents
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting, so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = loaded;
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                  
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = getCurrentPlaylist();
                
                // Expansion builds on a playlist already loaded or set; without one it fails at
                // once with only a bare error broadcast.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = playlist.id;
                
                // Each of the four IDs must name a string-array resource; the default of 0 is not
                // a valid resource ID, and getStringArray throws for it.
                int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A missing filename (null) does not match "", so
                // the extra is still read, and savePlaylist later rejects the null name with
                // ERROR_SAVING.
                boolean saveAfterExpanding = 
                    ((!"".equals(filename)) ?
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                     false);
                
                Playlist expanded = null;
                
                // A cancel received earlier stops the expansion before any resource is read.
                if (cancelled)
                {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // The constructor takes only the id and title; author, description,
                        // location and image are copied over afterwards.
                        expander = 
                            new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                        
                        if (expander != null)
                        {
                            String[] files = 
                                resources.getStringArray(filesResId);
                            String[] titles = 
                                resources.getStringArray(titlesResId);
                            String[] descriptions = 
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes = 
                                resources.getStringArray(trackTypesResId);
                            
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.location = playlist.location;
                            expander.image = playlist.image;
                            
                            expanded = 
                                expander.
                                    expand(files, titles, 
                                         descriptions, trackTypes).build();
                            
                        }
                    }
                }
                
                // A cancel that arrived during expand takes precedence over any result.
                if ((expander != null) && expander.isCancelled())
                {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)                                    
                {
                    // EXPANDED is recorded before AudioService and receivers hear of the new
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(expanded);
                    
                    // broadcast that the playlist has been expanded
                    if (expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        // Include the default category to receive broadcast Intents
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                        // The expanded playlist replaces the original, so later saves and expands
                        // use it.
                        currentPlaylist = expanded;
                        
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save comes after the expanded broadcast and moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }                       
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = getCurrentPlaylist();
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // savePlaylist handles a null current playlist or a bad filename by reporting
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
                // cancelling is handled in onStartCommand()
            }
        }
          
    } // end of onHandleIntent()
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if ((intent != null) && 
            ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;            
            
            // if we're in the middle of loading a playlist,
            // ask the loader to stop
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            
            // The cancel intent is still passed to super below and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }
       
        return super.onStartCommand(intent, flags, startId);
        
    } // end of onStartCommand()
    
} // end of class Audio55859_PlaylistManager
