/*
 * Shows a playlist of audio tracks with play, pause, seek, previous/next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. Playlists come from a playlist manager service, either loaded from a saved
 * JSON file or expanded from resource arrays, and return as local broadcasts that
 * PlaylistManagerReceiver turns into the shown playlist before handing it to the player. Player
 * state, position and title broadcasts update the seek bar, time labels, title and buttons, but
 * only while the service holds a playlist that matches the shown one. Each track's context menu
 * sets ringtone, notification or alarm sounds after permission checks, shares text, opens a
 * track-info dialog filled by background tasks, and starts, cancels or deletes downloads. Bindings
 * and receivers are made in onStart and released in onStop, which is why view references and the
 * blink state are reset there and looked up again later.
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
 * Serves as the click listener for the transport and mode buttons and as the row-click and
 * context-menu callback target handed to AudioListAdapter in refreshPlaylistView.
 */
public class Audioplayer_1600218489_cc2aea1611 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackContextMenuListener
{

    /**
     * All four receivers below are registered on this process-local broadcast manager in onStart
     * and unregistered in onStop, so they only hear broadcasts sent inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * rely on this so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created anew each time the cache service connects and cancelled in onStop, so at most the
     * latest sync keeps running past a restart.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private MetadataLoader pendingMetadata;

    /**
     * The seek bar, title view and time views are found lazily; onStop sets seekBar and
     * trackTitleView back to null so the next use finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog looks up its children to fill in
     * the text fields below.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; onSaveInstanceState writes them to the bundle
     * and onCreate reads them back, so the dialog can be prepared again with the same content
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending behind the progress dialog; onPrepareDialog
     * reads it to start the fetch, and it is saved as a parcelable so a restored activity knows a
     * fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled when a result or error arrives.
     */
    BaseTask trackInfoTask;
    /**
     * True while dialog 2 is open; its OK button and cancel listener set it back to false, and
     * onCreate uses a saved true value to load the playlist without expiry.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a value written from the stream-info error callback is seen by whatever thread
     * reads it next. A stream whose URI equals this value is not queried again for track info.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Stays -1 until onCreate resolves the title resource; the share fallback text uses it to name
     * the activity.
     */
    int titleId = -1;

    /**
     * -1 means no request is pending. Otherwise it holds the menu group 1, 2 or 3 that must resume
     * once permission is granted, together with the track index in the next field.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneTrackIndex = -1;
    private static boolean enabled = true;

    /**
     * The shown playlist; it may be swapped for the service's own instance when both describe the
     * same list, so index and state changes are seen by both.
     */
    private Playlist playlist;

    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the progress once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private int toolbarColor;
    /**
     * Both colors keep this starting value until applyThemeColors replaces them; the indicator
     * methods tint with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onCreate starts it as false.
     */
    private boolean playFirstTrackPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on every pause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;

