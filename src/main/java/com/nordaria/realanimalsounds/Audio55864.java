/*
 * Runs a soundboard screen that lists the tracks of one playlist, plays them through a bound audio
 * service, and manages their download cache, ringtone assignment, sharing and track info dialogs.
 * onStart binds the audio and cache services and registers four local broadcast receivers, and
 * onStop unbinds and unregisters each of them, may save an expandable playlist, and cancels the
 * background cache task. onCreate either builds the playlist directly from resource arrays or asks
 * Audio55864_PlaylistManager to load or expand it; the manager's broadcasts then replace the
 * playlist, push it to the service and redraw the RecyclerView. Row context-menu actions go
 * through permission checks or service intents keyed by menu group, and playback state reaches the
 * screen through service broadcasts and a self-reposting progress runnable.
 */
package com.nordaria.realanimalsounds;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The PlaylistAdapter callbacks deliver row taps and row context menus, and onClick handles the
 * transport and repeat buttons. Every handler works on this.playlist and, once the connection has
 * delivered it, this.audioService, so most paths check both for null before acting.
 */
public class Audio55864
extends AndromoActivity
implements View.OnClickListener,
		   PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set by audioConnection when the bind completes and cleared in onDestroy. Binding is
	 * asynchronous, so any handler can run while this is still null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop;
	 * onStart binds the cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created only after the cache service connects, because the task reads cacheService; onStop
	 * cancels it and drops the reference.
	 */
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and null until then. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState stores it and onCreate reads
	 * it back, and a posted scrollTo applies it once the dialog view is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is loading. onSaveInstanceState saves it, so a recreated
	 * activity treats the dialog as in progress; it is cleared when the load finishes, fails or is
	 * cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	MetadataLoadTask metadataTask;
	/**
	 * Uri of the last live stream whose remote lookup failed. The failure listener writes it, and
	 * isNewStreamUri compares against it so the same stream shows empty info at once instead of
	 * querying again.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track resource arrays describe an expandable playlist; it decides whether
	 * onRestart reloads and onStop saves through the playlist manager.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running, which keeps sound going across a
	 * configuration change.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu entry whose action view is expanded to show progress; it is null until
	 * onCreateOptionsMenu runs and stays null when the refresh entry is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether refresh progress should be visible. If showRefreshAction runs before the menu
	 * exists, this stays true so that onCreateOptionsMenu expands the action later; it survives
	 * recreation under StartProgressWhenActionReady.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog 2 is open. OK or cancel clears it, and onSaveInstanceState
	 * uses it to decide whether the scroll offset is worth saving.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusReporter cacheStatus;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Last text passed to showStatusText, saved so onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Index used with AppStrings to pick the app name; -1 until onCreate resolves it.
	 */
	int themeIndex;
	/**
	 * Menu group and row of a ringtone request waiting on a permission dialog or the settings
	 * screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionGroup;
	private int pendingPermissionItem;
	private PlayerType playerType;
	private Toast toast;
	private int defaultWindowFlags;
	private int savedWindowFlags;
	/**
	 * serviceBound is true between onServiceConnected and disconnect or onStop;
	 * serviceStartRequested marks a bindService call made before that, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound;
	private boolean serviceStartRequested;
	/**
	 * Each flag enables one context-menu entry and is checked again when the entry is chosen.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Phase of the blinking time display; blinkTimer flips it on each tick.
	 */
	private boolean progressBlinkOn;
	/**
	 * Created together with the activity, so posted runnables run on that thread's looper;
	 * showTrackInfo and the metadata listeners use it to move dialog work onto the UI thread.
	 */
	private final Handler handler;
	/**
	 * Display rotation captured in onCreate. onPause stops playback only while the rotation still
	 * equals this, so a rotation does not cut off the sound.
	 */
	private int startRotation;
	/**
	 * Row to start playing once both the playlist and the service are ready, taken from the
	 * AutoPlayTrack intent extra; -1 means none, and whichever of the connection or refreshList
	 * runs first consumes it.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinkTimer;
	private Runnable progressRunnable;

	/**
	 * Sets field defaults and builds the two service connections, the blink timer and the progress
	 * runnable as inner objects, so each refers back to this instance.
	 */
	public Audio55864() {
		this.themeIndex = -1;
		this.pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.defaultWindowFlags = -536870913;
		this.savedWindowFlags = -536870913;
		this.serviceBound = false;
		this.serviceStartRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareActionEnabled = true;
		this.progressBlinkOn = false;
		this.handler = new Handler();
		this.startRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, takes the service from the binder and reconciles playlists. A service that
		// already holds a non-empty playlist matching this one is adopted, so screen and service
		// share the same instance and current index; a service with no playlist or an empty one
		// receives this one. Then any pending auto-play starts.
		this.audioConnection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					Audio55864.this.audioService = (AudioService)((ServiceBinder)iBinder)
						.serviceRef
						.get();
					Audio55864.this.serviceBound = true;
					if (Audio55864.this.playlist != null && Audio55864.this.audioService != null) {
						Playlist servicePlaylist = Audio55864.this.audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							// A non-empty service playlist that does not match is left in place,
							// so playback started from elsewhere keeps its list; only a matching
							// list is adopted and pushed into the adapter.
							if (Audio55864.this.playlist.matches(servicePlaylist)) {
								Audio55864.this.playlist = servicePlaylist;
								Audio55864.this.audioService.playerType = 1;
								Audio55864.this.audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter)Audio55864.this.recyclerView.getAdapter();
								if (adapter != null) adapter.setPlaylist(servicePlaylist);
							}
						}
						else {
							Audio55864.this.audioService.setPlaylist(Audio55864.this.playlist);
							Audio55864.this.audioService.playerType = 1;
							Audio55864.this.audioService.setAutoPlay(false);
						}
						// An explicit auto-play row takes precedence over autoPlayPending and
						// clears both, so the first row is never started on top of it.
						if (Audio55864.this.autoPlayTrack >= 0) {
							Audio55864.this.playTrack(Audio55864.this.autoPlayTrack);
							Audio55864.this.autoPlayTrack = -1;
							Audio55864.this.autoPlayPending = false;
							return;
						}
						if (Audio55864.this.autoPlayPending) {
							Audio55864.this.playTrack(0);
							Audio55864.this.autoPlayPending = false;
						}
					}
				}

				@Override
				public final void onServiceDisconnected(ComponentName componentName) {
					// Only the flag is cleared; audioService keeps its reference until onDestroy,
					// and playTrack rebinds when it sees the service reference without the bound
					// flag.
					Audio55864.this.serviceBound = false;
				}
			};
		this.cacheConnection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					Audio55864.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder)
						.serviceRef
						.get();
					Audio55864.this.cacheServiceBound = true;
					// The shared cache file name is set before mergeAndDelete receives this
					// screen's own cache file name.
					Audio55864.this.cacheService.setCurrentFile("audio_cache.dat");
					Audio55864.this.cacheService.mergeAndDelete("Audio55864_cache.dat");
					// The rows' cache entries are reconciled once the service is there; onStop
					// cancels the task.
					Audio55864.this.playlistCacheTask = new PlaylistCacheTask();
					Audio55864.this.playlistCacheTask.audio = Audio55864.this;
					Audio55864.this.playlistCacheTask.execute();
				}

				@Override
				public final void onServiceDisconnected(ComponentName componentName) {
					Audio55864.this.cacheServiceBound = false;
					// Dropping cacheStatus here keeps it from outliving the service connection it
					// came from.
					Audio55864.this.cacheStatus = null;
				}
			};
		// Each tick shows the time text when the flag is on and hides it otherwise, then flips the
		// flag, so successive ticks alternate visible and invisible.
		this.blinkTimer = new BlinkTimer(new Runnable() {
				@Override
				public final void run() {
					if (Audio55864.this.currentTimeView != null) {
						TextView timeView = Audio55864.this.currentTimeView;
						int visibility;
						// INVISIBLE keeps the layout space, so the time text blinks without
						// shifting the row.
						if (Audio55864.this.progressBlinkOn) visibility = View.VISIBLE; else visibility = View.INVISIBLE;
						timeView.setVisibility(visibility);
						Audio55864.this.progressBlinkOn = !Audio55864.this.progressBlinkOn;
					}
				}
			});
		// Copies the service position into the seek bar and the time text, and reposts itself
		// every 1000 ms only while the service reports playing, so the loop ends by itself when
		// playback stops or pauses. A position of -1 means the service has none, and the text then
		// reads "0:00".
		this.progressRunnable = new Runnable() {
				@Override
				public final void run() {
					if (Audio55864.this.audioService != null) {
						if (Audio55864.this.seekBar != null) {
							int position = Audio55864.this.audioService.getPosition();
							if (position != -1) {
								Audio55864.this.seekBar.setProgress(position);
								Audio55864.this.setCurrentTimeText(TimeFormatter.format(position));
							}
							else {
								Audio55864.this.seekBar.setProgress(position);
								Audio55864.this.setCurrentTimeText("0:00");
							}
							if (Audio55864.this.audioService.isPlaying()) Audio55864
								.this.seekBar.postDelayed(Audio55864.this.progressRunnable, 1000L);
						}
					}
				}
			};
	}

	/**
	 * Builds share text with a title, optional details in brackets, and the uri for remote items.
	 * For example, title "Lion", album "Wild" and year "2001" give "Lion (Wild, 2001)". An item
	 * without a title uses only its uri. A null item, or one with neither title nor uri, gives an
	 * empty string, so the callers fall back to the app name.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in album, artist, year order; for example,
				// only artist "Leo" and year "1999" give "Lion (Leo, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) text += ", " + artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasYear) text += year;
					text += ")";
				}
				// Remote items get their uri appended after a space so the shared text carries a
				// playable link.
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) text = item.uri;
			}
		}
		// Non-empty text is wrapped in the listening_to format; an empty result is returned bare
		// so callers can test its length and substitute the app name.
		return text.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[] {
											  text
										  });
	}

	/**
	 * Runs the ringtone action for a menu group once WRITE_EXTERNAL_STORAGE is held. With the
	 * permission granted it acts at once; otherwise it shows a rationale dialog first when the
	 * platform asks for one, or requests directly, and onRequestPermissionsResult completes the
	 * work using the stored row.
	 */
	private void runWithStoragePermission(int permissionGroup, int itemIndex) {
		this.pendingPermissionGroup = permissionGroup;
		this.pendingPermissionItem = itemIndex;
		// The pending group and item are stored first because the permission request is
		// asynchronous, and onRequestPermissionsResult reads them back.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request is made only after the user confirms
			// this dialog; cancelling or declining clears the pending state so a later result
			// cannot act on a stale row.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The permission group doubles as the request code, so the result
							// handler can map it back.
							case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio55864.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									Audio55864.this.pendingPermissionGroup);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							Audio55864.this.pendingPermissionGroup = -1;
							Audio55864.this.pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio55864.this.pendingPermissionGroup = -1;
						Audio55864.this.pendingPermissionItem = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
					permissionGroup);
			return;
		}
		// Menu groups 1, 2 and 3 stand for the ringtone, notification and alarm types that
		// getRingtoneTypeName also expects.
		switch (permissionGroup) {
			case 1:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
			default:
			break;
		}
		// Reached only when the permission was already held, so the request is finished and the
		// pending state is cleared.
		this.pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
	 * older than maxAge. onCreate passes one day, or 0 when a track info dialog is being restored,
	 * and onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.LOAD", null, this, Audio55864_PlaylistManager.class);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55864_playlist.json");
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. With real stream metadata the title gains the
	 * current song after a blank line, so item "Radio" playing "Roar" shows "Radio", an empty
	 * line, then "Roar", and the shoutcast text lists status, listeners, peak, maximum and bitrate
	 * one per line. A null or empty MediaInfo leaves only title and description.
	 */
	private void fillTrackInfo(AudioItem item, MediaInfo info) {
		String shoutcastText;
		// MediaInfo.empty() is compared by identity; the failure paths pass exactly that object to
		// mean no metadata.
		if (info != null && info != MediaInfo.empty()) {
			String newline = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(this.getString(info.online != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline)).append(newline)
				.append(this.getString(R.string.metadata_current_listeners,
						Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(this.getString(R.string.metadata_peak_listeners,
						Integer.valueOf(info.peakListeners))).append(newline)
				.append(this.getString(R.string.metadata_max_listeners,
						Integer.valueOf(info.maxListeners))).append(newline)
				.append(this.getString(R.string.metadata_bitrate,
						Integer.valueOf(info.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so values from a previous file track do
		// not show under a stream.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from metadata listeners, possibly off the UI thread. The task state is cleared at
	 * once, and the dialog swap is posted to the handler: the progress dialog 3 is removed, the
	 * fields filled, the scroll reset, and the info dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem item, final MediaInfo info) {
		this.metadataTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio55864.this.removeDialog(3);
						Audio55864.this.fillTrackInfo(item, info);
						Audio55864.this.trackInfoScrollY = 0;
						Audio55864.this.showingTrackInfo = true;
						Audio55864.this.showDialog(2);
						Audio55864.this.isNewStreamUri(item.uri);
					}
				});
		}
	}

	/**
	 * Clears the pending metadata task and item, as showTrackInfo does before the dialog swap.
	 */
	void resetTrackState() {
		this.metadataTask = null;
		this.gettingTrackInfoItem = null;
	}

	/**
	 * Pushes the track info fields into the dialog view, as onPrepareDialog does for dialog 2. An
	 * empty field hides its heading, divider and text. Nothing happens while the view does not
	 * exist yet.
	 */
	void prepareTrackView() {
		if (this.trackInfoView == null) return;
		((TextView)this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle != null
			&& this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
		String[] values = { this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast,
							this.trackInfoDescription };
		int[][] viewIds = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
							{ R.id.album_heading, R.id.album_line, R.id.album_text },
							{ R.id.year_heading, R.id.year_line, R.id.year_text },
							{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
							{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		for (int i = 0; i < values.length; ++i) {
			int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
			for (int viewId : viewIds[i]) this.trackInfoView.findViewById(viewId).setVisibility(visibility);
			((TextView)this.trackInfoView.findViewById(viewIds[i][2])).setText(values[i]);
		}
		final View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
		scrollview.post(new Runnable() {
				@Override
				public final void run() {
					scrollview.scrollTo(0, Audio55864.this.trackInfoScrollY);
				}
			});
	}

	/**
	 * Readies dialog 2 for a new track without reading the track info fields: the description
	 * starts at the top.
	 */
	void updateTrackPanel() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
	 * in the SoundBoardActivity preferences, where loadRepeatMode reads it back. Non-empty
	 * toastText is shown through one lazily created Toast that is reused, so repeated taps replace
	 * the text rather than queue new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newRepeatMode);
		}
		if (this.playlist != null) this.playlist.repeatMode = newRepeatMode;
		SharedPreferences prefs = this.getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastText);
				this.toast.show();
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel; the which argument tells them apart, and back
	 * or an outside tap reaches onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onSelect, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onSelect)
			.setNegativeButton(android.R.string.cancel, onSelect)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks for the
	 * file at the path the cache service resolves for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
			&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri, or the uri whose lookup last failed, returns false, so that stream is not
	 * queried again.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(this.lastBadStreamUri);
	}

	/**
	 * From Android M on, setting a system sound also needs WRITE_SETTINGS, which is granted only
	 * on a settings screen. After the user confirms, that screen opens for this package with
	 * request code 50, and onActivityResult resumes with the stored group and row.
	 */
	private void requestWriteSettingsPermission(int permissionGroup, int itemIndex) {
		this.pendingPermissionGroup = permissionGroup;
		this.pendingPermissionItem = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.nordaria.realanimalsounds"));
					Audio55864.this.startActivityForResult(intent, 50);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					Audio55864.this.pendingPermissionGroup = -1;
					Audio55864.this.pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio55864.this.pendingPermissionGroup = -1;
				Audio55864.this.pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing its current track.
	 * If the service's list is a different one that does not match, the method returns and the
	 * service is left alone. Otherwise the current index is carried over: kept when the new list
	 * has the same item there, else found by item and then by uri; for example, lion.mp3 at index
	 * 3 in the old list and index 5 in the new one gives 5. A service without a playlist simply
	 * receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Play order is copied from the service so a shuffled sequence continues in the
				// same order after the swap.
				newPlaylist.playOrder = this.audioService.getPlayOrder();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * Shows status or error text in the title view. The view is looked up again after playTrack or
	 * onStop clears the cached reference, because the layout may have changed since.
	 */
	private void showStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) this.trackTitleView = (TextView)this
								.findViewById(R.id.track_title);
		if (this.trackTitleView != null) this.trackTitleView.setText(text);
	}

	/**
	 * Sets the playlist index, then, if the adapter has an item at pos and the service is known,
	 * gives it this playlist and starts it with the play action and TRACK_INDEX. When the service
	 * reference is held but serviceBound is false, as after a disconnect, the same intent is used
	 * to bind again and serviceStartRequested stops onStart from binding twice.
	 */
	private void playTrack(int pos) {
		if (this.playlist != null) this.playlist.setCurrentIndex(pos);
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(pos);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
									.getClass());
			intent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", pos);
			this.startService(intent);
			// Cleared so the next showStatusText finds the title view afresh.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceStartRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Checks run in this order: storage mounted, a valid item, not a live stream, and
		// telephony (checked only for the ringtone type). Each failure shows its own toast and
		// stops.
		if (!isExternalStorageMounted()) {
			String typeName = this.getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
				.show();
			return;
		}
		AudioItem selectedItem = null;
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(itemIndex)) selectedItem = this.playlist.getItem(itemIndex);
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R
								   .string.unable_to_set_live_stream, this.getRingtoneTypeName(
							  ringtoneType)), Toast.LENGTH_LONG)
						.show();
					return;
				}
				if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast
						.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
					return;
				}
				// The item, the playlist's audio folder and the requested type go to
				// SetRingtoneService, which makes the change; its RINGTONE_SET or ERROR broadcasts
				// are delivered to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
				intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
			}
			else Toast
					.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to the display name used in the failure toasts of setAsRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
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
			// Only the ringtone, notification and alarm types are accepted. Any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resId);
	}

	/**
	 * Lower-cases the activity type string, giving "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist from the track resource arrays. A playlist with this
	 * screen's id, manual expand mode and the current shuffle and repeat modes, with no tracks
	 * added here, is placed in the manager's current-playlist slot, and the EXPAND intent names
	 * the four arrays and asks for the result to be saved to the JSON file. Progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio55864_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio55864/playlist_3";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio55864_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55864_track_files);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55864_track_titles);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55864_track_descriptions);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55864_track_types);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55864_playlist.json");
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the saved position. A pending auto-play runs only when the service is stopped, or
	 * is paused on a different list, so a track of this list that is already playing is not
	 * restarted; the pending row is consumed either way.
	 */
	private void refreshList() {
		if (this.recyclerView == null) return;
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout
							.audio_list_row_audio55864));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(this.playlist);
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				// Reads as isStopped() or (isPaused() and not sameList), because && binds tighter
				// than ||.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// With no explicit row and nothing pending, it returns without touching
				// autoPlayPending.
				if (!this.autoPlayPending) return;
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins. loadRepeatMode returns null only when no preferences object is
	 * available, and then the playlist's mode, the service's mode, or OFF is used, in that order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null) repeatMode = this.audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null) shuffleMode = this.audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Missing keys default to OFF's name. Enum valueOf throws IllegalArgumentException for a
	 * stored string that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = this.getSharedPreferences("com.nordaria.realanimalsounds.SoundBoardActivity", Context.MODE_PRIVATE);
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Looks the time view up once and caches it; nothing happens while the layout has no such
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Scrolls to the row index stored by saveListPosition, or to row 0 when none has been stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Runs from onPause and before a refresh, so a rebuilt list and a recreated screen return to
	 * the same rows.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; position 0 is stored instead. The preferences are
			// private to this activity.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a list that matches this one; prev, next and the service
	 * receiver use it to tell whether the service is playing this screen's tracks.
	 */
	private boolean isPlayingOwnPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist
						  .matches(this.audioService.getPlaylist());
	}

	/**
	 * Below Android M there is no separate WRITE_SETTINGS grant, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none, and that
	 * both hides the ringtone menu entry and makes setAsRingtone refuse the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this
											.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares with the literal value of Environment.MEDIA_MOUNTED, so read-only or removed
	 * storage counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressActive stays
	 * true so onCreateOptionsMenu expands it once the menu has been built.
	 */
	private void showRefreshAction() {
		boolean noActionItem = true;
		if (this.refreshMenuItem != null) {
			noActionItem = false;
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		this.progressActive = noActionItem;
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressActive = false;
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static current-playlist slot first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.action.SAVE", null, this, Audio55864_PlaylistManager.class);
		intent.putExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.FILENAME", "Audio55864_playlist.json");
		Audio55864_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int pos) {
		// A negative position, such as an adapter position that no longer exists, is ignored.
		if (pos < 0) return;
		this.playTrack(pos);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateAudioContextMenu(ContextMenu contextMenu, int listIndex) {
		// Builds the long-press menu for one row. Groups 1 to 4 are the ones onContextItemSelected
		// dispatches on, and each entry's item id is the row index, which is how the handler
		// learns which row was pressed. An invalid index shows no entries.
		if (this.playlist == null || !this.playlist.isValidIndex(listIndex)) return;
		AudioItem item = this.playlist.getItem(listIndex);
		if (item != null) contextMenu.setHeaderTitle(item.title);
		else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a phone, matching the refusal in setAsRingtone.
		if (this.ringtoneMenuEnabled && this.hasTelephony()) {
			contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationMenuEnabled) {
			contextMenu.add(2, listIndex, 0, R.string
			.audio_context_menu_notification_sound);
		}
		if (this.alarmMenuEnabled) {
			contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareMenuEnabled) {
			contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio55864_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. Settings.System.canWrite is
	 * checked again because the result code does not report the grant; on success the stored group
	 * and row continue into the storage-permission step, on refusal they are cleared. Every code
	 * then reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			boolean canWrite;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				canWrite = Settings.System.canWrite(this);
			else
				canWrite = true;
			if (canWrite) {
				if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1)
					this.runWithStoragePermission(this.pendingPermissionGroup, this
												  .pendingPermissionItem);
			}
			else {
				this.pendingPermissionGroup = -1;
				this.pendingPermissionItem = -1;
			}
		default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play sends the playlist's current index, or 0 without a playlist, with player type
			// 1, after handing the service this playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
				   .getClass());
					playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", (this.playlist != null)
						? this.playlist.getCurrentIndex()
						: 0);
					playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
					this.startService(playIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(
						new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays this list the command goes to the service; otherwise only
				// the local index moves and the rows are redrawn to show the new selection,
				// without starting playback.
				if (this.isPlayingOwnPlaylist()) {
					this.startService(
						new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (this.isPlayingOwnPlaylist()) {
					this.startService(
						new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String toastText = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
					break;
					default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index set when the menu was built; -1 goes straight to super. Handled
	 * groups return true even when a null check skipped the action, and unknown groups fall
	 * through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();

			// onPrepareDialog for dialog 3 starts the metadata load from gettingTrackInfoItem, so
			// the item must be stored before showDialog.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.gettingTrackInfoItem = item;
						this.showDialog(3);
					}
				}
			}
			else {
				switch (groupId) {
					case 1:
					// Each sound type is gated first by its menu flag and then by WRITE_SETTINGS;
					// the settings screen result re-enters runWithStoragePermission, so both
					// grants are in place before setAsRingtone runs.
					if (!this.ringtoneMenuEnabled) break;
					if (this.canWriteSettings())
						this.runWithStoragePermission(1, itemId);
					else this.requestWriteSettingsPermission(1, itemId);
					break;
					case 2:
					if (!this.notificationMenuEnabled) break;
					if (this.canWriteSettings())
						this.runWithStoragePermission(2, itemId);
					else this.requestWriteSettingsPermission(2, itemId);
					break;
					case 3:
					if (!this.alarmMenuEnabled) break;
					if (this.canWriteSettings()) this.runWithStoragePermission(3, itemId);
					else this.requestWriteSettingsPermission(3, itemId);
					break;
					// Empty text from describeTrack falls back to "listening to" the app name. A
					// missing playlist or row only toasts, and no share intent is sent.
					case 4:
					if (this.shareMenuEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String shareText = this.describeTrack(item);
								if (shareText.length() == 0)
									shareText = this.getString(R.string.listening_to,
										AppStrings.getAppName(this, this.themeIndex));
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else Toast
								.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null) this.startActivity(shareIntent);
					}
					break;
					// Download then play. A play intent for this row, carrying playlist id,
					// manager key prefix, title and a PendingIntent that reloads the saved
					// playlist, is wrapped in its own PendingIntent and passed to the bound cache
					// service's download call, or put as AUTOPLAY_INTENT in a DOWNLOAD intent when
					// the service is not bound.
					case 11:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						// Rows that are not downloadable, and live streams, are skipped without a
						// message.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), because PendingIntents that differ only in
							// extras would otherwise be treated as the same one.
							int autoplayRequestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String displayName = item.title;
							Intent playIntent = new Intent("com.nordaria.realanimalsounds.audio.action.PLAY",
											null, this, AudioService.class);
							playIntent.putExtra("com.nordaria.realanimalsounds.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio55864_PlaylistManager
											.getKeyPrefix());
							if (displayName != null && !displayName.isEmpty()) playIntent.putExtra(
													  "com.nordaria.realanimalsounds.extra.TITLE",
													  displayName);
							Intent loadIntent = Audio55864_PlaylistManager
									 .createLoadIntent(this, "Audio55864_playlist.json");
							playIntent.putExtra("com.nordaria.realanimalsounds.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

							if (pendingAutoPlayIntent != null) {
								if (this.cacheService != null) this.cacheService.download(item.uri, false, true,
												   pendingAutoPlayIntent);
								else {
									Intent downloadIntent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD", null, this
												.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item
													.uri);
									downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
									this.startService(downloadIntent);
								}
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
							}
							else Toast.makeText(this, R.string
												.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
					break;
					// Plain download without auto-play, through the bound service or, when
					// unbound, a DOWNLOAD intent with AUTOPLAY false.
					case 12:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.cacheService == null) {
								Intent intent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD", null, this
												.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item
												.uri);
								intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
								this.startService(intent);
							} else this.cacheService.downloadFile(item.uri);
						}
					}
					break;
					// Cancelling needs the bound service; without it nothing happens.
					case 13:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.uri);
						}
					}
					break;
					case 14:
					case 15:
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
					// Pause and stop act only when this row is the current track of a service list
					// matching this one, so pressing them on another row does nothing.
					case 16:
					if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this
					.audioService
					.getClass());
						this.startService(pause);
					}
					break;
					case 17:
					if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						Intent stop = new Intent(this.audioService.getStopAction(), null, this, this
					.audioService
					.getClass());
						this.startService(stop);
					}
					break;
					// Resets the player when this row is the service's current track, and in both
					// branches sets the row's cached size to 0 when the cache service is bound;
					// rows are redrawn only if one of these happened.
					case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPlayback();
							if (this.cacheService != null) {
								this.cacheService.setSize(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setSize(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
					// Deletes the row's cached file through the bound service, or a DELETE intent
					// when it is not bound.
					case 19:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService == null) {
								Intent intent = new Intent("com.nordaria.realanimalsounds.AudioCache.action.DELETE", null, this
												.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", item
												.uri);
								this.startService(intent);
							} else this.cacheService.deleteCachedFile(item.uri);
						}
					}
					break;
					default:
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores saved dialog and status state, reads any auto-play row from the
	 * intent, and then picks the playlist source. The manager path shows the list later by
	 * broadcast; the resource path builds the playlist here and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingStored = false;
		this.setToolbarTitle(R.string.Audio55864_activity_title);
		this.recyclerView = (RecyclerView)this
			.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = AppStrings.getAppNameIndex(this);
		}
		// Everything read back here was written by onSaveInstanceState. showingStored also becomes
		// true when an info load was in progress, and that later makes the playlist load ask for
		// max age 0.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingStored = this.showingTrackInfo;
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = (AudioItem)savedInstanceState
				.getParcelable(
				"GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) showingStored = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) this.showStatusText(this.statusText);
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// With the manager idle, an expandable playlist is loaded from its saved file, while a
		// fixed one is built from the four resource arrays with this screen's id and the stored
		// repeat mode.
		if (!Audio55864_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array
								   .Audio55864_track_types, R.array
									.Audio55864_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || showingStored) maxAgeMilliseconds = 0;
				this.requestPlaylistLoad(maxAgeMilliseconds);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio55864/playlist_3";
				expander = expander.addTracks(this, R.array.Audio55864_track_files, R.array
							.Audio55864_track_titles, R.array.Audio55864_track_descriptions, R.array
							.Audio55864_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		}
		else {
			// With the manager already loading or expanding, its result arrives by broadcast; a
			// fresh start only recomputes the expandable flags, and a running expand shows
			// progress.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array
				.Audio55864_track_types, R.array.Audio55864_track_files);
				this.playlistExpandable = expandable;
				this.needRefreshAction = expandable;
			}
			if (Audio55864_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)this
			.findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name; the rotation captured here is what onPause compares
		// against.
		Display display = ((WindowManager)this.getSystemService("window"))
									   .getDefaultDisplay();
		if (display != null) this.startRotation = display.getRotation();
	}

	/**
	 * Dialog 2 shows the track info in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads; OK or cancel clears showingTrackInfo so it is not restored.
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the metadata task and
	 * removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
			this.trackInfoView = LayoutInflater.from(this)
								 .inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
							  .setTitle(R.string.track_info_dialog_title)
							  .setView(this.trackInfoView)
							  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio55864.this.showingTrackInfo = false;
					}
				})
							  .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio55864.this.showingTrackInfo = false;
					}
				})
							  .create();
			break;
			case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio55864.this.metadataTask != null) {
						Audio55864.this.metadataTask.cancel(true);
						Audio55864.this.metadataTask = null;
						Audio55864.this.gettingTrackInfoItem = null;
						Audio55864.this.removeDialog(3);
					}
				}
			});
			break;
			default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The refresh entry is kept only when needRefreshAction is set, and progress requested before
	 * the menu existed is shown now; otherwise the entry is removed and refreshMenuItem cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) this.showRefreshAction();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Playback stops only when the activity goes away for good; across a configuration change
		// retainingInstance is true and the service keeps playing.
		if (this.audioService != null && !this.retainingInstance && this.audioService
			.isPlaying()) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService
									.getClass()));
		// Any metadata load still running is cancelled and its references dropped before the
		// activity is destroyed.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean optionsMenuProcessed;
		Playlist.ShuffleMode shuffleMode;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			optionsMenuProcessed = true;
			break;
			case R.id.refresh:
			this.saveListPosition();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			optionsMenuProcessed = true;
			break;
			// Each repeat entry needs a playlist; without one it reports unhandled and super gets
			// the item.
			case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				optionsMenuProcessed = true;
				break;
			}
			optionsMenuProcessed = false;
			break;
			case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				optionsMenuProcessed = true;
				break;
			}
			optionsMenuProcessed = false;
			break;
			case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				optionsMenuProcessed = true;
				break;
			}
			optionsMenuProcessed = false;
			break;
			// Prefers the service's now-playing text unless it equals the no_track string,
			// appending the uri for remote items. Without a service track it describes the
			// playlist's current row, and an empty result falls back to the app name.
			case R.id.share:
			String nowPlayingText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString
					(R.string.no_track))) nowPlayingText = this.getString(R.string.listening_to, trackTitle);
				AudioItem item = this.audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				nowPlayingText = this.describeTrack(this.playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) nowPlayingText = this.getString(R.string.listening_to,
								AppStrings.getAppName(this, this.themeIndex));
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			this.startActivity(shareIntent);
			optionsMenuProcessed = true;
			break;
			case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			optionsMenuProcessed = false;
			break;
			case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			optionsMenuProcessed = false;
			break;
			case R.id.stop:
			if (this.audioService != null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this
												.audioService
												.getClass()));
			optionsMenuProcessed = true;
			break;
			default:
			optionsMenuProcessed = false;
			break;
		}
		// Items left unhandled, including both shuffle entries, are offered to super.
		return optionsMenuProcessed || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position on every pause and stops playback when the screen is left without
	 * rotating.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.audioService != null && this.audioService.isPlaying()) {
			Display display = ((WindowManager)this.getSystemService(
			 "window")).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Stop playback only when leaving, not when rotating
				if (this.startRotation == rotation) {
					this.startService(
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
		this.saveListPosition();
		// Cleared here because onRetainCustomNonConfigurationInstance runs after onPause during a
		// configuration change; a flag left from an earlier change must not keep playback alive at
		// a later real exit.
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each field below shows its heading, divider and text only when it has a value, so
			// empty sections take no space.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView
													.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle
					.length() > 0 ? this.trackInfoTitle : this.getString(R.string
									 .track_has_no_title));
				}
				View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView
													 .findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) artistLabel.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView
													.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
					if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumLabel != null) albumLabel.setVisibility(View.GONE);
					if (albumDivider != null) albumDivider.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView
												   .findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
					if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearLabel != null) yearLabel.setVisibility(View.GONE);
					if (yearDivider != null) yearDivider.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastLabel = this.trackInfoView.findViewById(R.id
												   .shoutcast_heading);
				View shoutcastDivider = this.trackInfoView.findViewById(R.id
													 .shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView
														.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionLabel = this.trackInfoView.findViewById(R.id
													 .description_heading);
				View descriptionDivider = this.trackInfoView.findViewById(R.id
													   .description_line);
				TextView descriptionText = (TextView)this.trackInfoView
														  .findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id
									  .scrollview);
						if (scrollview != null) scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, Audio55864.this.trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNewStreamUri(item.uri)) {
						this.gettingTrackInfoItem = item;
						MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
							@Override
							public final void onMetadataLoaded(Object metadata) {
								Audio55864.this.showTrackInfo(item, (MediaInfo)metadata);
							}

							@Override
							public final void onMetadataFailed() {
								// Recording the failed uri makes the next request for the same
								// stream show empty info at once.
								Audio55864.this.lastBadStreamUri = item.uri;
								Audio55864.this.showTrackInfo(item, MediaInfo.empty());
							}
						};
						RemoteInfoLoader remoteTask = new RemoteInfoLoader(listener);
						this.metadataTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, MediaInfo.empty());
					return;
				}
				this.gettingTrackInfoItem = item;
				MetadataLoadTask.Listener fileListener = new MetadataLoadTask.Listener() {
					@Override
					public final void onMetadataLoaded(final Object metadata) {
						// The file listener clears the task state at once and posts the dialog
						// swap to the UI thread, like showTrackInfo, but fills artist, album and
						// year from the tags.
						Audio55864.this.metadataTask = null;
						Audio55864.this.gettingTrackInfoItem = null;
						if (Audio55864.this.handler != null) Audio55864.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio55864.this.removeDialog(3);
									// Tags read from the file, falling back to the playlist entry
									AudioItem tags = metadata instanceof AudioItem ? (AudioItem)metadata : item;
									Audio55864.this.trackInfoTitle = tags.title != null && tags.title.length() > 0
										? tags.title : item.title;
									Audio55864.this.trackInfoArtist = tags.artist;
									Audio55864.this.trackInfoAlbum = tags.album;
									Audio55864.this.trackInfoYear = tags.year;
									// Shoutcast text is blanked so stream statistics from an
									// earlier dialog do not show for a file.
									Audio55864.this.trackInfoShoutcast = "";
									Audio55864.this.trackInfoDescription = item.description;
									Audio55864.this.trackInfoScrollY = 0;
									Audio55864.this.showingTrackInfo = true;
									Audio55864.this.showDialog(2);
								}
							});
					}

					@Override
					public final void onMetadataFailed() {
						Audio55864.this.showTrackInfo(item, MediaInfo.empty());
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
					this.metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.audioFolder : null;
						// The asset path is built from the playlist folder and the item uri. For
						// example, folder "sounds" and uri "lion.mp3" give "sounds/lion.mp3". An
						// empty or null folder, or no playlist yet, uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.gettingTrackInfoItem = null;
						if (this.handler != null) this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio55864.this.removeDialog(3);
									Audio55864.this.fillTrackInfo(item, MediaInfo.empty());
									Audio55864.this.trackInfoScrollY = 0;
									Audio55864.this.showingTrackInfo = true;
									Audio55864.this.showDialog(2);
								}
							});
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				this.metadataTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}
			if (this.handler != null) this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio55864.this.removeDialog(3);
					}
				});
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF, and any mode without its
	 * own entry, checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
					default:
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(repeatModeItemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu groups runWithStoragePermission passed in. On a grant the
	 * stored row gets the matching sound type; an empty result array, as after an interrupted
	 * request, counts as refused. The pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * On return to an expandable playlist, a manager status of EXPANDED starts a fresh expand and
	 * SAVED reloads the saved file if it is under a day old; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio55864_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	 * Marks that this instance is being kept across a configuration change, which onDestroy checks
	 * before stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate reads back. The scroll offset is taken from the live view only while
	 * dialog 2 is open; otherwise no offset is written and onCreate starts at 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the loading item lets the recreated activity treat the info dialog as pending.
		if (this.gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", this
															   .gettingTrackInfoItem);
		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the soundboard service with the START action and player type 1,
	 * binds the cache service, and registers four local receivers. Each receiver is registered
	 * only while its field is null, so a repeated onStart does not register twice; onStop reverses
	 * each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The guard prevents a second bind while a bind from onStart or playTrack is still
		// pending.
		if (!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			Intent intent = new Intent("com.nordaria.realanimalsounds.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 1);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED");
			filter.addAction("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.nordaria.realanimalsounds.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this
			.audioServiceReceiver, filter);
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
			filter.addAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters all receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio55864_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.playlistCacheTask != null) {
			this.playlistCacheTask.cancel(true);
			this.playlistCacheTask = null;
		}
		// The connection is unbound even when only a bind was requested, since bindService
		// registers it before onServiceConnected arrives.
		if (this.serviceBound || this.serviceStartRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// Cached views are dropped so later lookups find the current layout.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the stored toolbar color unchanged.
		if (color != -1) this.toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {
		// A user leaving with Home or a similar action stops playback here, unless the instance is
		// being retained.
		if (this.audioService != null && !this.retainingInstance && this.audioService
			.isPlaying()) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService
									.getClass()));
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.nordaria.realanimalsounds.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both replace this.playlist with the
	 * manager's current playlist, keep the screen's repeat and shuffle modes, sync the service and
	 * redraw the list; LOADED also saves it back, and EXPANDED hides progress. NOT_LOADED starts
	 * an expand, so a missing or too old saved file leads to a rebuild.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasUsingOwnPlaylist = false;
			if ("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Measured before this.playlist is replaced, against the old list; a service with
				// no playlist also counts as using this screen's list.
				if (Audio55864.this.audioService != null
						&& (Audio55864.this.audioService.getPlaylist() == null
						|| Audio55864.this.audioService.getPlaylist().matches(Audio55864.this.playlist))) {
					wasUsingOwnPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Audio55864.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio55864.this.getShuffleMode();
				Playlist loaded = Audio55864_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio55864.this.playlist = loaded;
					Audio55864.this.playlist.repeatMode = repeatMode;
					Audio55864.this.playlist.shuffleMode = shuffleMode;
					Audio55864.this.syncServicePlaylist(Audio55864.this.playlist);
					Audio55864.this.refreshList();
					Audio55864.this.savePlaylist();
					// The service then receives this playlist even where syncServicePlaylist
					// returned early.
					if (wasUsingOwnPlaylist) {
						Audio55864.this.audioService.setPlaylist(Audio55864.this.playlist);
						Audio55864.this.audioService.playerType = 1;
					}
				}
				return;
			}
			if ("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio55864.this.expandPlaylist();
				return;
			}
			if ("com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Audio55864.this.audioService != null
						&& (Audio55864.this.audioService.getPlaylist() == null
						|| Audio55864.this.audioService.getPlaylist().matches(Audio55864.this.playlist))) {
					wasUsingOwnPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Audio55864.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio55864.this.getShuffleMode();
				Playlist expanded = Audio55864_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio55864.this.playlist = expanded;
					Audio55864.this.playlist.repeatMode = repeatMode;
					Audio55864.this.playlist.shuffleMode = shuffleMode;
					Audio55864.this.syncServicePlaylist(Audio55864.this.playlist);
					Audio55864.this.refreshList();
					if (wasUsingOwnPlaylist) {
						Audio55864.this.audioService.setPlaylist(Audio55864.this.playlist);
						Audio55864.this.audioService.playerType = 1;
					}
				}
				Audio55864.this.hideRefreshAction();
				return;
			}
			// Only ERROR reaches the status check; SAVED and other actions have no effect here.
			if (!"com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.nordaria.realanimalsounds.Audio55864.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.nordaria.realanimalsounds.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio55864.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service plays another list. STATE_CHANGED redraws rows,
	 * POSITION_CHANGED moves the seek bar and time text when the seek bar exists, and ERROR shows
	 * its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio55864.this.isPlayingOwnPlaylist()) {
				return;
			}
			if ("com.nordaria.realanimalsounds.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.nordaria.realanimalsounds.extra.STATE");
				intent.getIntExtra("com.nordaria.realanimalsounds.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Audio55864.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.nordaria.realanimalsounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio55864.this.seekBar != null) {
					int position = intent.getIntExtra("com.nordaria.realanimalsounds.extra.SEEK_POSITION", 0);
					Audio55864.this.seekBar.setProgress(position);
					Audio55864.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.nordaria.realanimalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			// Of the remaining actions only ERROR passes this condition; TRACK_CHANGED does
			// nothing.
			if (!"com.nordaria.realanimalsounds.broadcast.TRACK_CHANGED".equals(action)
					&& "com.nordaria.realanimalsounds.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio55864.this.showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player in the background,
	 * then onPostExecute redraws the list if any record changed. The audio field must be set
	 * before execute, and cancellation is checked before each row, so onStop can stop it midway.
	 */
	final class PlaylistCacheTask
	extends AsyncTask<Object, Integer, Boolean> {
		Audio55864 audio;

		@Override
		protected final Boolean doInBackground(Object[] ignored) {
			Audio55864 activity = this.audio;
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onSelectedList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is compared instead, and
					// the onSelectedList checks below keep such rows from being treated as the
					// player's track.
					AudioItem playerItem = onSelectedList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayerTrack = item.matches(playerItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded keeps the mark only while autoDelete
								// is on and its file exists; a record in the DOWNLOADED state
								// without the mark becomes marked when the file exists, or is
								// reset to NONE. For example, a marked record whose file is gone
								// is unmarked and counted as a change.
								if (cacheItem.downloaded) {
									if (!(autoDelete && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoDelete && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued records start downloading when auto download is on, for
								// downloadable non-stream rows; a PLAYING or STREAMING record that
								// is not the player's current track is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!onSelectedList || !isPlayerTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current track takes STREAMING, PLAYING or PAUSED from
							// the service; a stopped player leaves that record as it is.
							if (onSelectedList && isPlayerTrack) {
								CacheItem.CacheState playerState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									}
									else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, playerState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded-mark reconciliation runs,
					// since no player state is known.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (autoDelete && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autoDelete && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cs = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Nothing is redrawn after cancellation or when no record changed.
			if (!this.isCancelled() && changed &&
				this.audio.recyclerView != null) {
				RecyclerView.Adapter adapter = this.audio
					.recyclerView
					.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
