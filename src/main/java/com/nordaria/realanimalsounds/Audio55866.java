/*
 * Runs a soundboard screen that lists audio tracks from resource arrays, plays them through a
 * bound audio service, and lets the user set an item as ringtone, notification or alarm sound,
 * share it, cache it or view its metadata. onCreate either builds the playlist directly or asks a
 * playlist manager service to load or expand it. PlaylistManagerReceiver then takes the result,
 * merges it into the audio service and refreshes the adapter. onStart binds the audio and cache
 * services and registers local broadcast receivers, and onStop reverses every one of these steps.
 * The playlist, the bound services, the pending permission request and the pending track-info load
 * are fields shared by the menu handlers, dialogs and receivers.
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
 * Acts as its own click listener for the transport buttons, and as the row-click and context-menu
 * listener that PlaylistAdapter calls for each list row.
 */
public class Audio55866 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioItemClickListener,
		PlaylistAdapter.AudioContextMenuListener {

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker =
			new AndromoActivity.ParentChecker();

	private static boolean sFirstLaunch = true;

	/**
	 * Name of the shared-preferences file holding REPEAT_MODE. It is separate from getPreferences,
	 * which holds the saved list position.
	 */
	private static final String PREFS_NAME = "com.nordaria.realanimalsounds.SoundBoardActivity";

	/**
	 * -1 means not yet resolved. onCreate fills it from AppStrings, and the share fallbacks use it
	 * to pick the app name.
	 */
	int themeIndex = -1;

	/**
	 * Maps a RingtoneManager type to the localized label used in the failure toasts of
	 * setAsRingtone. Any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException, so callers must pass one of those three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "soundboard_event"; the literal is lower-cased on every call.
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	// These features are always off in this activity.
	private static boolean isSeekBarShown() {
		return false;
	}

	private static boolean isCachingSupported() {
		return false;
	}

	private static boolean isNowPlayingShown() {
		return false;
	}

	private static boolean isPlaylistTitleShown() {
		return false;
	}

	/**
	 * Set once in onCreate. playTrack and the click handlers dereference it without a null check,
	 * so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Lets saveListPosition and restoreListPosition read and set the scroll position.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track resource
	 * arrays and save it to the JSON file afterwards. The built expander is published as the
	 * manager's current playlist before the service starts, and the outcome comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver. The refresh action shows
	 * progress meanwhile, or is deferred until the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio55866_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio55866/playlist_5";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		// The current shuffle and repeat modes are copied in, so the rebuilt playlist starts with
		// the modes the user already has.
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio55866_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio55866_track_files);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio55866_track_titles);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio55866_track_descriptions);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio55866_track_types);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
				"Audio55866_playlist.json");
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
	 * saved scroll position. After that it handles pending autoplay: an explicit autoPlayTrack
	 * from the launching intent wins over autoPlayPending, which plays track 0.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// No adapter set yet
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio55866));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without both a playlist and a bound service, the autoplay fields stay untouched, so
		// onServiceConnected can act on them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());

				// A track is started only if the service is stopped, or is paused on a different
				// playlist. A paused service on a matching playlist keeps its position instead of
				// restarting.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when nothing was started, so a later refresh
				// never replays it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean matches = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			else {
				// Nothing to autoplay, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Resolves the repeat mode. loadRepeatMode defaults to OFF and returns null only when no
	 * preferences object is available. Only in that case does the chain fall back to the playlist,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * loadShuffleMode returns a non-null SEQUENTIAL, so this method returns SEQUENTIAL and the
	 * fallback chain below is not reached.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Reads the name written by setRepeatMode (mode.name()), so a stored value maps back through
	 * valueOf. A name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeName =
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the row index saved under "listIndex" in this activity's own preferences. When
	 * nothing has been saved, the default 0 scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row. NO_POSITION, which occurs for example with an empty
	 * list or when no row fits entirely, is stored as 0. commit writes synchronously, so the value
	 * is on disk before expandPlaylist or the pause completes.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount also blocks setting a ringtone.
	 */
	private static boolean isMediaMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Treats a missing TelephonyManager as a phone. It returns false only for PHONE_TYPE_NONE,
	 * which hides the ringtone menu entry and makes setAsRingtone refuse ringtones.
	 */
	private boolean isPhone() {
		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null)
				|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant must be checked with Settings.System.canWrite. Earlier
	 * versions grant it at install, so the method returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remember the requested action across the asynchronous permission and settings flows. The
	 * group is 1 for ringtone, 2 for notification and 3 for alarm; the item is the list position;
	 * -1 means nothing is pending. Every completion or cancel path resets both.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Second step of setting a sound, after WRITE_SETTINGS is known to be granted. With storage
	 * permission already granted, it applies the action at once and clears the pending state; a
	 * group outside 1–3 does nothing. Otherwise it requests the permission, either after a
	 * rationale dialog or directly, using menuGroup as the request code so
	 * onRequestPermissionsResult can map the code back to the ringtone type.
	 */
	private void setAsRingtoneWithPermission(int menuGroup, int index) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (menuGroup) {
				case 1: // Set as ringtone
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Set as notification sound
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Set as alarm sound
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Display permission request
										ActivityCompat.requestPermissions(Audio55866.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionGroup);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlgInt) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						};
				showConfirmDialog(getString(
								R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuGroup);
			}
		}
	}

	/**
	 * First step when WRITE_SETTINGS is missing. It records the request, explains why, and on OK
	 * opens the system settings screen with request code 50. onActivityResult recognizes that code
	 * and continues with setAsRingtoneWithPermission if the grant was given.
	 */
	private void setWriteSettingsThenRingtone(int menuGroup, int index) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionItem = index;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Launch Write Settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI makes the settings screen open on this app's
								// entry instead of a list of apps.
								intent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlgInt) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
		showConfirmDialog(getString(
						R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and the device is a phone when a ringtone is requested. Each
	 * failed check shows a long toast and stops. On success the item, the playlist's audio folder
	 * and the type are handed to SetRingtoneService, which does the work off this screen.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isMediaMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
					intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.LOAD",
				null, this, Audio55866_PlaylistManager.class);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
				"Audio55866_playlist.json");
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With non-empty stream info, the song title is
	 * appended after a blank line; for example, item "Lion" with song "Roar" gives "Lion", an
	 * empty line, then "Roar". The server block lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line. Artist, album and year are cleared on every call, so only
	 * title, server block and description can appear.
	 */
	private void setTrackInfo(AudioItem item, MediaInfo info) {
		String shoutcast;
		// MediaInfo.empty() is compared by identity, so only that shared empty instance counts as
		// "no info".
		if (info != null && info != MediaInfo.empty()) {
			String newline =
					System.getProperty("line.separator");
			trackInfoTitle =
					(info.getSongTitle().length() > 0
							? item.title
							+ newline + newline
							+ info.getSongTitle() : item.title);

			shoutcast = getString(
					(info.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))
					+ newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callback target of the metadata loaders. It clears the task state at once so cancel and
	 * onSaveInstanceState stop seeing a running load. The dialog work is posted to the handler, so
	 * it runs on the main thread even when the loader calls back from elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final MediaInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					// New information opens at the top instead of the scroll position of an
					// earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL other than the last one recorded in lastBadStreamUri, which is
	 * volatile because loader callbacks can run on another thread.
	 */
	private boolean hasChangedStreamUri(String url) {
		return url != null && !url.equals(lastBadStreamUri);
	}

	/**
	 * Forgets the finished metadata load, as showTrackInfo does, so cancel and
	 * onSaveInstanceState no longer see it.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Pushes the track-info fields into the track-info dialog's views as onPrepareDialog does.
	 * Before the dialog exists there is no view and nothing happens; the Dialog argument only gets
	 * its owner set by the base class.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView != null) {
			onPrepareDialog(DIALOG_TRACK_INFO, new Dialog(this));
		}
	}

	/**
	 * New information opens at the top. Reads none of the track-info fields, so it may run
	 * before they are set.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * for the file at the path the cache service builds from the name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. If the service holds a
	 * different instance, the current index is carried over. It comes from the service's own index
	 * when that index points at the playing item in newPlaylist too, otherwise from a lookup by
	 * item, then by URI. If the service's playlist does not match newPlaylist at all, nothing is
	 * replaced and the service keeps its own playlist.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service already holds the activity's current playlist, the index
				// carry-over is skipped, but the play order is still copied below.
				if (!existingPlaylist.sameAs(playlist)) {
					if (!existingPlaylist.matches(newPlaylist)) {
						return;
					}
					int listIndex = existingPlaylist.getCurrentIndex();
					// Example: the service's index is 3 but item 3 of newPlaylist is not the item
					// playing, perhaps because rows moved. The item is then looked up in
					// newPlaylist by identity, then by URI. -1 or an invalid result leaves
					// newPlaylist's own index unchanged.
					if (listIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(listIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							listIndex = newPlaylist.indexOf(currentItem);
							if (listIndex == -1) {
								listIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							listIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(listIndex)) {
						newPlaylist.setCurrentIndex(listIndex);
					}
				}
				// The service's play order is carried over, so the sequence of the tracks still to
				// play does not change when the playlist instance is replaced.
				newPlaylist.playOrder = audioService.getPlayOrder();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can save it. The title view is looked up
	 * lazily because playTrack and onStop reset the cached reference to null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index first, so the adapter and service agree on the row.
	 * Playback starts only if the adapter has an item at that index and the service is connected.
	 * The service gets the playlist and a PLAY intent carrying the index. If the service is not
	 * bound yet, it is bound with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and persists it under REPEAT_MODE so
	 * loadRepeatMode returns it next time. One Toast instance is reused, so rapid taps replace its
	 * text instead of queuing toasts. The menu path passes null and shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (showText != null && showText.length() > 0) {
			if (showText != null && showText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(showText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * list position in the item id; onContextItemSelected decodes both. The ringtone entry is
	 * offered only on phones, and invalid positions get no menu entries at all.
	 */
	@Override
	public void onCreateAudioContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55866_activity_title);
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
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the WRITE_SETTINGS screen opened by setWriteSettingsThenRingtone.
	 * If the grant is now present and a request is pending, it continues with the
	 * storage-permission step; if not, the pending request is dropped. Every result is still
	 * passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 &&
						pendingPermissionItem != -1) {
					setAsRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop go to the service as intents.
	 * Previous and next go to the service only when it is playing this playlist; otherwise they
	 * move the playlist's local index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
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
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
			// toast naming the new mode.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the share text "title (album, artist, year)", listing only the non-empty parts. For
	 * example, title "Wolf", album "Night" and artist "Pack" give "Wolf (Night, Pack)". Remote
	 * items get their URI appended after a space. Without a title the URI alone is used, and with
	 * neither an empty string is formatted into the listening_to text.
	 */
	private String buildTrackTitle(AudioItem item) {
		String title = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			boolean hasAlbum = (item.album != null && item.album.length() > 0);
			boolean hasArtist =
					(item.artist != null && item.artist.length() > 0);
			boolean hasYear = (item.year != null && item.year.length() > 0);
			title = item.title;
			if (hasAlbum || hasArtist || hasYear) {
				title = title + " (";
				if (hasAlbum) {
					title = title + item.album;
					if (hasArtist) {
						title = title + ", " + item.artist;
					}
					if (hasYear) {
						title = title + ", " + item.year;
					}
				} else if (hasArtist) {
					title = title + item.artist;
					if (hasYear) {
						title = title + ", " + item.year;
					}
				} else if (hasYear) {
					title = title + item.year;
				}
				title = title + ")";
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			title = item.uri;
		}

		return getString(R.string.listening_to, title);
	}

	private CacheStatusReporter playlistTask;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Each run flips the current-time view between visible and invisible, which makes it blink
	 * when run repeatedly.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Managed-dialog ids for showDialog and removeDialog. Showing DIALOG_PROGRESS is what starts a
	 * metadata load, in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	static final int DIALOG_PROGRESS = 3;

	/**
	 * True while the track-info dialog should be on screen. It is saved and restored across
	 * recreation and cleared by OK or cancel. onPrepareDialog fills the views only while it is
	 * set.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the info dialog. It is captured in onSaveInstanceState and re-applied in
	 * onPrepareDialog through a posted runnable, after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Context menu items carry the list position as their item id and the action as their group id
	 * (see onCreateAudioContextMenu). An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();

		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroupId = item.getGroupId();
		switch (menuGroupId) {
			case 1: // Set as Ringtone
				// Setting a sound needs WRITE_SETTINGS first, and storage permission second; the
				// missing grant decides where the flow starts.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(1, menuItemIndex);
					} else {
						setWriteSettingsThenRingtone(1, menuItemIndex);
					}
				}
				break;
			case 2: // Set as Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(2, menuItemIndex);
					} else {
						setWriteSettingsThenRingtone(2, menuItemIndex);
					}
				}
				break;
			case 3: // Set as Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(3, menuItemIndex);
					} else {
						setWriteSettingsThenRingtone(3, menuItemIndex);
					}
				}
				break;
			case 4: // Share
				if (!shareEnabled) {
					break;
				}
				// errorId stays 0 on success. A non-zero value shows that message instead of
				// starting the share chooser.
				int errorId = 0;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null) {
						String message = buildTrackTitle(playlistItem);
						if (message.length() == 0) {
							String name = AppStrings.getAppName(this, themeIndex);
							message = getString(R.string.listening_to, name);
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						errorId = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					errorId = R.string.error_no_playlist;
				}
				if (errorId != 0) {
					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}
				else if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;
			case 16: // Pause
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the current track of the service's playlist, this resets playback and zeroes
				// the cached size for the row's URI. For any other row it only zeroes the cached
				// size, which needs the cache service. Rows are redrawn only when something
				// changed.
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setSize(
									playlist.getUri(menuItemIndex), 0);
						}
						needsUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(
								playlist.getUri(menuItemIndex), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 6: // Show Track Information
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null) {
						// The item is set before showDialog, because onPrepareDialog for
						// DIALOG_PROGRESS reads pendingTrackItem to start the load.
						pendingTrackItem = playlistItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null && playlistItem.isDownloadable() &&
							!playlistItem.type.isLiveStream()) {
						// Separate RequestCodes.next() values keep the play and reload
						// PendingIntents from matching each other and replacing one another's
						// extras.
						int requestId = RequestCodes.next();

						String title = playlistItem.title;
						String filePath = playlistItem.uri;

						// Builds an intent that plays this track through AudioService once the
						// download finishes. It carries the playlist id, the manager's key prefix,
						// and a PendingIntent that reloads the saved playlist, so playback can
						// start even if this activity is gone.
						Intent serviceIntent =
								new Intent("com.nordaria.realanimalsounds.audio.action.PLAY",
										null, Audio55866.this,
										AudioService.class);
						serviceIntent.putExtra(
								"com.nordaria.realanimalsounds.extra.TRACK_INDEX",
								menuItemIndex);
						serviceIntent.putExtra(
								"com.nordaria.realanimalsounds.extra.PLAYER_TYPE",
								1);
						if (playlist != null) {
							serviceIntent.putExtra(
									"com.nordaria.realanimalsounds.extra.PLAYLIST_ID",
									playlist.id);
						}
						serviceIntent.putExtra(
								"com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio55866_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra(
									"com.nordaria.realanimalsounds.extra.TITLE", title);
						}
						Intent playlistLoadIntent =
								Audio55866_PlaylistManager.buildLoadIntent(
										Audio55866.this,
										"Audio55866_playlist.json");
						serviceIntent.putExtra(
								"com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										Audio55866.this, RequestCodes.next(),
										playlistLoadIntent, 0));
						PendingIntent playIntent =
								PendingIntent.getService(Audio55866.this,
										requestId, serviceIntent, 0);
						// With the cache service bound, the download is requested directly.
						// Otherwise the cache service is started with a DOWNLOAD intent carrying
						// the autoplay PendingIntent.
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(filePath,
										false, true, playIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.nordaria.realanimalsounds.extra.FROM_URI",
										filePath);
								cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
								cacheIntent.putExtra(
										"com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio55866.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Cache media file
				// Unlike case 11, this downloads the file without autoplay. Downloadable
				// non-stream items only.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null && playlistItem.isDownloadable() &&
							!playlistItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(playlistItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI",
									playlistItem.uri);
							cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service, since no intent fallback exists here.
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			case 14:
				playTrack(menuItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(menuItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 19: // Delete download
				// Deletion goes to the bound cache service, or to a DELETE intent when it is not
				// bound.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuItemIndex);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlistItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.nordaria.realanimalsounds.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI",
									playlistItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Groups not listed here, including those added by the superclass, are handed back to
			// it.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores the track-info and refresh state, and reads the AutoPlayTrack
	 * extra. If the playlist manager is idle, an expandable playlist is loaded asynchronously; any
	 * other playlist is built synchronously from the resource arrays and shown at once. If the
	 * manager is already busy, the activity just waits for its broadcasts. The display rotation is
	 * recorded for onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55866_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppStrings.getAppNameIndex(this);
		}
		boolean trackInfoLoadPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a progress dialog was up. The system re-shows that
			// dialog, and onPrepareDialog restarts the load.
			trackInfoLoadPending = (pendingTrackItem != null);
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Re-applies the restored text to the title view.
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoLoadPending = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio55866_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio55866_track_types, R.array.Audio55866_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The value is 0 when the track-info
				// flow is being restored.
				loadPlaylist(trackInfoLoadPending || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio55866/playlist_5";
				// Non-expandable playlists are built here, on the main thread, from the four track
				// arrays, with the current modes applied.
				Playlist.PlaylistExpander tracksExpander = playlistExpander
						.addTracks(this,
								R.array.Audio55866_track_files,
								R.array.Audio55866_track_titles,
								R.array.Audio55866_track_descriptions,
								R.array.Audio55866_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.MANUAL;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();

				playlist = tracksExpander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable flag is recomputed, since
			// there is no saved state to supply it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio55866.this,
						R.array.Audio55866_track_types, R.array.Audio55866_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio55866_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			// onPause compares against this rotation to tell a rotation from leaving the screen.
			rotation = display.getRotation();
		}
	}

	/**
	 * Runs when the audio service binds. The service instance is taken from the binder's
	 * serviceRef. If the service has no playlist, or an empty one, it receives ours. If its
	 * playlist matches ours, the activity adopts the service's instance so rows show its live
	 * state. Any pending autoplay then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isSeekBarShown();

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Connect current service with this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(isCachingSupported());
				}
				else if (playlist.matches(currentPlaylist)) {
					// Service is already using this (or equivalent) playlist
					playlist = currentPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(isCachingSupported());
					isCachingSupported();
					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				isCachingSupported();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds. It switches the service to the shared cache file and
	 * merges the activity's own cache file into it. A CacheSyncTask then reconciles cache records
	 * with the playlist; its activity field is set before execute, because doInBackground reads
	 * it.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					audioCacheService =
							(AudioCacheService)((ServiceBinder)service).serviceRef.get();
					cacheServiceBound = true;
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio55866_cache.dat");
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio55866.this;
					cacheSyncTask.execute();
					isCachingSupported();
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					cacheServiceBound = false;
					playlistTask = null;
					isCachingSupported();
				}
			};

	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	/**
	 * The progress dialog's cancel stops a running loader and forgets the item, so showTrackInfo
	 * is not reached for it. The info dialog inflates trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads the scroll from. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlgInt) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlgInt, int which) {
								showingTrackInfo = false;
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlgInt) {
								showingTrackInfo = false;
							}
						};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item stays only when shuffleIconEnabled is set. The refresh item stays only when
	 * needRefreshAction is set. If showRefreshAction ran before the menu existed, which sets
	 * progressActive, the progress is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shuffleIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem !=  null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Playback stops only when the activity is really finishing. During a configuration change
	 * retainingConfig is true and the music continues. Any metadata load is cancelled, so its
	 * callback does not touch a destroyed activity's dialogs.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items handled here set retVal; all others fall through to the superclass. Refresh saves the
	 * scroll position before expanding, so refreshAdapter restores it afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				retVal = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retVal = true;
				break;
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// appends the URI for remote items. Otherwise it uses the playlist's current item.
				// Failing both, the text falls back to "listening to" plus the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackTitle(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String name = AppStrings.getAppName(this, themeIndex);
					text = getString(R.string.listening_to, name);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				retVal = true;
				break;
			}
		}
		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by refreshAdapter or onServiceConnected, whichever runs first with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private boolean autoPlayPending;

	/**
	 * Stops playback when the screen is left, unless the display rotation changed. For example,
	 * with 0 recorded and 1 now, it is taken as a rotation and playback continues. retainingConfig
	 * is reset here, before onRetainCustomNonConfigurationInstance can set it for a configuration
	 * change.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			// Stop playback unless the activity is only being rotated
			Display display =
					((WindowManager)getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
			if (display != null) {
				int newRotation = display.getRotation();
				if (rotation == newRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Fills the track-info dialog. Each section shows its heading, separator and text only when
	 * its text is non-empty; otherwise all three are GONE. The saved scroll offset is re-applied
	 * only in the description branch, after layout, through post.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView =
							(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title =
								(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
						titleView.setText(title);
					}
					View artistTitleView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparatorView =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistView =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.VISIBLE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.GONE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumTitleView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumSeparatorView =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumView =
							(TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.VISIBLE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.GONE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearTitleView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearSeparatorView =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearView =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.VISIBLE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.GONE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastTitleView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparatorView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.GONE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descTitleView =
							trackInfoView.findViewById(R.id.description_heading);
					View descSeparatorView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descView =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descTitleView != null) {
							descTitleView.setVisibility(View.VISIBLE);
						}
						if (descSeparatorView != null) {
							descSeparatorView.setVisibility(View.VISIBLE);
						}
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								scrollView.post(runnable);
							}
						}
					} else {
						if (descTitleView != null) {
							descTitleView.setVisibility(View.GONE);
						}
						if (descSeparatorView != null) {
							descSeparatorView.setVisibility(View.GONE);
						}
						if (descView != null) {
							descView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the metadata load for pendingTrackItem while the progress dialog shows.
			// Streams use RemoteInfoLoader, assets AssetMetadataTask, other files FileInfoTask. A
			// stream whose URI equals lastBadStreamUri skips the network and shows empty info.
			case DIALOG_PROGRESS:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						if (hasChangedStreamUri(item.uri)) {
							pendingTrackItem = item;
							MetadataLoadListener listener =
									new MetadataLoadListener() {
										public void onMetadataLoaded(MediaInfo info) {
											showTrackInfo(item, info);
										}
									};
							RemoteInfoLoader task =
									new RemoteInfoLoader(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, MediaInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						MetadataLoadListener listener =
								new MetadataLoadListener() {
									public void onMetadataLoaded(MediaInfo info) {
										showTrackInfo(item, info);
									}
								};
						if (item.isAsset()) {
							AssetMetadataTask task =
									new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String filePath = item.uri;
								// Asset paths are prefixed with the playlist's audio folder. For
								// example, folder "sounds" and file "lion.mp3" give
								// "sounds/lion.mp3"; a null or empty folder leaves the path
								// unchanged.
								String folderPath = (playlist != null) ? playlist.audioFolder : null;
								String filename =
										(folderPath != null &&
												!"".equals(folderPath) ?
												(folderPath + "/" + filePath) : filePath);
								task.execute(new AssetFileDescriptor[]{
										getAssets().openFd(filename)});
							} catch (IOException ioex) {
								ioex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_PROGRESS);
												}
											});
								}
							}
						} else {
							FileInfoTask task =
									new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// Nothing to load, for example after a cancel before recreation, so the
					// restored progress dialog is just removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the repeat submenu entry for the current mode. Any mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = submenu.findItem(menuId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1–3 are the menu groups passed by setAsRingtoneWithPermission. On a grant, the
	 * remembered list position gets the matching sound type. The pending request is cleared
	 * afterwards whatever the outcome, including denial and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: { // Set as ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // Set as notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // Set as alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's
	 * stored status: EXPANDED expands again, SAVED reloads with a one-day age. Other statuses
	 * leave it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status =
					Audio55866_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called after onPause during a configuration change. Setting the flag here lets onDestroy and
	 * onUserLeaveHint keep playback running, and onPause clears it again on the next pause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingConfig;

	private AudioService audioService;

	/**
	 * Item whose metadata is being fetched. It is saved as a Parcelable, so a recreated activity
	 * can restart the load.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running loader. It is kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataLoadTask trackInfoTask;

	volatile String lastBadStreamUri;

	private boolean playlistExpandable;

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * progressActive, so onCreateOptionsMenu replays the action once the item is available.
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

	private MenuItem refreshMenuItem;

	/**
	 * Saved as StartProgressWhenActionReady, so a progress request made before the menu existed
	 * survives recreation.
	 */
	private boolean progressActive;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Publishes the current playlist to the manager before starting SAVE, so the save stores this
	 * activity's instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.action.SAVE", null,
				this, Audio55866_PlaylistManager.class);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME",
				"Audio55866_playlist.json");
		Audio55866_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private int defaultDialogFlags = -536870913;

	private int defaultWindowFlags = -536870913;

	private boolean serviceBound = false;

	/**
	 * Feature switches checked both when building the context menu and when handling its
	 * selection.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shuffleIconEnabled = true;

	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted by loader callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * While a seek bar exists, shows the service position each second and reschedules itself only
	 * while playing. A position of -1 shows "0:00".
	 */
	private Runnable progressRunner = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
					return;
				}
				isSeekBarShown();
			}
		}
	};

	private TextView titleView;

	private Playlist playlist;

	private int toolbarColor;

	private String statusText;

	private boolean serviceStarted = false;

	/**
	 * Ignores every broadcast unless the service is playing a playlist matching this one. A state
	 * change redraws the rows, a position change moves the seek bar, and an error message goes to
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean watchingCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!watchingCurrentPlaylist) {
				return;
			}

			if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.nordaria.realanimalsounds.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seekbar and summary
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					isSeekBarShown();
				}
			}
			else if ("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingShown();
			}
			else if ("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else {
				if ("com.nordaria.realanimalsounds.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra(
							"com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingSupported();
		}
	}

	/**
	 * Background pass over the playlist that reconciles each item's cache record with the disk and
	 * with the player. The downloaded flag survives only if caching is enabled and the file
	 * exists. A DOWNLOADED state without the flag is promoted or reset to NONE. QUEUED items start
	 * downloading when auto-download is on. The service's current item gets PLAYING, STREAMING or
	 * PAUSED. It returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio55866 activity;

		@Override
		protected Boolean doInBackground(Void... args) {
			Playlist playlist = activity.playlist;
			boolean needUpdate = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(
							activity.audioService.getPlaylist());
					// Placeholder item used when the service is not on this playlist, to compare
					// each row against.
					AudioItem mediaItem =
							(playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled, so the cancel in onStop ends the pass early.
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.matches(mediaItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(
										fromUri);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(fromUri,
												false);
										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri,
												true);
									}
									else {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload &&
										status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(fromUri,
												false);
										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri,
												true);
									}
									else {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return needUpdate;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean needUpdate) {
			// Rows are redrawn only for a pass that finished uncancelled and changed something.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist and keep
	 * the user's repeat and shuffle modes, merge it into the service and refresh the list; only
	 * LOADED saves it again. NOT_LOADED falls back to expanding. EXPANDED, and an ERROR whose
	 * status is ERROR_EXPANDING, hide the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the
				// previous playlist. It is true when the service has no playlist or was on this
				// one, and the service is then reattached below.
				boolean fromUpdate = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistLoaded = Audio55866_PlaylistManager.getCurrentPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshAdapter();

					savePlaylist();

					if (fromUpdate) {
						// Attach current service to this (now loaded) playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					isPlaylistTitleShown();
					isSeekBarShown();
					isCachingSupported();
				}
			}
			else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean fromUpdate = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistExpanded = Audio55866_PlaylistManager.getCurrentPlaylist();
				if (playlistExpanded != null) {
					playlist = playlistExpanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshAdapter();

					if (fromUpdate) {
						// Attach current service to this (now expanded) playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					isCachingSupported();
				}

				hideRefreshAction();
			}
			else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName =
						intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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

	/**
	 * True only when the service is bound and its playlist matches this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Saves the track-info dialog state and the refresh state. The scroll offset is read from the
	 * live view only while the info dialog is showing; otherwise the key is absent and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the soundboard service once; the serviceStarted guard prevents a second bind,
	 * including one made by playTrack. It also binds the cache service and registers the four
	 * local receivers, each only if not already registered. onStop undoes each step and resets the
	 * flags, so the next onStart repeats them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent serviceIntent;
			serviceIntent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START",
					null, this, SoundboardService.class);
			serviceIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, this.serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.nordaria.realanimalsounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;

			intentFilter = new IntentFilter(
					"com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.nordaria.realanimalsounds.Audio55866.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services and unregisters every receiver. Cached view
	 * references are dropped, so setStatusText looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio55866_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
										int swatchTextTransparency) {
		// -1 means no color was extracted, and the previous toolbar color is kept.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	/**
	 * Leaving by the home button stops playback, except during a configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, final Intent intent) {
			String action = intent.getAction();

			if ("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
