/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Each step's progress is written both to a field
 * and to SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. A load reads a file with PlaylistLoader, checks the header's age, passes the playlist
 * to AudioService and stores it as the shared current playlist. Expand and save work on that
 * current playlist, so a load or setCurrentPlaylist must come first, or they end in an error
 * status. Cancel requests are handled in onStartCommand on the main thread, not in the queue.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55861_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance for as long as the process lives. A
	 * successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The cancel fields and status are volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted STATUS. Broadcasts read it, and onDestroy checks it before
	 * cancelling.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFIX = "com.nordaria.realanimalsounds.Audio55861.PlaylistManager.";
	private static final String PREFS_NAME = "com.nordaria.realanimalsounds.Audio55861.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.nordaria.realanimalsounds.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 1*24*60*60*1000 = 86,400,000 ms, which is computed in int and still fits before widening to
	 * long.
	 */
	private static final long DEFAULT_STALENESS = 1 * 24 * 60 * 60 * 1000;

	public Audio55861_PlaylistManager() {
		super("Audio55861_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55861_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of zero turns off the staleness check.
		// Without this extra, a file up to a day old is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf would throw on a string that is not a
	 * constant name, but saveStatus only ever writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so any component can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only when its header is fresh enough; every other outcome returns null
	 * and leaves the reason in status. A header read that fails without an exception sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Kept in the field so that a cancel request or onDestroy can mark the running read as
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before the read, so the time spent reading does not
				// count toward the file's age.
				final long loadStartTime = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the default age of 86,400,000: a header written two hours
					// before gives 7,200,000 and is FRESH. A timestamp in the future gives a
					// negative value and is STALE.
					final long timeDiff = loadStartTime - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((timeDiff >= 0) && (timeDiff <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * commit writes synchronously on the worker thread, so a readStatus call made right after a
	 * broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before sending the
	 * error.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every later broadcast has a manager to use.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// Don't cancel an IO operation that is writing a playlist file.
		if (status != PlaylistStatus.SAVING) {
			// A save also runs through loader, and the SAVING check above keeps that write
			// running.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	    }
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day default. createLoadIntent passes 0,
				// which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALENESS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a playlist that was read is then not
					// stored as current.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {

						final Intent failedIntent = new Intent();
						failedIntent.setAction(BROADCAST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failedIntent);
					} else {
						
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(loadedPlaylist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					
					// The id is captured now so that every error broadcast below can name the
					// playlist being expanded.
					final String existingPlaylistId = currentPlaylist.id;

					// Defaults to 0, which is not a valid resource id, so callers must supply all
					// four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one passes through, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveFile = ("".equals(saveFilename) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					// Checked before reading resources, so a cancel that arrives before this
					// request starts skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						return;
					} else if (currentPlaylist != null) {

						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								
								final String[] expandedFiles = resources.getStringArray(filesResId);
								final String[] expandedTitles = resources.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedTypes = resources.getStringArray(typesResId);
								expander.title = currentPlaylist.title;
								expander.credits = currentPlaylist.credits;
								expander.description = currentPlaylist.description;
								// The header fields and the existing track list are copied so the
								// built playlist keeps them alongside the new entries.
								expander.tracks = currentPlaylist.tracks;
								
								expandedPlaylist = expander.expand(
										expandedFiles, 
										expandedTitles, 
										expandedDescriptions,  
										expandedTypes
								).build();
							}
						}
					}

					// An expander cancelled during expand wins over a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {

							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with a load, the playlist becomes current before the broadcast
							// goes out.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveFile) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Setting SAVING early also keeps onDestroy from cancelling the loader once the
				// write begins.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Reuses the loader field for writing, so a cancel action can still set that loader's state
	 * even though onDestroy leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Any missing input sends one error broadcast, and no file is touched.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the busy worker at
	 * once. super still queues the intent, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				// Give up on the current load or expansion and stop the service.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels again if the loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
