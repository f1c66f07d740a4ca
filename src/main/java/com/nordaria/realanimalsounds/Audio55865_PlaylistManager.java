/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService and
 * reports each outcome as a local broadcast. Each request records its progress in
 * SharedPreferences through setStatus, so readStatus and the isLoading, isExpanding and isSaving
 * helpers can see it without a bound service. The static currentPlaylist holds the playlist shared
 * between requests: a load or expand replaces it, and expand and save read it. A cancel request is
 * acted on in onStartCommand, on the main thread. There it sets the volatile flags and stops the
 * loader and expander while the worker thread is still busy.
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

public class Audio55865_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives a single service instance and can be read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL request in onStartCommand and never cleared, so it stays true for the
     * rest of this instance's life. It is volatile because onHandleIntent reads it on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in memory as well as in preferences because broadcastError and the not-loaded broadcast
     * copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio55865_PlaylistManager() {
        super("Audio55865_PlaylistManager");
    }
    
	static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.LOAD", null, context, Audio55865_PlaylistManager.class);
    	loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
    	// this intent never ends as STALE.
    	loadIntent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Staleness applies only when maxAge is positive. A timestamp in the future,
					// which gives a negative age, also counts as stale. Example: with maxAge
					// 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge, the status
					// becomes STALE and null is returned.
					if ( maxAge > 0L && ( ( age < 0L ) || age > maxAge ) ) {
		        		setStatus(PlaylistStatus.STALE);
					}
					else { // Only return playlist if not stale
						playlist = playlistLoader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told about the playlist here, before onHandleIntent
		            	// checks for cancellation or sends its own broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null covers stale, failed, missing and cancelled reads alike. The caller tells them
		// apart by the recorded status or by the cancel flags.
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.nordaria.realanimalsounds.Audio55865.PlaylistManager", Context.MODE_PRIVATE);
		if ( ( prefs != null ) && prefs.contains("STATUS") ) {
			// The stored text must be a PlaylistStatus name. Otherwise Enum.valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		// The action and broadcast strings in this class all begin with this prefix.
		return "com.nordaria.realanimalsounds.Audio55865.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio55865_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no
		// write is tried. The error broadcast then carries whatever filename was given.
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    		return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.write( this, filename );
					// Broadcast playlist saved message
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		this.broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes the preference synchronously, so another component calling readStatus
		// right after sees the new value.
		saveStatus("STATUS", status); // Use SharedPreferences so status is available through readStatus()
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Notify listeners that the playlist has been saved
		Intent broadcast = new Intent();
		broadcast.setAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast( broadcast );		
	}

	private void saveStatus(String statusIdentifier, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.nordaria.realanimalsounds.Audio55865.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusIdentifier, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, so callers must call setStatus with the error
		// state before this method.
		errorBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast( errorBroadcast );		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return ( readStatus(wrapper) == PlaylistStatus.EXPANDING  );
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading too.
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving.
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
    	// A loader that is writing during SAVING is left alone so the file write is not cut short.
    	// An expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) 
    {
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is a day. createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	    		if ((filename == null ) || ("".equals(filename))) 
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        		this.broadcastError(filename, null);
	    		}
				else 
				{
					
	        		Playlist playlist = this.loadPlaylist(filename, maxAge);
	        		// Cancellation is checked first, so even a playlist that was loaded is
	        		// reported as CANCELLED_LOADING and currentPlaylist is not replaced.
	        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		this.broadcastError(filename, null);
	        		}
	        		else if ( playlist != null) 
	        		{
						// Broadcast playlist loaded message
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);				
							// Assigned before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get this playlist.
							Audio55865_PlaylistManager.currentPlaylist = playlist;
							loadedBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", filename);
							loadedBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		            		broadcastManager.sendBroadcast( loadedBroadcast );		
						}
	        		}
	        		else 
	        		{
	        			Intent notLoadedBroadcast = new Intent();
	        			notLoadedBroadcast.setAction("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
	        			// ERROR_LOADING, or LOADING when the read neither failed nor succeeded.
	        			notLoadedBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS", status.name());
	        			notLoadedBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", filename);
	            		broadcastManager.sendBroadcast( notLoadedBroadcast );		
	         		}
				}
			} 
			else if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = Audio55865_PlaylistManager.currentPlaylist;
				if ( playlistToExpand != null )
				{
					// A missing resource ID extra leaves the value at 0.
					int filesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME");
					// A save after expanding needs the SAVE_AFTER_EXPANDING extra to be true and a
					// filename that is not the empty string.
					boolean save = ( ( ! "".equals(filename) ) && (intent.getBooleanExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					
					Playlist nextPlaylist = null;
					// A cancel that arrived before expansion starts stops here and reports the id
					// of the playlist that was not expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else if ( playlistToExpand != null ) 
					{
						Resources res = getResources();
						if (res != null )
						{
							playlistExpander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.name );
							if (playlistExpander != null) 
							{
								String[] files = res.getStringArray( filesResId );
		                		String[] titles = res.getStringArray( titlesResId );
		                		String[] descriptions = res.getStringArray( descriptionsResId );
		                		String[] trackTypes = res.getStringArray( trackTypesResId );
			                	// The expander starts from the current playlist's own lists, and
			                	// expand is then given the four resource arrays.
			                	playlistExpander.files = playlistToExpand.files;
			                	playlistExpander.descriptions = playlistToExpand.descriptions;
			                	playlistExpander.titles = playlistToExpand.titles;
			                	playlistExpander.trackTypes = playlistToExpand.trackTypes;
			                	nextPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over any playlist it built, and
					// currentPlaylist stays unchanged.
					if ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistToExpand.id);
					}
					else if ( nextPlaylist != null ) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(nextPlaylist);
						if ( nextPlaylist != null ) 
						{
		    	            Intent expandedBroadcast = new Intent();
		    	            expandedBroadcast.setAction( "com.nordaria.realanimalsounds.Audio55865.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		    	            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);			
		                	// The expanded playlist replaces the shared one before receivers are
		                	// notified, so a later SAVE request writes this version.
		                	Audio55865_PlaylistManager.currentPlaylist = nextPlaylist;
		    	            expandedBroadcast.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
		                	broadcastManager.sendBroadcast( expandedBroadcast );		
						}
						if (save) {
							// The save runs on this worker thread after the expanded broadcast,
							// moving the status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist( nextPlaylist, filename );
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so both extras are left
					// out.
					this.broadcastError(null, null);
				}
			}
			else if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now. savePlaylist sets SAVING again, or
				// ERROR_SAVING when the playlist or filename is missing.
				savePlaylist( Audio55865_PlaylistManager.currentPlaylist, intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME") );
			}		
			else if ("com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
    }

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Running on the main thread lets a cancel take effect while onHandleIntent is still busy
		// with an earlier intent on the worker thread.
		if (( intent != null ) && "com.nordaria.realanimalsounds.Audio55865.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
		{
			cancelled = true;
			if (playlistLoader != null) 
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any running loader or expander that is
			// still running or pending, unless the status is SAVING.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