    /**
     * Mirrors the text last passed to setTrackTitle; other methods compare it with the no_track
     * string to decide whether a title is showing.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested is set as soon as a bind is issued so onStart does not bind again while the
     * callback is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;

    // feature control
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable on every tick, so the time label alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, on the thread that builds it; the track-info
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launch intent as "AutoPlayTrack"; -1 means none. It is consumed
     * once, either when the service connects or when the playlist view is refreshed with a bound
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Kept so repeated messages reuse one Toast and replace its text rather than queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * The two mode keys are stored in the file returned by getPrefs, separate from the
     * per-activity preferences used for the list position.
     */
    private static final String SHUFFLE_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    /**
     * Passed to the playlist manager for loading, saving and expanding, and used for the load
     * intent attached to auto-play downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1600218489_cc2aea1611_playlist.json";
    /**
     * The cache service is given this name in setCurrentFile before it loads this activity's own
     * cache file.
     */
    public static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Handles the playlist manager's replies; the LOADED and EXPANDED branches install the new
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR may stop the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            Playlist playlist;
            if ("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old playlist: true when the service has no playlist yet or already holds the one
                // shown so far, which means the service should follow the new list.
                wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audioplayer_1600218489_cc2aea1611.this.playlist));

                // Modes are read from preferences before the swap and then forced onto the new
                // playlist, so whatever modes the loaded file carried are replaced by the user's
                // saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through this static slot rather than in the
                // broadcast; a null value leaves the current playlist untouched.
                playlist = Audioplayer_1600218489_cc2aea1611_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1600218489_cc2aea1611.this.playlist = playlist;
                    Audioplayer_1600218489_cc2aea1611.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1600218489_cc2aea1611.this.playlist.shuffleMode = shuffleMode;
                    // Lines up the new playlist's current index and player state with what the
                    // service is playing before the list is redrawn.
                    setCurrentPlaylistFromService(Audioplayer_1600218489_cc2aea1611.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writing the just-loaded playlist back keeps the saved file in step with the
                    // modes and index just applied.
                    savePlaylistToFile();
                    if (wasPlaying) {
                        // The service takes the new instance and its trackIndex is reset to 0, as
                        // done at every other point where the service is handed a playlist.
                        audioService.setPlaylist(Audioplayer_1600218489_cc2aea1611.this.playlist);
                        audioService.trackIndex = 0;
                    }

                    // update buttons and progress bar based on playing status
                    refreshPlaybackUi();
                    // A service paused on this playlist makes the time label blink, the same as
                    // when the Paused broadcast arrives.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays; that reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for PLAYLIST_LOADED, except that nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding.
                wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audioplayer_1600218489_cc2aea1611.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audioplayer_1600218489_cc2aea1611_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1600218489_cc2aea1611.this.playlist = playlist;
                    Audioplayer_1600218489_cc2aea1611.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1600218489_cc2aea1611.this.playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromService(Audioplayer_1600218489_cc2aea1611.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(Audioplayer_1600218489_cc2aea1611.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Expansion has finished, so the refresh progress started by expandPlaylist is
                // stopped even when no playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the refresh progress; other statuses leave
                        // the menu as it is.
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
     * A track's download state changed: the rows are redrawn to show it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is set in onCreate, before onStart registers this receiver, so it is
            // not null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the player's broadcasts into seek bar, time, title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are dropped, so playback started from another
            // list does not move this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev540689.app537644.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and name an AudioService.State constant;
                // Enum.valueOf throws on null or an unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // A new track is being loaded: the title comes from the service, the pause
                    // button shows, and the blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // set progress to zero since the player was reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // set progress to zero
                        if (seekBar == null) {
                            // onStop drops the seek bar reference, so it may be missing here and
                            // is looked up again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // update buttons and progress bar
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time label blinking until
                        // another state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so the playing marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app537644.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from the service's duration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app537644.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app537644.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks a shown title rather than displaying stale text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // if playing has stopped and a title is shown - clear it
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app537644.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev540689.app537644.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app537644.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The view is found on first use and cached; if the layout has no such id the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The time blinks only while paused: every other state stops the blinking, once the time view
     * has been found, and leaves the view visible.
     */
    private void stopBlinking() {
        // Nothing happens until the time view has been found, so a blink started before then keeps
        // running until a later call.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as an unset adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // playTrackAt hands the playlist to the service and starts playback at this row.
        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1600218489_cc2aea1611");
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // An index outside the playlist leaves the menu empty, so no entry can act on a missing
        // track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // The group id of each entry is the action key that onContextItemSelected switches on, and
        // the item id carries the track index.
        AudioItem item = playlist.itemAt(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // Without an item there is only a generic header and no info or download entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone service as well as its flag; setRingtone rejects the
        // ringtone type on devices without one.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // the download and player entries, each only where onContextItemSelected acts on it
        if (item != null) {
            // The last argument is true only when the service plays this playlist and this row is
            // its current track, so pause and stop entries can apply to it.
            AudioListAdapter.addTrackEntries(menu, index, item, audioCacheService, audioService,
                    isCurrentPlaylistPlaying() && playlist.isCurrentTrack(index));
        }
    }

    /**
     * Every menu entry stores its track index as the item id; -1 and unknown groups go to the
     * superclass, which decides the return value.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    if (showRingtoneOption) {
                        // Settings write access is checked first; without it requestWriteSettings
                        // opens the system screen and onActivityResult resumes with the same group
                        // and index.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2: // set notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3: // set alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (showShareOption) {
                        // getTrackText wraps its text in the listening_to string; an empty result
                        // falls back to that string with the activity title.
                        String text = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.itemAt(trackIndex);
                            if (trackItem != null) {
                                text = getTrackText(trackItem);
                                if (text.length() == 0) {
                                    String activityTitle = ActivityTitleUtil.getTitle(this, titleId);
                                    text = getString(R.string.listening_to, activityTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem != null) {
                            // The progress dialog is shown first; onPrepareDialog for dialog 3
                            // reads this field and starts the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download first, then play: the cache service receives a play PendingIntent to
                // fire once the file is ready. Only cacheable, non-stream tracks qualify.
                case 11: { // download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, because PendingIntents with equal intents and equal request
                            // codes are reused with their old extras.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = trackItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager action prefix and, if present, the title, so the service can
                            // identify the track when the PendingIntent fires later.
                            Intent playIntent = new Intent("com.mivorio.dev540689.app537644.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1600218489_cc2aea1611_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app537644.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent wraps the manager's load intent for the saved
                            // playlist file and travels as an extra of the play intent.
                            Intent loadIntent = Audioplayer_1600218489_cc2aea1611_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the same URI and auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1600218489_cc2aea1611");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // A plain download with no auto-play, through the bound service when connected or
                // a DOWNLOAD start intent with AUTOPLAY false otherwise.
                case 12: // download the selected track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download of the selected track
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Play and resume take the same path as tapping the row.
                case 14:  // play
                case 15:  // resume
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1600218489_cc2aea1611");
                    break;
                case 16: // pause
                    // if the service is playing the selected track, pause it
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    // if the service is playing the selected track, stop it
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: { // reset the playback position of the selected track
                    boolean listChanged = false;
                    // For the service's current track the player seeks to 0 as well; for any other
                    // row only the stored progress in the cache service is reset. Rows are redrawn
                    // only when something changed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.fileAt(trackIndex), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.fileAt(trackIndex), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: // delete download
                    // Deletion goes through the bound service when available, otherwise through a
                    // DELETE start intent for the same URI.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev540689.app537644.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the menu group (1 ringtone, 2 notification, 3 alarm) in pendingPermissionRequest and
     * the track index in pendingRingtoneTrackIndex. The group number is also the permission request code
     * that onRequestPermissionsResult switches on, so groups 1 to 3 and those cases must stay in
     * step.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneTrackIndex = trackIndex;

        // Saving the sound needs storage write access; when it is missing the request uses the
        // menu group as its request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user; after the user sees it, try again to request the permission
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than requestCode, so the request
                                        // code is whatever is pending when the user confirms. A
                                        // negative answer, any other button or a cancel clears
                                        // both pending fields instead.
                                        ActivityCompat.requestPermissions(Audioplayer_1600218489_cc2aea1611.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneTrackIndex = -1;
                            }
                        };
                showConfirmDialog(description, okListener, cancelListener);
            } else {
                // no explanation needed - request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted - set ringtone
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // With permission already granted the pending fields are cleared at once, since no
            // callback will need them.
            pendingPermissionRequest = -1;
            pendingRingtoneTrackIndex = -1;
        }
    }

    /**
     * True when the service holds a playlist matching the shown one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 write-settings access is granted with the app, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending group and track, then asks the user to open the system screen for
     * settings write access; request code 50 ties the screen's result to onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneTrackIndex = trackIndex;

        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app537644"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneTrackIndex = -1;
                    }
                };
        showConfirmDialog(description, okListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed as
     * which; the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-stream
     * track, and phone service for the ringtone type. Each failure shows a toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // can still be set on such devices.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The service does the file and settings work; its result comes back as a
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage is required to save ringtones
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws, and callers pass only the
     * three types handled here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * A missing telephony service counts as having one; only a reported phone type of NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Binding to the player: reconciles the shown playlist with the service's, refreshes the
     * controls, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's stored reference; the later null checks
            // cover a reference that yields null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // update buttons and progress bar based on playing status
            refreshPlaybackUi();
            // A paused service on this playlist blinks the time.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already has a non-empty playlist matching the shown one, the
            // service's instance is adopted by this activity and the adapter; if it has none or an
            // empty one, the shown playlist is given to it. A different non-empty playlist is left
            // in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if both playlists are the same, use the service's playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setResumePending(false);

                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setResumePending(false);
                }

                // An index from the launch intent wins over the first-track request, and both
                // pending requests are cleared once one has played.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding to the download cache: names its files, connects the adapter to it for metadata, and
     * starts a sync of the download markers.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The current file name is set before this activity's own cache file is loaded.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadCacheFile("Audioplayer_1600218489_cc2aea1611_cache.dat");
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setMetadataLoader(audioCacheService);
            }

            // bring the cache markers in line with the files and the player
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1600218489_cc2aea1611.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    /**
     * Copies the service's current track and player state onto a new playlist and hands it to the
     * service. If the service holds a different list, it returns early and the service keeps its
     * own.
     */
    private void setCurrentPlaylistFromService(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the very instance shown, nothing needs matching
                // and only the state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }

                    // update current index
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = currentPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A track not found (-1) leaves the new playlist's current index as it was.
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // set the player state to the service's current state
                currentPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists and the new playlist is not null, unless the
            // early return above was taken.
            audioService.setPlaylist(currentPlaylist);
            audioService.trackIndex = 0;
        }
    }

    // toggles the visibility of the current time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms while it is playing and stops posting itself once it is not;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet, and the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar on each call, because onStop drops it. While the service plays this
     * playlist, it shows title, position and duration and enables seeking. Otherwise it resets
     * everything to the no-track state and stops the blink.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The service-driven branch runs only when the service holds this playlist; the else
            // branch below covers a missing service and another playlist alike.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's max is the track duration, so positions from the service and
                    // from broadcasts map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when no title is showing, so a
                    // streamed title or an error message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set on every refresh; user drags seek the service only while it
                // holds this playlist, and the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Button state comes from the service's own playing flag, further limited inside
                // updatePlayPauseButtons to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // no media is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so no row still shows a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for any non-null stream URL other than lastFailedStreamUrl.
     */
    private boolean differsFromLastFailedStream(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastFailedStreamUrl);
    }

    /**
     * Resolves the key to a path through the cache service and checks that the file exists on
     * disk; null, empty keys or an unbound service give false. The sync task calls it off the UI
     * thread.
     */
    private boolean isCachedFileAvailable(String fileKey) {
        return audioCacheService != null && fileKey != null && fileKey.length() > 0
                && new File(audioCacheService.getCachedPath(fileKey)).exists();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs a pending auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1600218489_cc2aea1611));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when
                // it is paused on a different playlist. A paused service on this same playlist is
                // left alone. Either way the pending autoplay index is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither request pending there is nothing to start, so the flags below are
                // left as they are.
                if (!playFirstTrackPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * The position lives in this activity's private preferences under "listIndex", separate from
     * the mode preferences in getPrefs; 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences myPreferences = getPreferences(MODE_PRIVATE);
        if (myPreferences != null) {
            int listIndex = myPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * index; commit writes synchronously so the values exist before the activity goes away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences myPreferences = getPreferences(MODE_PRIVATE);
            if (myPreferences != null) {
                SharedPreferences.Editor editor = myPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev540689.app537644.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first, and loadRepeatModePref supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The requested state counts as playing only when the service holds this playlist. Example:
     * true with another list playing still shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE only retints and keeps whatever drawable the button already shows; the other cases
     * also reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ in tint; ONE_TRACK uses the
     * repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks the index current, reads the row's item from the adapter, and starts the service's
     * play action with that index. Without an item or a service nothing is sent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // An unbound service is bound with the same play intent; a bound one refreshes the
            // controls at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // service bound - refresh info
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons still see the
     * newest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * maxCacheAge is in milliseconds. onCreate passes one day, or 0 when track info was on screen.
     */
    private void loadPlaylistFromFile(long maxCacheAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
        // file older than the given age counts as not loaded only as far as the manager applies
        // that limit.
        Intent msg = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.LOAD", null,
                Audioplayer_1600218489_cc2aea1611.this, Audioplayer_1600218489_cc2aea1611_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msg.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(msg);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is sent, so the
     * service finds it when it runs.
     */
    private void savePlaylistToFile() {
        Intent msg = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.SAVE", null,
                Audioplayer_1600218489_cc2aea1611.this, Audioplayer_1600218489_cc2aea1611_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1600218489_cc2aea1611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Builds an unfilled playlist with the expander's key, trigger, modes and owner, puts it in
     * the manager's slot, and asks the manager to fill it from the four resource arrays and save
     * it; the reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1600218489_cc2aea1611_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1600218489_cc2aea1611/playlist_0";
        expander.trigger = Playlist.Trigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1600218489_cc2aea1611_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1600218489_cc2aea1611_track_files);
        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1600218489_cc2aea1611_track_titles);
        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600218489_cc2aea1611_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1600218489_cc2aea1611_track_types);
        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540689.app537644.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu shows
     * the progress once it finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts. Example: title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". A track with now-playing data gets its URI
     * appended; with no title the URI alone is used. The result is wrapped in listening_to.
     */
    private String getTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                if (item.hasNowPlaying()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Empty or null messages show nothing; one Toast is created once and its text replaced each
     * time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shown playlist is shuffled on SHUFFLE, and the service's playlist also gets the mode; it
     * is shuffled too unless it matches the shown one. The choice is then shown, stored in
     * preferences and, with a message, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHUFFLE_MODE_PREFERENCE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service and the shown playlist, then the indicator and preferences; no
     * reshuffling or index change is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1600218489_cc2aea1611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles each playlist item's cache markers with the files on disk and with what the
     * service plays. The activity field must be set before execute, and the Boolean result tells
     * onPostExecute whether rows need redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audioplayer_1600218489_cc2aea1611 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // These policies are read once per run, so a change while the task runs applies on
                // the next sync.
                boolean readFromCache = ConnectionPolicy.isCacheAllowed();
                boolean downloadsAllowed = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so no row
                    // matches as playing.
                    AudioItem playingItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisItem = item.isSameTrackAs(playingItem);
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept item loses its flag when cache reads are not allowed or
                                // its file is gone.
                                if (cacheItem.keep) {
                                    if (!(readFromCache && activity.isCachedFileAvailable(cacheItem.fileKey))) {
                                        // cache file has been deleted - mark this item
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (readFromCache && activity.isCachedFileAvailable(cacheItem.fileKey)) {
                                        // cache file is valid for immediate playback
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // cache file has been deleted - mark this item
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued items start downloading when downloads are allowed;
                                // otherwise a PLAYING or STREAMING status on a track that is not
                                // the one playing becomes STOPPED.
                                if (downloadsAllowed && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        // explicitly queued - download the file
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING) && (!samePlaylist || !playingThisItem)) {
                                    // item no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; in any other player state it is skipped.
                            if (samePlaylist && playingThisItem) {
                                // the service is currently playing this track
                                CacheItem.Status playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    playingStatus = (activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playingStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // service not started - reset markers for files that are not available locally
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (readFromCache && activity.isCachedFileAvailable(cacheItem.fileKey)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readFromCache && activity.isCachedFileAvailable(cacheItem.fileKey)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean updated = (Boolean) param;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter plainAdapter = activity.recyclerView.getAdapter();
                if (plainAdapter != null) {
                    plainAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dispatches the transport buttons and mode indicators by view id; unknown ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play resumes at the playlist's current index, 0 when there is no playlist, after
                // handing the shown playlist to the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app537644.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1600218489_cc2aea1611");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // if the current play list is playing, use the service to go to the
                // previous song; otherwise just update the playlist
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                // Mirrors prev: skip through the service when it holds this list, otherwise
                // advance the shown playlist manually.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Shows stream info: clears the pending fetch at once, then on the handler removes the
     * progress dialog, fills the fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that shared placeholder
                    // counts as having no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String nowPlaying = info.getSongTitle();
                        // A song title goes under the station title after a blank line, e.g.
                        // "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = nowPlaying.length() > 0 ? item.title + newline + newline + nowPlaying : item.title;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // blank out the other fields since they are not used for streams
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending fetch, removes the progress dialog and shows a toast.
     */
    private void showTrackInfoError() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        removeDialog(3);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity calls this once per id to build a dialog and then reuses it until removeDialog;
     * dialog 2 shows track info and dialog 3 shows progress while the info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:    // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {  // 'getting track info' dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later showDialog(3) builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it copies the trackInfo fields into the view;
     * for dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:    // track info
            {
                // Nothing is filled unless dialog 2 is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text are shown only when its field is
                    // non-empty and hidden with GONE otherwise; the same pattern repeats for
                    // album, year, stream data and description.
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved with the instance state.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
            }
            break;
            case 3:   // 'getting track info' dialog
            {
                // A null item means no fetch is pending, so the progress dialog is removed on the
                // handler.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Streams query stream info; other tracks read tag metadata from an asset or
                    // from their URL.
                    if (item.type.isStream()) {
                        // A URI equal to lastFailedStreamUrl skips the fetch and shows the title alone.
                        if (differsFromLastFailedStream(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfoReady(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onLoadError(String errorDetail, int errorType) {
                                    // Only these error types keep their detail, the stream's
                                    // address, in lastFailedStreamUrl, so that stream is not queried again.
                                    if (errorType == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorType == StreamInfoTask.ERROR_UNREADABLE) {
                                        lastFailedStreamUrl = errorDetail;
                                    }
                                    showTrackInfoError();
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // A stream that failed earlier shows its title and description with no
                            // stream data.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Both metadata tasks report through this listener, which fills the fields
                        // and opens dialog 2 on the handler.
                        TrackMetadataListener listener = new TrackMetadataListener()
                        {
                            @Override
                            public void onMetadataReady(String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            // A missing tag is blanked, so an earlier track's
                                            // value is never shown.
                                            trackInfoAlbum = album != null ? album : "";
                                            trackInfoArtist = artist != null ? artist : "";
                                            trackInfoYear = year != null ? year : "";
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

                        // Example: audioFolder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                        // or empty folder uses the URI alone.
                        if (item.isAsset()) {
                            // read the description from an asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist.audioFolder;
                                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // read the description from a URL
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            // The task reference is kept so cancelling the progress dialog can
                            // stop it.
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes; repeat falls back
     * to the off entry for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned with its icon when sharing is enabled, otherwise removed from
        // the menu.
        if (showShareAction) {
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

        // Keeping the refresh item lets a progress request made earlier be shown now; without it
        // the item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                // The share text comes from the service when it has a track, using its title
                // unless that is no_track and appending the now-playing URI; otherwise from the
                // shown playlist's current item. Empty text falls back to the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    // get the current track text - and the current stream info if it is a stream
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasNowPlaying()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else {
                    // nothing from the audio service - get the info from the current item in the list
                    if (playlist != null && playlist.currentIndex() != -1) {
                        text = getTrackText(playlist.currentItem());
                    }
                }

                if (text.length() == 0) {
                    String activityTitle = ActivityTitleUtil.getTitle(this, titleId);
                    text = getString(R.string.listening_to, activityTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            // The shuffle items leave the result false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1600218489_cc2aea1611");

                result = true;
                break;
            default:
                break;
        }

        // Items not handled here, or handled with a false result, go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Writes every key that onCreate reads back, including the pending fetch item only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored offset is not written.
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
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the menu groups that setRingtoneWithPermission used. The pending
     * fields are cleared after any code, handled or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneTrackIndex = -1;
    }

    /**
     * Code 50 comes from the settings screen opened by requestWriteSettings. On grant it resumes
     * through setRingtoneWithPermission, which still checks storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission was just granted
                if (pendingPermissionRequest != -1 && pendingRingtoneTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the controls' background unchanged; theme colors are applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * A primaryColor of -1 is resolved from the toolbar theme when one is set; the secondary color
     * starts as the primary and is derived from the theme when possible. The controls, labels and
     * indicators are then tinted.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sets up the controls and list, restores the saved instance state, reads the auto-play index,
     * and either asks the playlist manager for a playlist or builds one from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1600218489_cc2aea1611_activity_title);

        // The stub is replaced by the controls layout; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this recycler view, since the list setup and several receivers
        // use it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = ActivityTitleUtil.getTitleId(this);
        }

        boolean showingTrackInfoBundled;
        if (savedInstanceState != null) {
            showingTrackInfoBundled = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoBundled;

            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing track info, so the playlist below loads without
            // expiry.
            if (pendingTrackInfoItem != null) {
                showingTrackInfoBundled = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoBundled = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file with a
        // one-day limit, or 0 after track info was showing; a plain playlist is built from the
        // resource arrays at once.
        if (!Audioplayer_1600218489_cc2aea1611_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1600218489_cc2aea1611_track_types,
                    R.array.Audioplayer_1600218489_cc2aea1611_track_files);
            if (playlistExpandable) {
                // show refresh progress icon
                needRefreshAction = true;

                // load without expiration if the previous execution was showing track info
                long expiration = Audioplayer_1600218489_cc2aea1611_PlaylistManager.ONE_DAY_IN_MILLISECS;
                if (showingTrackInfo || showingTrackInfoBundled) {
                    expiration = 0;
                }

                loadPlaylistFromFile(expiration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1600218489_cc2aea1611/playlist_0";
                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this,
                                R.array.Audioplayer_1600218489_cc2aea1611_track_files,
                                R.array.Audioplayer_1600218489_cc2aea1611_track_titles,
                                R.array.Audioplayer_1600218489_cc2aea1611_track_descriptions,
                                R.array.Audioplayer_1600218489_cc2aea1611_track_types);
                resourceExpander.trigger = Playlist.Trigger.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist; only the flags
            // are set here, and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1600218489_cc2aea1611_track_types,
                        R.array.Audioplayer_1600218489_cc2aea1611_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1600218489_cc2aea1611_PlaylistManager.isExpanding(this)) {
                // catch up with progress icon
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Binds the player once per start cycle, binds the cache service, registers the receivers and
     * refreshes the controls from whatever service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // make sure a playlist is created in the AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 lets the service create its playlist before the
            // connection callback runs.
            Intent intent = new Intent("com.mivorio.dev540689.app537644.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app537644.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start; onStop unbinds it each time without a check.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // start receivers for the service changing state and playlist loading/expanding/saving
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540689.app537644.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app537644.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app537644.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app537644.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app537644.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app537644.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540689.app537644.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved on each pause, so they survive the activity
        // being stopped or killed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Returning to an expandable playlist re-expands it if the manager's status is EXPANDED, or
     * reloads the saved file if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerLoader.resume();
            PlaylistStatus status = Audioplayer_1600218489_cc2aea1611_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(Audioplayer_1600218489_cc2aea1611_PlaylistManager.ONE_DAY_IN_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases bindings and receivers, and drops view references that onStart will
     * look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1600218489_cc2aea1611_PlaylistManager.isSavingOrExpanding(this)) {
            // save the playlist if the activity has an expandable type
            savePlaylistToFile();
        }

        // stop the metadata task if it is running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback, or one whose service disconnected, is let go too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Bound in every onStart, so it is unbound here each time.
        unbindService(cacheConnection);
        cacheBound = false;

        // unregister the service receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // the service connection starts it again after the next start
        stopBlinking();
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A running fetch is cancelled so its callbacks stop acting on a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

}
