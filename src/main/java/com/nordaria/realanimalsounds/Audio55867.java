/*
 * Lists one playlist in a RecyclerView and plays it through a bound service. onCreate either
 * builds the playlist from resource arrays or, for an expandable list, asks the manager service to
 * load the saved file; the manager's broadcasts then either show the loaded list or start an
 * expansion. onStart binds the service and registers two local receivers; onStop saves the
 * playlist and undoes both, and the repeat mode is kept in shared preferences. Track info runs
 * through two managed dialogs: preparing dialog 3 starts a load, dialog 2 shows the loaded fields,
 * and both survive a rotation through the saved bundle.
 */
package com.nordaria.realanimalsounds;

import android.Manifest;
import android.app.Dialog;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Soundboard screen for the fixed playlist "Audio55867/playlist_6". It binds SoundboardService for
 * playback and, when the list is expandable, has Audio55867_PlaylistManager load, expand and save
 * the playlist file. A long press on a row offers ringtone, notification and alarm sounds and
 * sharing; context group 6 shows the track-info dialogs through the Audio55867_TrackInfo* helpers.
 */
public class Audio55867 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioItemClickListener,
		PlaylistAdapter.AudioContextMenuListener {

	/**
	 * Shared by all instances; it reports a parent when getParentClassNamesArray() is not empty.
	 */
	private static AndromoActivity.ParentChecker sParentChecker =
			new AndromoActivity.ParentChecker();

	/** The repeat mode is kept in the preferences file all sound screens share. */
	private static final String PREFS_NAME = "com.nordaria.realanimalsounds.SoundBoardActivity";

	/**
	 * Name of the file in which the manager service loads and saves the expanded playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio55867_playlist.json";

	/**
	 * Stamped on every playlist this screen builds through initExpander.
	 */
	private static final String PLAYLIST_ID = "Audio55867/playlist_6";

	/**
	 * Prefix of the manager's extra keys; for example, the age limit goes under EXTRA_KEY_BASE +
	 * "MAX_AGE_MILLISECS".
	 */
	private static final String EXTRA_KEY_BASE = "com.nordaria.realanimalsounds.PlaylistManager.extra.";

	/**
	 * Managed dialog id of the track info dialog; onCreateDialog and onPrepareDialog switch on it.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed dialog id of the indeterminate progress dialog, whose preparation starts a track
	 * info load.
	 */
	static final int DIALOG_PROGRESS = 3;

	/** Request code of the system write-settings screen. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private RecyclerView recyclerView;

	/**
	 * Null until the playlist is built or loaded; it is replaced by the service's own instance
	 * when the two match.
	 */
	private Playlist playlist;

	/**
	 * Set when the service connects and cleared in onDestroy; it may be null while the controls
	 * are used.
	 */
	private AudioService audioService;

	/**
	 * True once the connection is up; onServiceDisconnected clears it.
	 */
	private boolean serviceBound;

	/**
	 * True from the bind request on, so onStart does not bind a second time while the connection
	 * is still pending.
	 */
	private boolean serviceStarted;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Null while unregistered; onStart registers it only in that case, and onStop sets it back to
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created on the UI thread along with the activity, so posted runnables run on that thread
	 * after the current call returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Comes from AppStrings and is used only to pick the app name for share text.
	 */
	private int themeIndex;

	/**
	 * Reused by setRepeatMode so that a new message replaces the old one instead of queueing
	 * behind it.
	 */
	private Toast toast;

	private boolean playlistExpandable;

	/**
	 * Copied from playlistExpandable; onCreateOptionsMenu keeps or removes the refresh item based
	 * on it.
	 */
	private boolean needRefreshAction;

	/** Set when the spinner was asked for before the refresh menu item existed. */
	private boolean progressActive;

	/**
	 * Null before the menu exists and whenever the list is not expandable.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Menu group of a ringtone request that is waiting on a permission or on the settings screen;
	 * -1 when none is waiting.
	 */
	private int pendingPermissionGroup = -1;

	/**
	 * Playlist row of that waiting request; -1 when none is waiting.
	 */
	private int pendingPermissionItem = -1;

	/** The item whose track info is being loaded while dialog 3 shows. */
	AudioItem pendingTrackItem;

	/**
	 * The running load, kept so it can be cancelled; null when no load runs.
	 */
	MetadataLoadTask trackInfoTask;

	/**
	 * Inflated by onCreateDialog for dialog 2; until then it is null, which makes
	 * refreshTrackInfoViews do nothing.
	 */
	private View trackInfoView;

	/** Scroll offset of dialog 2's text, kept across a rotation. */
	private int infoScrollY;

	/**
	 * Address of the last stream whose status page held no figures (codes -1 and -3), kept by
	 * Audio55867_TrackInfoListener so the page is not asked again.
	 */
	volatile String lastBadStreamUri;

	/**
	 * The info fields hold what dialog 2 shows; they are saved and restored with the instance
	 * state.
	 */
	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoGenre;

	String infoComment;

	String infoDescription;

	/** True while dialog 2 shows the fields above. */
	boolean infoDialogUpdated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the layout and the toolbar here, so the view lookups and the title
		// below work.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55867_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its contents, so adapter changes skip a
		// full layout pass.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		themeIndex = AppStrings.getAppNameIndex(this);

		// Restored before the managed dialogs are, which read these fields in onPrepareDialog.
		if (savedInstanceState != null) {
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			infoDialogUpdated = savedInstanceState.getBoolean("InfoDialogUpdated");
			infoTitle = savedInstanceState.getString("InfoTitle");
			infoArtist = savedInstanceState.getString("InfoArtist");
			infoAlbum = savedInstanceState.getString("InfoAlbum");
			infoGenre = savedInstanceState.getString("InfoGenre");
			infoComment = savedInstanceState.getString("InfoComment");
			infoDescription = savedInstanceState.getString("InfoDescription");
			infoScrollY = savedInstanceState.getInt("InfoScrollY");
		}

		playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio55867_track_types, R.array.Audio55867_track_files);
		needRefreshAction = playlistExpandable;
		if (playlistExpandable) {
			// One day is 24 * 60 * 60 * 1000 ms; an older file is expanded anew.
			loadPlaylist(24 * 60 * 60 * 1000);
			// An expansion still running from an earlier instance shows the spinner right away.
			if (Audio55867_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// A fixed list is built here at once from the four resource arrays, with no round trip
			// through the manager.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this)
					.addTracks(this,
							R.array.Audio55867_track_files,
							R.array.Audio55867_track_titles,
							R.array.Audio55867_track_descriptions,
							R.array.Audio55867_track_types);
			// The id, modes and owner are set before build() so that the playlist carries them.
			initExpander(expander);
			playlist = expander.build();
			refreshAdapter();
		}

		// The hardware volume keys then change the music stream this screen plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The action and player type 1 travel with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START",
					null, this, SoundboardService.class);
			serviceIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered once per start; onStop unregisters it and sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					Audio55867_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(Audio55867_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(Audio55867_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(Audio55867_PlaylistManager.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding it, then unbinds and
	 * unregisters what onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy with this list, since an expansion saves its own
		// result afterwards.
		if (playlistExpandable && !Audio55867_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Unbinds even if the connection never came up, because bindService was still called.
		if (serviceBound || serviceStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		hideRefreshAction();
	}

	/**
	 * Leaving the screen for good stops the sound; a rotation keeps it playing.
	 */
	@Override
	public void onDestroy() {
		if (isFinishing() && audioService != null && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (trackInfoTask != null) {
			// The load is cancelled here, and clearTrackInfoState then drops it together with the
			// pending item.
			trackInfoTask.cancel(true);
		}
		clearTrackInfoState();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Leaving through Home stops the sound.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Present only while dialog 3 waits. After a rotation, onCreate restores it, and the
		// re-shown dialog 3 loads it again in onPrepareDialog.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		if (infoDialogUpdated && trackInfoView != null) {
			infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		savedInstanceState.putBoolean("InfoDialogUpdated", infoDialogUpdated);
		savedInstanceState.putString("InfoTitle", infoTitle);
		savedInstanceState.putString("InfoArtist", infoArtist);
		savedInstanceState.putString("InfoAlbum", infoAlbum);
		savedInstanceState.putString("InfoGenre", infoGenre);
		savedInstanceState.putString("InfoComment", infoComment);
		savedInstanceState.putString("InfoDescription", infoDescription);
		// The last offset read is saved even when dialog 2 is closed; prepareTrackInfoDialog
		// resets it whenever new info arrives.
		savedInstanceState.putInt("InfoScrollY", infoScrollY);
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the toolbar, recycler and contentAdLayout views that the other
		// methods look up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// True when activity_000_classes names at least one class, and the base class's Up then
		// opens the first one.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// A service with no playlist or an empty one adopts this screen's playlist. A service
		// holding a matching playlist keeps its instance, and the screen switches to it so the
		// current track and its state are shared.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the reference yields null, serviceBound is still set but the playlist steps are
			// skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// A service with an empty list adopts this one with auto-play off, so
					// connecting alone does not start sound.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(currentPlaylist)) {
					// Using the service's instance keeps the highlighted row and the list's state
					// in step with playback.
					playlist = currentPlaylist;
					refreshAdapter();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService is left set here; only onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * True when the service holds a playlist that Playlist.matches accepts as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void refreshAdapter() {
		// The adapter is created once, with this activity as the click and context-menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio55867));
		}
		else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	private void notifyListChanged() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a playlist from the manager. A service without a playlist, or one playing a list with
	 * the same id, is handed the new one with the playing row carried over.
	 */
	private void showPlaylist(Playlist newPlaylist) {
		// The loaded list takes the saved repeat mode and always plays in order.
		newPlaylist.repeatMode = getRepeatMode();
		newPlaylist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist == null || currentPlaylist.matches(newPlaylist)) {
				// Example: if the service is on an item that sits at row 4 of the new list, the
				// new cursor becomes 4, so the playing row stays marked.
				int index = newPlaylist.indexOf(audioService.getCurrentItem());
				// When the service had no earlier playlist, the index is not applied.
				if (currentPlaylist != null && newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 1;
			}
		}
		// The screen shows the new list even when the service keeps another screen's list.
		playlist = newPlaylist;
		refreshAdapter();
	}

	private void initExpander(Playlist.PlaylistExpander expander) {
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED for a missing or
		// too old file, which makes the receiver call expandPlaylist.
		Intent intent = Audio55867_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
		intent.putExtra(EXTRA_KEY_BASE + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with the current modes and the four resource arrays to
	 * fill it from; it answers with PLAYLIST_EXPANDED and then writes the file.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		initExpander(expander);
		// The empty list goes through the manager's static slot before the intent is sent, because
		// the intent carries only resource ids.
		Audio55867_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent intent = new Intent(Audio55867_PlaylistManager.ACTION_EXPAND,
				null, getApplicationContext(), Audio55867_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_BASE + "FILES_RES_ID", R.array.Audio55867_track_files);
		intent.putExtra(EXTRA_KEY_BASE + "TITLES_RES_ID", R.array.Audio55867_track_titles);
		intent.putExtra(EXTRA_KEY_BASE + "DESCRIPTIONS_RES_ID", R.array.Audio55867_track_descriptions);
		intent.putExtra(EXTRA_KEY_BASE + "TRACK_TYPES_RES_ID", R.array.Audio55867_track_types);
		intent.putExtra(Audio55867_PlaylistManager.EXTRA_DATA_KEY_FILENAME, PLAYLIST_FILE);
		intent.putExtra(EXTRA_KEY_BASE + "SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until the receiver gets PLAYLIST_EXPANDED or ERROR.
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent(Audio55867_PlaylistManager.ACTION_SAVE,
				null, this, Audio55867_PlaylistManager.class);
		intent.putExtra(Audio55867_PlaylistManager.EXTRA_DATA_KEY_FILENAME, PLAYLIST_FILE);
		// The list to write is handed over through the same static slot before the service starts.
		Audio55867_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without the menu item yet, progressActive keeps the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else {
			progressActive = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Registered only between onStart and onStop; the playlists it shows come from the manager's
	 * static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Audio55867_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				Playlist playlistLoaded = Audio55867_PlaylistManager.getCurrentPlaylist();
				if (playlistLoaded != null) {
					showPlaylist(playlistLoaded);
				}
			}
			else if (Audio55867_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No fresh file: the tracks are expanded from the resource arrays instead.
				expandPlaylist();
			}
			else if (Audio55867_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				Playlist playlistExpanded = Audio55867_PlaylistManager.getCurrentPlaylist();
				if (playlistExpanded != null) {
					showPlaylist(playlistExpanded);
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if (Audio55867_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				hideRefreshAction();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's playlist are ignored.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// Any action other than STATE_CHANGED is the ERROR action this receiver was registered
			// for.
			if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				notifyListChanged();
			}
			else {
				String message = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
				TextView titleView = (TextView)findViewById(R.id.track_title);
				if (message != null && titleView != null) {
					titleView.setText(message);
				}
			}
		}
	}

	/**
	 * Hands this playlist to the service and plays the row; for -1 (no current row) the service
	 * starts at the first.
	 */
	private void playTrack(int index) {
		if (playlist != null && audioService != null) {
			// Handing the list over on every play moves a service that was on another screen's
			// list to this one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", index);
			intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
			startService(intent);
		}
	}

	/**
	 * The row becomes the current one even when playback cannot start yet.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0 && playlist != null) {
			playlist.setCurrentIndex(position);
			playTrack(position);
		}
	}

	/**
	 * The transport buttons and the repeat indicator of audio_main call this through
	 * android:onClick.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (playlist != null) {
				// The current index may be -1, and playTrack passes that value on.
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev || id == R.id.next) {
			// With the service on this playlist the service moves; otherwise only the cursor moves.
			if (isPlayingCurrentPlaylist()) {
				String action = (id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
				startService(new Intent(action, null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				if (id == R.id.prev) {
					// These calls only move this list's cursor; no sound starts.
					playlist.previous();
				}
				else {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				}
				notifyListChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing the new mode.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The saved preference, OFF when there is none.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf needs an exact constant name, such as the mode.name() that setRepeatMode stores.
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Sets the mode on the service and the playlist and keeps it in the preferences; a given text
	 * is shown in one reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// commit() writes before it returns, and other sound screens read the same value through
		// PREFS_NAME.
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		if (showText != null) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(showText);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated on every creation, so refreshMenuItem is looked up again each time.
		getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		// The refresh item is kept only for an expandable list.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner request made before the menu existed is applied now.
			if (progressActive) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base overload returns true, so the menu is shown.
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the check mark follows the saved mode even if
		// another screen changed it.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		SubMenu submenu = (item != null ? item.getSubMenu() : null);
		if (submenu != null) {
			int menuId;
			switch (getRepeatMode()) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
			}
			// The entry matching the saved mode is checked; any mode other than ONE_TRACK or
			// ALL_TRACKS marks OFF.
			submenu.findItem(menuId).setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle is not offered by the sound screens, so its items fall through to the base class,
	 * which also handles Up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Re-expands from the resource arrays without checking the file's age.
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				// This screen always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.repeat_mode_off:
				// Menu choices pass null text, so no toast is shown.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case R.id.share:
				share(getNowPlayingShareText());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The service's now-playing text unless it is the "no track" placeholder, with a web link
	 * appended; else the playlist's current item; else the app name.
	 */
	private String getNowPlayingShareText() {
		String text = "";
		// Example: a now-playing text of "Lion" gives listening_to with "Lion", and a remote item
		// adds its uri after a space. A placeholder title on a local item leaves the text empty,
		// so the app-name fallback applies.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				text = (text.length() > 0 ? text + " " : text) + item.uri;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackTitle(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, AppStrings.getAppName(this, themeIndex));
		}
		return text;
	}

	/**
	 * "Listening to" the title with whichever of album, artist and year are set in parentheses
	 * and a web link after it; without a title, the URI.
	 */
	private String buildTrackTitle(AudioItem item) {
		String title = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			StringBuilder details = new StringBuilder();
			// Example: title "Lion", album "Wild", artist "Zoo" and a null year give "Lion (Wild,
			// Zoo)".
			for (String detail : new String[] {item.album, item.artist, item.year}) {
				if (detail != null && detail.length() > 0) {
					details.append(details.length() > 0 ? ", " : "").append(detail);
				}
			}
			title = item.title + (details.length() > 0 ? " (" + details + ")" : "");
			if (item.isRemote()) {
				title = title + " " + item.uri;
			}
		}
		else if (item != null && item.uri != null) {
			// With no title, the bare uri is used; with neither, listening_to gets an empty
			// string.
			title = item.uri;
		}
		return getString(R.string.listening_to, title);
	}

	private void share(String text) {
		// Sent straight to an ACTION_SEND handler, without a chooser.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(sendIntent);
	}

	/**
	 * Items carry the list position as their id and the action as their group: 1 ringtone (on a
	 * phone only), 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public void onCreateAudioContextMenu(ContextMenu menu, int position) {
		// No items are added when there is no playlist or the row lies outside it.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null && item.title != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (isPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Groups 1 to 3 get the write-settings grant first, then the storage permission; group 6
	 * shows the track information of the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row that onCreateAudioContextMenu stored.
		int index = item.getItemId();
		switch (item.getGroupId()) {
			case 1:
			case 2:
			case 3:
				// On API 23 and up the write-settings grant comes first; the settings screen
				// returns through onActivityResult.
				if (canWriteSettings()) {
					setAsRingtoneWithPermission(item.getGroupId(), index);
				}
				else {
					setWriteSettingsThenRingtone(item.getGroupId(), index);
				}
				return true;
			case 4: {
				AudioItem playlistItem = (playlist != null ? playlist.getItem(index) : null);
				if (playlistItem != null) {
					share(buildTrackTitle(playlistItem));
				}
				else {
					// The toast tells a missing playlist apart from a missing row.
					Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item
							: R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case 6: {
				AudioItem playlistItem = (playlist != null ? playlist.getItem(index) : null);
				if (playlistItem != null) {
					// Set before showDialog, because the preparation of dialog 3 reads it to start
					// the load.
					pendingTrackItem = playlistItem;
					showDialog(DIALOG_PROGRESS);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	private static int getRingtoneType(int menuGroup) {
		// Group 1 gives a ringtone, group 2 a notification sound, and any other group an alarm
		// sound.
		return (menuGroup == 1 ? RingtoneManager.TYPE_RINGTONE
				: menuGroup == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Turns the type back into the word used in the error toasts.
		return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
				: ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: R.string.alarm_sound);
	}

	/**
	 * A missing TelephonyManager counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void clearPendingPermission() {
		// -1 marks that no request is waiting.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * The storage permission's request code is the menu group; the row waits in
	 * pendingPermissionItem until onRequestPermissionsResult.
	 */
	private void setAsRingtoneWithPermission(final int menuGroup, int index) {
		// Stored first, because the answer may come back through onRequestPermissionsResult after
		// this method returns.
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Already granted: the sound is set now and the pending request is forgotten.
			setAsRingtone(index, getRingtoneType(menuGroup));
			clearPendingPermission();
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// When the system advises an explanation, the request is made only after the user taps
			// OK.
			showConfirmDialog(getString(R.string.file_save_permission_request), new Runnable() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions(Audio55867.this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
				}
			});
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
		}
	}

	/**
	 * Keeps the request while the user visits the system write-settings screen; onActivityResult
	 * resumes it.
	 */
	private void setWriteSettingsThenRingtone(int menuGroup, int index) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The package: uri opens this app's own entry in the settings screen.
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			}
		});
	}

	/**
	 * OK runs onConfirm; Cancel or Back drops the pending request.
	 */
	private void showConfirmDialog(String message, final Runnable onConfirm) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					onConfirm.run();
				}
				else {
					clearPendingPermission();
				}
			}
		};
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPendingPermission();
					}
				})
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is read again with canWriteSettings rather than taken from resultCode.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings() && pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
				// The request resumes at the storage-permission step with the stored group and
				// row.
				setAsRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
			}
			else {
				clearPendingPermission();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the menu groups that setAsRingtoneWithPermission used as request codes.
		if (requestCode >= 1 && requestCode <= 3) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The ringtone type comes from the request code, and the row from
				// pendingPermissionItem.
				setAsRingtone(pendingPermissionItem, getRingtoneType(requestCode));
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared whatever the outcome, so a denial leaves nothing waiting.
		clearPendingPermission();
	}

	/**
	 * Checks in order: external storage mounted, a playlist, the row, not a live stream, a phone
	 * for a ringtone; each failure has its toast. Then SetRingtoneService copies the sound.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service is handed the item, the playlist's audio folder and the type as extras.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_PROGRESS: {
				// Created on the first showDialog(3) and again after each removeDialog(3).
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the load, so no info dialog follows.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
						}
						clearTrackInfoState();
						removeDialog(DIALOG_PROGRESS);
					}
				});
				return pd;
			}
			case DIALOG_TRACK_INFO: {
				// Kept in trackInfoView so that refreshTrackInfoViews and onSaveInstanceState can
				// reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK marks the fields as stale, so a later showing does not write them
						// into the views.
						infoDialogUpdated = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								infoDialogUpdated = false;
							}
						})
						.create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, including the calls the activity repeats after a rotation.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The fields are written into the views only while they are marked current.
			if (infoDialogUpdated) {
				refreshTrackInfoViews();
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// Every showing of dialog 3 starts a load for pendingTrackItem; a null item just
			// closes the dialog.
			loadTrackInfo(pendingTrackItem);
		}
	}

	/**
	 * Starts the load for dialog 3. A live stream's status page is asked through RemoteInfoLoader
	 * for Audio55867_TrackInfoListener, unless that page failed before (codes -1 and -3): then
	 * Audio55867_TrackInfoFallback shows the title and description alone. An asset's or a file's
	 * tags go to Audio55867_TrackInfoMetadataListener. A failed stream or an asset that cannot be
	 * opened ends in Audio55867_TrackInfoFailure's toast.
	 */
	private void loadTrackInfo(final AudioItem item) {
		if (item == null) {
			// Posted because this runs inside onPrepareDialog, while dialog 3 is still being
			// shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
				}
			});
		}
		else if (item.type.isLiveStream()) {
			// An address that failed before skips the network and goes straight to the item-only
			// fallback.
			if (item.uri.equals(lastBadStreamUri)) {
				handler.post(new Audio55867_TrackInfoFallback(this, item));
				return;
			}
			final Audio55867_TrackInfoListener remoteListener = new Audio55867_TrackInfoListener(this, item);
			// Wraps the listener so that an error also forgets the load and runs the failure toast
			// at once.
			RemoteInfoLoader task = new RemoteInfoLoader(new RemoteInfoLoader.DownloadListener() {
				@Override
				public void onInfoLoaded(MediaInfo info) {
					remoteListener.onInfoLoaded(info);
				}

				@Override
				public void onError(String streamUri, int code) {
					remoteListener.onError(streamUri, code);
					clearTrackInfoState();
					new Audio55867_TrackInfoFailure(Audio55867.this).run();
				}
			});
			// Kept so that the progress dialog's cancel and onDestroy can stop it.
			trackInfoTask = task;
			task.execute(item.uri);
		}
		else if (item.isAsset()) {
			AssetMetadataTask task = new AssetMetadataTask(new Audio55867_TrackInfoMetadataListener(this, item));
			trackInfoTask = task;
			try {
				// Example: folder "sounds" and uri "lion.ogg" open "sounds/lion.ogg"; a null or
				// empty folder opens "lion.ogg".
				String folder = (playlist != null) ? playlist.audioFolder : null;
				task.execute(getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + item.uri : item.uri));
			}
			catch (IOException e) {
				// openFd failed, so no task runs and the load is forgotten before the toast.
				clearTrackInfoState();
				// Posted, so the dialog is removed after the showDialog call running now.
				handler.post(new Audio55867_TrackInfoFailure(this));
			}
		}
		else {
			FileInfoTask task = new FileInfoTask(new Audio55867_TrackInfoMetadataListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Stream figures for a row, from Audio55867_TrackInfoListener: the song title joins the track
	 * title and the stream's status goes where the comment is shown.
	 */
	void showTrackInfo(AudioItem item, MediaInfo info) {
		clearTrackInfoState();
		// Dialog 3 is closed before dialog 2 opens.
		removeDialog(DIALOG_PROGRESS);
		prepareTrackInfoDialog();
		String newline = System.getProperty("line.separator");
		infoTitle = item.title;
		infoComment = "";
		// MediaInfo.empty() is compared by reference, so only that exact instance counts as having
		// no figures.
		if (info != null && info != MediaInfo.empty()) {
			if (info.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song "Song" give "Radio", two line breaks, then
				// "Song".
				infoTitle = item.title + newline + newline + info.getSongTitle();
			}
			// online is read as a flag: any non-zero value shows as online.
			infoComment = getString(info.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		}
		// Stream info has no artist, album or genre, so those sections end up hidden.
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoDescription = item.description;
		// Set before showDialog so that onPrepareDialog writes these fields into the views.
		infoDialogUpdated = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Forgets the finished or abandoned load, so a rotation does not start it again.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New information opens at the top. Reads none of the info fields, so it may run before they
	 * are set.
	 */
	void prepareTrackInfoDialog() {
		infoScrollY = 0;
	}

	/**
	 * Puts the info fields into dialog 2's views; a section with no text is hidden. Does nothing
	 * before the dialog has been created.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
				infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
		// Each section's heading, rule line and text are shown or hidden together.
		showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
		showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
		showInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
		showInfoSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, infoComment);
		showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
				infoDescription);
		// Posted so it runs after the text has been laid out.
		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// infoScrollY is read when the runnable runs, so a value restored after a rotation
				// is used.
				scrollView.scrollTo(0, infoScrollY);
			}
		});
	}

	private void showInfoSection(int headingId, int lineId, int textId, String text) {
		// Example: null or "" gives GONE for all three views, while "Zoo" gives VISIBLE.
		int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		// The text is set even when the section is hidden, so the view never keeps an older value.
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
