/*
 * Runs a screen that lists one fixed set of audio tracks with player controls, and hands playback
 * to AudioService and downloads to AudioCacheService. onCreate either builds the Playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it; the manager's
 * answer comes back as a local broadcast that swaps in the new list. onStart binds both services
 * and registers four local receivers, and onStop undoes all of it, so the playlist, audioService
 * and cacheService fields are shared by the UI callbacks, the receivers and CacheSyncTask's
 * background loop. Service broadcasts drive the seek bar, title, play/pause buttons and blinking
 * time. Row context menus lead to the track info dialogs, ringtone setting through two permission
 * steps, sharing, and cache actions.
 */
package com.mivorio.dev540689.app537644;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and context-menu listener; refreshList passes it
 * three times into the AudioListAdapter it creates.
 */
public class Audioplayer_1600224562_d3332193ed extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; several places
	 * compare it with the no_track string to decide whether to overwrite it, and it survives
	 * rotation under "StatusText".
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * hold the last service after onStop unbinds; nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service; rows, context menu entries and CacheSyncTask all read download state
	 * through it, and several actions fall back to starting the service by intent while it is
	 * null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started on each cache service connection and cancelled in onStop so its loop stops touching
	 * the activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied again
	 * in onPrepareDialog after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * Title shown in the track info dialog; this field and the four after it carry that dialog's
	 * content across rotation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Stream status lines built by fillTrackInfo; empty for files, which hides that section of the
	 * dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running behind progress dialog 3; saved as "GettingTrackInfo" so
	 * a recreated activity reopens dialog 3 and starts the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared as soon as a result or error arrives.
	 */
	BaseTask trackInfoTask;
	/**
	 * Volatile because onLoadError writes it from the lookup callback while the UI thread reads it
	 * in differsFromLastFailedStream.
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * True when the track resources call for the playlist manager; it chooses between load/expand
	 * and a direct build, and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList with a service plays track 0, and is
	 * then reset.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded view shows progress; null whenever the menu is not built yet
	 * or has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	// Set when the refresh progress was requested before the menu item existed
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry; set on the expandable path and restored
	 * from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel, and it makes
	 * onCreate skip the one-day cache age on reload.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the title id; used for the fallback share text.
	 */
	int titleId;
	/**
	 * Ringtone request in flight: 1 ringtone, 2 notification, 3 alarm, -1 none; together with
	 * pendingRingtoneTrackIndex it carries the choice across the permission dialog, the system
	 * settings screen and the permission result.
	 */
	private int pendingRequestCode;
	private int pendingRingtoneTrackIndex;
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast;
	/**
	 * Tint for the main controls and active mode indicators; accentTint is for inactive
	 * indicators. Both start at the constructor's fixed default until applyThemeColors runs.
	 */
	private int primaryTint;
	private int accentTint;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect; bindPending is set
	 * before bindService so onStart and playTrackAt do not bind twice while waiting for the
	 * callback.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	/**
	 * These four flags decide which context menu entries are added, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareActionEnabled;
	/**
	 * Next visibility the blink tick applies to the current time view.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor on the thread that builds the activity; info lookup callbacks
	 * post their dialog work through it.
	 */
	private final Handler handler;
	private int lastRotation;
	/**
	 * Row to play once both the playlist and the service are ready, read from the launching
	 * intent; reset to -1 once acted on so it plays at most once.
	 */
	private int autoPlayTrack;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Drives the blink of the current time while playback of this playlist is paused.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Progress loop that updates the seek bar once a second and reposts itself only while the
	 * service reports playing.
	 */
	private Runnable progressRunnable;

	/**
	 * Sets the defaults and builds the two service connections, the blink tick and the progress
	 * loop that the lifecycle methods use later.
	 */
	public Audioplayer_1600224562_d3332193ed() {
		titleId = -1;
		pendingRequestCode = -1;
		pendingRingtoneTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		primaryTint = -536870913;
		accentTint = -536870913;
		serviceBound = false;
		bindPending = false;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareActionEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				// The service object is taken from the LocalBinder's reference; the null checks
				// below also cover an empty reference.
				audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
				serviceBound = true;
				// The seek bar, title and buttons are brought in line with the service before the
				// playlist is reconciled.
				setupSeekBar();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.State.Paused) {
					startTimeBlink();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds an equivalent list, the activity adopts
						// the service's instance so that index changes made by either side are
						// seen by both, and the adapter is pointed at it.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							// Every hand-over of a playlist in this class resets trackIndex to 0
							// and clears the pending resume.
							audioService.trackIndex = 0;
							audioService.setResumePending(false);
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// A service with no list, or an empty one, simply receives the activity's
						// list.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setResumePending(false);
					}
					// A requested autoplay row wins over the generic refresh, and both markers are
					// cleared so the reconnect after the next onStart does not play again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						needsRefresh = false;
					} else if (needsRefresh) {
						playTrackAt(0);
						needsRefresh = false;
					}
				}
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				// Only the flag is cleared; audioService keeps pointing at the last service
				// object.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
				cacheBound = true;
				// The cache service gets a working file name and this screen's own cache file to
				// load before the rows ask it for download state.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFile("Audioplayer_1600224562_d3332193ed_cache.dat");
				// The adapter may not exist yet when the playlist is still loading; refreshList
				// attaches the loader again once it creates the adapter.
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setMetadataLoader(cacheService);
				}
				// Brings the cache markers in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audioplayer_1600224562_d3332193ed.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				// cacheService itself is left as it was; only the bound flag and cacheManager are
				// cleared.
				cacheManager = null;
			}
		};
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each tick flips the view between visible and invisible, so two ticks make one
				// full blink; the interval belongs to BlinkTimer.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means the service has none, so the text falls back to
						// "0:00".
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						// The loop ends by itself once playback stops or pauses; setupSeekBar and
						// the Playing broadcast start it again.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the "listening to" share text for one item. With a title, the present parts among
	 * artist, album and year go in brackets, joined by ", ": title "Song", no artist, album
	 * "Live", year "1999" gives "Song (Live, 1999)", and a title alone stays "Song". Items with
	 * now-playing text get a space and their uri appended. Without a title, the uri alone is used,
	 * and with neither the text is left empty before formatting.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty here, so this yields for example "Song (Live) " followed
				// by the uri.
				text = item.hasNowPlaying() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Storage write permission is the second gate of setting a sound, after canWriteSettings. The
	 * request code and row are stored first because the rationale dialog, the system permission
	 * prompt and onRequestPermissionsResult all read them back. With permission already granted,
	 * the sound is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog's OK asks for the permission under the stored code; Cancel,
				// any other button and a back-press all drop the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audioplayer_1600224562_d3332193ed.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingRingtoneTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneTrackIndex = -1;
					}
				});
				return;
			}
			// The grant result arrives in onRequestPermissionsResult under the same code, which
			// reads the position from pendingRingtoneTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes map to ringtone types the same way as the context menu groups: 1 ringtone,
		// 2 notification, 3 alarm.
		switch (requestCode) {
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneTrackIndex = -1;
	}

	/**
	 * maxAgeMs is passed to the manager as MAX_AGE_MILLISECS; callers use one day or 0.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// The receiver registered in onStart handles the manager's LOADED broadcast by adopting
		// the list and its NOT_LOADED broadcast by expanding from resources.
		Intent intent = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.action.LOAD", null, this, Audioplayer_1600224562_d3332193ed_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", "Audioplayer_1600224562_d3332193ed_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Called from a stream lookup callback. The task and pending item are cleared first so a state
	 * save from now on no longer restarts the lookup; the dialog swap goes through the handler,
	 * which closes the progress dialog and opens the info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastFailedStream(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info dialog fields. With stream info, the stream's song title is added under the
	 * track title after a blank line, and the details list online state, current and unique
	 * listeners, peak, maximum and bitrate, one per line. With null, or the value
	 * StreamInfo.empty() returns, only the track title and description remain. Artist, album and
	 * year are always cleared here, which hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String details;
		// Compared by reference with StreamInfo.empty(), the value onPrepareDialog passes for a
		// stream equal to lastFailedStreamUrl.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			details = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Inactive shuffle shows the shuffle icon in the accent tint; SHUFFLE only switches to the
	 * primary tint and keeps whatever drawable is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (mode) {
			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, updates the indicator and
	 * stores the mode so getShuffleMode reads it back on later starts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Avoids shuffling the service's list a second time when it matches the list just
				// shuffled above.
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				// Stored under PLAYLIST_MODE in getPrefs; loadShuffleModePref reads it, and it
				// takes precedence over the playlist's own mode.
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		// Menu callers pass null, so a change made from the options menu stays silent while the
		// indicator buttons show a toast.
		if (toastText != null) {
			if (toastText.length() > 0) {
				this.showToast(toastText);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent tint; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (mode) {
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode as well as the activity's list, so a change made while another
	 * list is playing still reaches the player.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				// Stored under REPEAT_MODE in the same preferences file as the shuffle mode.
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (toastText != null) {
			if (toastText.length() > 0) {
				this.showToast(toastText);
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and is playing this screen's list;
	 * otherwise play shows. The button views are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on CacheSyncTask's background thread; false for a null or empty key or while no cache
	 * service is bound, otherwise the file at the service's cached path must exist.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for any non-null stream URL other than lastFailedStreamUrl.
	 */
	private boolean differsFromLastFailedStream(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastFailedStreamUrl);
	}

	/**
	 * Asks the user to open the system screen that grants the write-settings right. OK starts it
	 * under request code 50, and onActivityResult checks the right again and resumes with the
	 * stored code and row; Cancel, other buttons and a back-press drop the request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev540689.app537644"));
					startActivityForResult(intent, 50);
					return;
				default:
					pendingRequestCode = -1;
					pendingRingtoneTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's place in it. When the
	 * service holds a different list that is not the same as the new one, nothing is handed over.
	 * When the service's list is equivalent, its current index is kept if it still points at the
	 * service's current item; otherwise the item is searched in the new list, first as an item and
	 * then by uri. The player state is copied across in either case.
	 */
	private void mergeIntoService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to playlist before calling, so this asks whether the
				// service already holds the new instance, in which case no index needs carrying
				// over.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the playing track sat at index 4 of the old list and
							// its uri is now at index 2, the new list's current index becomes 2; a
							// track not found leaves index -1 and the current index unchanged.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so the new list reports the same playing, paused or stopped state as the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no list, which gives it the new one without any
			// index carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Null and empty texts are ignored; the Toast is created once with an empty text and its text
	 * replaced on each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the primary tint comes from the toolbar theme attribute; without that
	 * attribute it keeps its previous value. The accent starts equal to the primary and is
	 * replaced by the theme's secondary color when the theme exists. Play, pause, previous, next,
	 * title and times take the primary tint; the shuffle and repeat indicators take the accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryTint = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryTint = color;
		}
		accentTint = primaryTint;
		int themeResId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryTint);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryTint);
		}
		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(primaryTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryTint);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream and, for the ringtone type only, that the device
	 * has a phone. Each failure shows its own long toast; only when all pass do the item, its
	 * folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.itemAt(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony may still set notification and alarm sounds.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Marks the row current, then needs both an adapter item at that row and a service object. The
	 * playlist is handed over and the play action sent with the row as TRACK_INDEX. trackTitleView
	 * is cleared so setupSeekBar looks the view up again and takes the new title. When not bound,
	 * it binds and returns, and onServiceConnected runs setupSeekBar.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setResumePending(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", position);
			startService(startIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			setupSeekBar();
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException, so callers pass one of them.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return label;
	}

	/**
	 * statusText is updated even when the title view is absent, so the text is still saved with
	 * the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. The expander
	 * carries the playlist key, current modes and this class's name, and is placed in the
	 * manager's static current-playlist slot before the intent with the four array ids is sent.
	 * SAVE_AFTER_EXPANDING makes the manager store the result, which arrives as PLAYLIST_EXPANDED
	 * and stops the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1600224562_d3332193ed_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audioplayer_1600224562_d3332193ed/playlist_1";
		expander.trigger = Playlist.Trigger.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audioplayer_1600224562_d3332193ed_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_files);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_titles);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_types);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", "Audioplayer_1600224562_d3332193ed_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time, with this activity as its listeners, and later only
	 * swaps its playlist. The scroll position saved in onPause is restored afterwards.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1600224562_d3332193ed));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The rows show the download state once the cache service is bound.
		((AudioListAdapter)recyclerView.getAdapter()).setMetadataLoader(cacheService);
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay runs only when the service is stopped, or paused on another list; a track
			// already playing or paused from this list is left alone, and the marker is cleared
			// either way.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh the method ends here, leaving needsRefresh untouched.
				if (!needsRefresh) {
					return;
				}
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrackAt(0);
				}
			}
			needsRefresh = false;
		}
	}

	/**
	 * Shared by the shuffle and repeat modes; the list position lives in the activity's own
	 * preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev540689.app537644.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because loadRepeatModePref returns OFF when nothing is stored,
	 * the playlist and service fallbacks are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL, with the later ones reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// An unrecognized stored name makes valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return mode;
	}

	private void restoreListPosition() {
		// Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when
		// nothing was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Records the first fully visible row plus, when a playlist exists, its player state and
	 * current index, all in the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.currentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Unlike setupSeekBar, this keeps the seek bar enabled and only zeroes its progress and time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Most UI updates and every service broadcast are ignored unless the service is currently
	 * playing a list that isSameAs this screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 the write-settings right needs no grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported phone type of none
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Started when playback of this list is paused, by the service connection, the Paused
	 * broadcast and a list reload.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists the request is only remembered; onCreateOptionsMenu starts it once
	 * the refresh item is found.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is always dropped, even when no menu item exists yet.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is always looked up again, since onStop clears it. When the service plays this
	 * list, the bar is enabled with max set to the duration, the title filled in if none is shown
	 * yet, position and times set, the progress loop started while playing, and user drags turned
	 * into seeks. Otherwise the bar is disabled and zeroed, the title becomes no_track, the blink
	 * stops and the rows are redrawn.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no view is cached yet, nothing was
					// shown or the "no track" text is shown, so newer now-playing text is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags count, so setProgress calls from the progress loop and
						// broadcasts do not seek; the seek itself is skipped once the service has
						// moved on to another list.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot, the same one expandPlaylist fills and the
	 * receiver reads from, and the save intent names the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.action.SAVE", null, this, Audioplayer_1600224562_d3332193ed_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", "Audioplayer_1600224562_d3332193ed_playlist.json");
		Audioplayer_1600224562_d3332193ed_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Refreshes both indicators from the effective modes, with the stored preferences first.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopTimeBlink() {
		// Stopping also forces the time visible, so a blink never leaves it hidden; nothing
		// happens before the time view has been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audioplayer_1600224562_d3332193ed");
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone as well, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download and player entries, each only where onContextItemSelected acts on it.
			if (item != null) {
				// The last argument is true only when this row is the current track of the list
				// the service is playing.
				AudioListAdapter.addTrackEntries(menu, position, item, cacheService, audioService,
						isPlayingThisPlaylist() && playlist.isCurrentTrack(position));
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1600224562_d3332193ed_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. With the right now
		// granted, the stored request resumes at the storage permission step; without it the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id. Play hands over the playlist and starts the
	 * current row, or 0 with no playlist. Previous and next go to the service as rewind and skip
	 * only while it plays this list; otherwise they just move the list's cursor and redraw,
	 * without starting playback. Shuffle toggles between two modes, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the play intent starts at row 0.
					intent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1600224562_d3332193ed");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles entries built by onTrackContextMenu, where the group is the action and the item id
	 * the row. Item id -1 goes to the superclass. Groups 1 to 3 take the write-settings step first
	 * when needed, using the group number as request code. Share falls back to the activity title
	 * when the text is empty.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info opens the progress dialog; its onPrepareDialog starts the lookup for
		// pendingTrackItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettings(3, itemId);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null) {
						String text = getShareText(audioItem);
						String shareText = text.length() == 0
								? getString(R.string.listening_to, ActivityTitleUtil.getTitle(this, titleId)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			// Download the track and play it once it is cached
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
					// Separate codes from RequestCodes.next() keep the play and reload
					// PendingIntents from matching each other.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev540689.app537644.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1600224562_d3332193ed_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev540689.app537644.extra.TITLE", title);
					}
					// Also sent is a PendingIntent that reloads this screen's playlist file, which
					// the play request carries along.
					Intent loadIntent = Audioplayer_1600224562_d3332193ed_PlaylistManager.createLoadIntent(this, "Audioplayer_1600224562_d3332193ed_playlist.json");
					playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service takes the request directly; otherwise the same
						// download is started by intent with AUTOPLAY set and the play
						// PendingIntent attached.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audioplayer_1600224562_d3332193ed");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Plain download without autoplay, again limited to cacheable non-stream items.
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.itemAt(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both play groups start the row through playTrackAt and log a Play event.
		case 14:
		case 15:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audioplayer_1600224562_d3332193ed");
			break;
		case 16:
			// Pause and stop act only on the row that is the current track of the list the service
			// plays.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
				audioService.trackIndex = 0;
				audioService.setResumePending(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
				audioService.trackIndex = 0;
				audioService.setResumePending(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewind the track to its start
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the playing row, the player seeks to 0 and the stored progress is reset; for
				// any other row only the stored progress is reset, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
					audioService.trackIndex = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.fileAt(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.fileAt(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(itemId);
				if (audioItem != null) {
					// Deleting works without a bound service by sending a DELETE intent to
					// AudioCacheService.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Runs in this order: inflate the control bar into its stub, wire the buttons, set up the
	 * list, restore saved dialog and refresh state, read the autoplay row, then get the playlist.
	 * While the manager is already loading or expanding, no second request is made. An expandable
	 * list is loaded by the manager, and any other list is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1600224562_d3332193ed_activity_title);
		// The stub is given a new inflated id of NO_ID, and the controls become a child of the
		// activity layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (titleId == -1) {
			titleId = ActivityTitleUtil.getTitleId(this);
		}
		boolean restoringDialog;
		if (bundle != null) {
			// A saved open info dialog, or a pending info lookup, counts as restoring a dialog.
			restoringDialog = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringDialog;
			lastFailedStreamUrl = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringDialog = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringDialog = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here; playback on start comes only from autoPlayTrack.
		needsRefresh = false;
		if (!Audioplayer_1600224562_d3332193ed_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1600224562_d3332193ed_track_types, R.array.Audioplayer_1600224562_d3332193ed_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day cache age is passed normally and 0 when a dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable tracks are read straight from the four resource arrays, with the
				// current modes and this class's name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audioplayer_1600224562_d3332193ed/playlist_1";
				Playlist.PlaylistExpander filled = expander.withResources(this,
						R.array.Audioplayer_1600224562_d3332193ed_track_files,
						R.array.Audioplayer_1600224562_d3332193ed_track_titles,
						R.array.Audioplayer_1600224562_d3332193ed_track_descriptions,
						R.array.Audioplayer_1600224562_d3332193ed_track_types);
				filled.trigger = Playlist.Trigger.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClass = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// With a bundle, the saved flags are kept; on a first start they are computed from the
			// resources.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1600224562_d3332193ed_track_types, R.array.Audioplayer_1600224562_d3332193ed_track_files);
			}
			// A running expansion gets its progress shown, which the EXPANDED or ERROR broadcast
			// later stops.
			if (Audioplayer_1600224562_d3332193ed_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// Theme colors apply first; onToolbarSwatchReady applies the toolbar's colors later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the cancelable wait while it loads; both ids match
	 * showDialog and removeDialog calls elsewhere.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface d, int which) {
					// Closing the dialog clears the flag, so a later rotation does not reopen it.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					// Cancelling the wait cancels the lookup and forgets the pending item; with no
					// task running, the dialog is only dismissed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only for expandable lists, and a progress request made before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and the service reference dropped before the superclass
		// is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is stored before expansion, since the rebuilt list calls
			// restoreListPosition.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audioplayer_1600224562_d3332193ed");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String text = "";
			// Prefers the service's title, skipped when empty or equal to "no track"; items with
			// now-playing text add their uri after a space. Without a track in the service, the
			// playlist's current item supplies the text, and an empty result falls back to the
			// activity title.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasNowPlaying()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				text = getShareText(playlist.currentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, ActivityTitleUtil.getTitle(this, titleId)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause, ready for restoreListPosition.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog. Artist, album, year, stream details and description each have a
		// heading, a divider line and a text view, shown only when the value is non-empty and
		// hidden otherwise; a missing title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns early after scheduling the scroll restore, which is only needed
						// when the description is shown.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isStream()) {
					// A path equal to lastFailedStreamUrl skips the network query and shows only the basic
					// info.
					if (differsFromLastFailedStream(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoReady(StreamInfo info) {
								// Runs showTrackInfo, which moves the dialog work onto the
								// handler.
								showTrackInfo(item, info);
							}

							@Override
							public void onLoadError(String errorDetail, int errorType) {
								// Only these error types keep their detail, in lastFailedStreamUrl.
								if (errorType == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorType == StreamInfoTask.ERROR_UNREADABLE) {
									lastFailedStreamUrl = errorDetail;
								}
								trackInfoTask = null;
								pendingTrackItem = null;
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// Any lookup error closes the wait and shows a long toast;
										// dialog 2 does not open.
										Toast.makeText(Audioplayer_1600224562_d3332193ed.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				// File lookups share this listener; an empty metadata title falls back to the
				// item's title, and the stream section stays empty.
				TrackMetadataListener listener = new TrackMetadataListener() {
					@Override
					public void onMetadataReady(final String title, final String album, final String artist, final String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String path = item.uri;
						// The playlist may still be loading after a restart.
						String folder = playlist != null ? playlist.audioFolder : null;
						// Asset path example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
						// null or empty folder leaves "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				UrlInfoTask urlTask = new UrlInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item, for instance after a restore without one, the wait dialog is
			// just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu opens; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the stored row, and a
		// denial or empty result does nothing. The pending request is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneTrackIndex = -1;
	}

	/**
	 * Only expandable lists reload on return: an EXPANDED status expands again, a SAVED one loads
	 * with a one-day cache age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerLoader.resume();
			PlaylistStatus status = Audioplayer_1600224562_d3332193ed_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog's content and state so onCreate can reopen it; the scroll is read from
	 * the live view only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastFailedStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action unless bound or already waiting, and always
	 * binds the cache service since onStop always unbinds it. Each receiver is registered only
	 * when its field is null, and onStop clears the fields, so each start registers each receiver
	 * once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev540689.app537644.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app537644.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app537644.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app537644.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app537644.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app537644.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Shows the state of whatever service object is still held; the service connection calls
		// this again when it connects.
		setupSeekBar();
	}

	/**
	 * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and clears the cached views so the next onStart starts fresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audioplayer_1600224562_d3332193ed_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its callback, or one whose service disconnected, is let go too.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The service connection starts the blinking again after the next start.
		stopTimeBlink();
		// Cleared so setupSeekBar and setTrackTitle look the views up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the title color goes to
	 * applyThemeColors, where -1 also means the theme's own color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app537644.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
	 * with the stored modes, merge it into the service and redraw; LOADED also saves the list,
	 * updates the seek bar and restarts the blink, while EXPANDED ends the refresh progress.
	 * NOT_LOADED falls back to expanding from resources, and only an ERROR_EXPANDING status stops
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the list is replaced: the service gets the new list only when
				// bound and holding no list or one equivalent to the old one, which also keeps the
				// later call off a null service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1600224562_d3332193ed_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override whatever modes were saved with the list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoService(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is written back at once through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					setupSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1600224562_d3332193ed_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoService(playlist);
					refreshList();
					updateModeIndicators();
					// No save here, since expandPlaylist asked the manager to save after
					// expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if ("com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// An unrecognized status name makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * A track's download state changed: the rows are redrawn to show it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to the audio service's broadcasts, and only while it plays this screen's list. State
	 * changes set the buttons, blink and seek bar, then redraw the rows; position changes move the
	 * bar; now-playing text and error messages become the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev540689.app537644.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.State.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// A real title is blanked when playback stops, while the "no track" text
						// is left as is.
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing runs setupSeekBar, which restarts the one-second progress loop.
					setupSeekBar();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev540689.app537644.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev540689.app537644.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev540689.app537644.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; non-empty text is blanked while the service is
				// stopped and a real title is on screen.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if ("com.mivorio.dev540689.app537644.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings cache records in line with the files on disk and the player, on a background thread,
	 * reading the activity's fields through its activity reference. Downloaded items lose their
	 * keep flag when caching is not allowed or the file is gone, and a DOWNLOADED item either
	 * gains the flag or is reset to NONE. With a service, queued items are downloaded when
	 * allowed, a stale PLAYING or STREAMING mark becomes STOPPED, and the current track gets
	 * STREAMING, PLAYING or PAUSED. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1600224562_d3332193ed activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean anyChanges = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean canCache = ConnectionPolicy.isCacheAllowed();
				boolean canDownload = ConnectionPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list playing, an empty item stands in for the playing one so no
					// row matches it.
					AudioItem playingItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The cancel check runs per row, so the cancel in onStop ends the loop at the
					// next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String path = item.uri;
							boolean isPlayingItem = item.isSameTrackAs(playingItem);
							if (activity.cacheService.isItemDownloaded(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.keep) {
									if (!(canCache && activity.isCachedFilePresent(cacheItem.fileKey))) {
										activity.cacheService.setItemFlag(path, false);
										anyChanges = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (canCache && activity.isCachedFilePresent(cacheItem.fileKey)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
									}
									anyChanges = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (canDownload && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistsMatch || !isPlayingItem)) {
									activity.cacheService.setItemStatus(path, CacheItem.Status.STOPPED);
									anyChanges = true;
								}
							}
							if (playlistsMatch && isPlayingItem) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its status.
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setItemStatus(path, newStatus);
								anyChanges = true;
							}
						}
					}
				} else {
					// Without a service only the keep flag and file checks run; playing marks are
					// left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.isItemDownloaded(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.keep) {
									if (canCache && activity.isCachedFilePresent(cacheItem.fileKey)) {
										continue;
									}
									activity.cacheService.setItemFlag(path, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (canCache && activity.isCachedFilePresent(cacheItem.fileKey)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(anyChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObj) {
			Boolean anyChanges = (Boolean)resultObj;
			// Cancelled runs and runs with no changes leave the rows as they are.
			if (!isCancelled() && anyChanges.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
