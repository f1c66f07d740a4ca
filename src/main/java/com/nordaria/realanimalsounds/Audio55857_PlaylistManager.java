/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, the expander or savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and in shared preferences, so the
 * static getStatus helpers can read it from any component. The playlist result is kept in the
 * static currentPlaylist, which EXPAND and SAVE then work on. A CANCEL intent is caught in
 * onStartCommand, which runs on the main thread, and cancels whatever loader or expander is
 * running.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the current {@link Playlist}.
 */
public class Audio55857_PlaylistManager extends IntentService {

	/**
	 * Base for the action and broadcast names below, exposed through getNamePrefix; extra keys use
	 * EXTRA_PREFIX instead, which does not contain the Audio55857 part.
	 */
	static final String NAME_PREFIX = 
		"com.nordaria.realanimalsounds.Audio55857" + ".PlaylistManager."; 
	public static String getNamePrefix() { return NAME_PREFIX; }
	
	/**
	 * Preferences file holding only the last status name, written by putStatus and read by
	 * getStatus.
	 */
	private static final String PREFERENCES_NAME = 
		"com.nordaria.realanimalsounds.Audio55857.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String EXTRA_PREFIX = 
		"com.nordaria.realanimalsounds.PlaylistManager" + ".extra.";
	private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
	private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * All of these are sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so they reach
	 * only receivers in this process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives each service instance; assigned in onHandleIntent after a successful
	 * load or expansion, and by setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so no intent may be handled
	 * before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The UNKNOWN status set here lives only in memory; the stored status stays as the last
	 * instance left it until the first setStatus call.
	 */
	public Audio55857_PlaylistManager() {
		super("Audio55857_PlaylistManager");
		this.cancelled = false;
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return Playlist, may be null
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio55857_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns the {@link Intent} that starts a PlaylistManager 
	 * service to load a {@link Playlist} from the specified 
	 * {@code fileName} without a maximum age. It can be 
	 * executed with {@link Context#startService(Intent)}.
	 *
	 * @param context Context
	 * @param fileName String:File name
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero means no age limit. Without this extra, onHandleIntent defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * 
	 * @param fileName
	 * @param maxAgeMillis long: max offset from now in milliseconds, 0 for no limit
	 * @return
	 */
	private Playlist loadPlaylist
		(final String fileName, final long maxAgeMillis)
	{
		// Returns a playlist only when the read finishes without cancel or failure and the file's
		// timestamp passes the age check; otherwise it returns null, with the status set to STALE,
		// NOT_FOUND or ERROR_LOADING.
		Playlist playlist = null;
		
		// A fresh loader for each load, kept in the field so that onStartCommand and onDestroy can
		// cancel it while read is running.
		this.storage = 
			new Playlist.PlaylistLoader();
		
		if(null != this.storage) {
			
			try {
				
			    // Taken before the read, so the read's own duration does not count toward the
			    // file's age.
			    final long now = System.currentTimeMillis();
			    
				this.storage.read(
					this,
					fileName
				);
				
				// A cancelled read sets no status here, so it stays as the caller left it
				// (LOADING) and null is returned; a failed one is ERROR_LOADING.
				if (!this.storage.isCancelled() &&
					!this.storage.hasFailed()
				) {
					
					// Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days
					// old, ageFromNow is 172,800,000, so the file is STALE; a timestamp in the
					// future gives a negative age and is also STALE, while a maxAgeMillis of 0
					// skips both checks.
					final long ageFromNow = 
						(now - this.storage.timestamp);
					
					if ((maxAgeMillis > 0L) && (
						(ageFromNow < 0) || (ageFromNow > maxAgeMillis)
					)) {
		    			setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.storage.getPlaylist(
							this
						);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told of the loaded playlist; currentPlaylist is
						// assigned later, by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so this clause must stay
	    		// before the general one or a missing file would be reported as ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	/**
	 * 
	 * @param wrapper {@link ContextWrapper}
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has ever been stored; a stored name that is not an enum
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        final SharedPreferences preferences = 
        	wrapper.getSharedPreferences(
        		PREFERENCES_NAME, Context.MODE_PRIVATE
        	);

    	if((null != preferences) && preferences.contains(STATUS_KEY)) {
	        final String storedName = 
	        	preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	        
    		status = PlaylistStatus.valueOf(storedName); 
    	}
    	
    	return(status);
	}
	
	/**
	 * Checks to see if the current {@link Playlist}
	 * is in the process of expanding.
	 * 
	 * @param wrapper {@link ContextWrapper}
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean isExpanding = false;
		
		// Reads the stored status, so the caller needs only a context and no reference to a
		// running service instance.
		if(PlaylistStatus.EXPANDING == getStatus(wrapper)) {
			isExpanding = true;
		}

		return(isExpanding);
	}
	
	/**
	 * Checks to see if the current {@link Playlist}
	 * is in the process of loading or is expanding.
	 * 
	 * @param wrapper {@link ContextWrapper}
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean isLoadingOrExpanding = false;
		
	    final PlaylistStatus status = getStatus(wrapper);
	    
		// LOADING lasts from the start of ACTION_LOAD handling until loadPlaylist or a cancel
		// replaces it.
		if(
			(PlaylistStatus.LOADING == status) ||
			(PlaylistStatus.EXPANDING == status)
		) {
			isLoadingOrExpanding = true;
		}

		return(isLoadingOrExpanding);
	}
	
	/**
	 * Checks to see if the current {@link Playlist}
	 * is in the process of saving or is expanding.
	 * 
	 * @param wrapper {@link ContextWrapper}
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean isSavingOrExpanding = false;
		
		final PlaylistStatus status = getStatus(wrapper);
		if(
			(PlaylistStatus.SAVING == status) ||
			(PlaylistStatus.EXPANDING == status)
		) {
			isSavingOrExpanding = true;
		}

		return(isSavingOrExpanding);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is cancelled by writing its state directly; this is skipped while SAVING, so
		// destroying the service does not interrupt a write in progress.
		if(
			(PlaylistStatus.SAVING != this.status) && 
			(null != this.storage) && (
				this.storage.isRunning() ||
				this.storage.isPending()
		))  {
			this.storage.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status, including after an EXPAND that goes on to
		// save.
		if (
			(null != this.expander) && (
				this.expander.isRunning() ||
				this.expander.isPending()
		))  {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Saves the passed {@link Playlist} to the file 
	 * specified by {@code fileName}.
	 * 
	 * @param playlistSource {@link Playlist}
	 * @param fileName String
	 */
	private void savePlaylist(Playlist playlistSource, String fileName) {
		
		// A null playlist, or a null or empty name, ends with ERROR_SAVING and an error broadcast;
		// a null name is simply left out of that broadcast.
		if (
			(null == playlistSource) ||
			(null == fileName) || "".equals(fileName)
		) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any loader left from a load, so a later cancel or onDestroy acts on this
    		// writer.
    		this.storage =
				new Playlist.PlaylistLoader(playlistSource);
			
			if(null != this.storage) {
				try {
					this.storage.write(
        				this,
						fileName
					);
		    		// SAVED is set before the saved broadcast is sent, so a receiver that calls
		    		// getStatus already sees it.
		    		setStatus(PlaylistStatus.SAVED);
		    		this.broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(fileName, null);
				}
			}
		}
    	
	}
	
	private void setStatus(PlaylistStatus status) {
		
		// The field feeds broadcastError; the stored copy feeds getStatus in other components.
		this.status = status;
		
        this.putStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = this.getSharedPreferences(
        	PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        
        if(null != p) {
        	final SharedPreferences.Editor e = p.edit();
	        
	        if(null != e) {
	        	
		        e.putString(key, status.name());
		        
		        // commit writes synchronously, so the new status is readable by getStatus as soon
		        // as setStatus returns.
		        e.commit();
	        }
		}
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before this method or
	 * receivers get the previous status; null file names and ids are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread; intents are handled one after another in the order they
		// were started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					
					setStatus(PlaylistStatus.LOADING);
					
					String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
					// When the extra is missing the limit is one day; newLoadIntent always sends
					// 0, meaning no limit.
					final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					
					if(null == fileName || "".equals(fileName)) {
			    		setStatus(PlaylistStatus.ERROR_LOADING);
			    		broadcastError(fileName, null);
					} else {
						
						Playlist playlist = 
							this.loadPlaylist(fileName, maxAgeMillis);
						
						// The cancel flag is checked first and stays set for the life of this
						// instance; the loader and expander checks catch a cancel from onDestroy
						// as well.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
		    				broadcastError(fileName, null);
						} else if(
							(	(null != this.storage) && 
								this.storage.isCancelled()
							) ||
							(	(null != this.expander) && 
								this.expander.isCancelled()
							)
						) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
		    				broadcastError(fileName, null);
						} else if(playlist != null) {
							
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								// Assigned before the broadcast is sent, so a receiver that calls
								// getPlaylist gets the new playlist.
								Audio55857_PlaylistManager.currentPlaylist = playlist;
	
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					
			} else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist was last loaded or expanded; with none,
				// the result is ERROR_EXPANDING with no playlist id in the broadcast.
				final Playlist source = Audio55857_PlaylistManager.currentPlaylist;
				if(null != source) {
					final String playlistId = source.id;
					boolean saveAfterExpanding = false;
					
					// All four ids must be supplied; 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null name passes this test because equals against null is false;
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					) {
						saveAfterExpanding = true;
					}
					
					Playlist expanded;
					// A cancel that arrived before this point returns before anything is expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if(null != source) {
						final Resources resources = getResources();
						if(null != resources) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if(null != this.expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander gets id and name from its constructor; the
								// remaining metadata is copied here so the expanded playlist keeps
								// the source's tags.
								final Playlist.PlaylistExpander e = this.expander;
								e.album = source.album;
								e.composer = source.composer;
								e.artist = source.artist;
								e.genre = source.genre;
								expanded = e.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					
					// A cancelled expander wins even when expand returned a playlist, so a
					// cancelled result is never published.
					if((null != this.expander) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						// AudioService is told before currentPlaylist is replaced and the expanded
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio55857_PlaylistManager.currentPlaylist = expanded;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so the stored status moves on
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				
				// A null currentPlaylist or a missing file name turns this into ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				this.savePlaylist(
					Audio55857_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME)
				);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so setting the flag and cancelling
		// the loader and expander reaches a load or expansion already running on the worker
		// thread.
		if ((null != intent) && 
			ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (null != storage) {
				storage.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
