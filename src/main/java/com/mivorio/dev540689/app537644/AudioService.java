/*
 * Plays one track at a time for the audio screens, which start it with action intents and bind to
 * it for reads. onStartCommand maps each action to a method; prepare hands the source to
 * MediaPlayerWrapper, whose callbacks come back as onPrepared, onCompletion and onPlayerError.
 * setState keeps state, the playlist's playerState and the one-second position ticker in step and
 * broadcasts every change. A PLAY for a playlist the service lacks is parked in the awaited fields
 * until the static hooks, posted from the managers' threads, hand the playlist over on the main
 * thread.
 */
package com.mivorio.dev540689.app537644;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The playback service the audio screens bind and start. It plays the current track of the
 * playlist a screen hands it (assets from the playlist's asset folder, URLs and streams from the
 * network), moves through the playlist by its repeat and shuffle modes, holds audio focus, shows a
 * notification while it plays and reports each change as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Each change is mirrored into playlist.playerState, which the track list reads.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    /**
     * Focused only after the system granted a request or a gain arrived; Noop otherwise.
     */
    enum AudioFocus { Focused, Noop }

    static final String PREFIX = "com.mivorio.dev540689.app537644.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The volume while ducked; a later focus gain sets it back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    State state = State.Stopped;
    MediaPlayerWrapper player;
    AudioFocus audioFocus = AudioFocus.Noop;
    AudioFocusHelper audioFocusHelper;
    /** Track a PLAY without TRACK_INDEX starts; the screens reset it to 0 when they hand over a playlist. */
    public int trackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private String notificationText = "";
    /**
     * Set when a passing focus loss paused a playing track; a user pause and stop clear it.
     */
    private boolean resumePending;
    /** A PLAY for a playlist the service does not hold waits here until a manager loads it. */
    private String awaitedPlaylistId;
    /**
     * The index from the waiting PLAY, used once the playlist arrives.
     */
    private int awaitedTrackIndex;
    /**
     * Kept so that an EXPAND result can re-send the LOAD once; it is nulled after that send.
     */
    private PendingIntent awaitedLoadIntent;
    /**
     * Bound to the main looper, so ticks and delivered playlists run on the same thread as
     * onStartCommand and the lifecycle calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second, but only while Playing. setState removes it first, so at most
     * one chain runs; after three seconds of play it has sent positions near 1000, 2000 and 3000
     * ms.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                int position = getPosition();
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                onTimeUpdate(currentItem != null ? currentItem.uri : null, position);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    // ---- hooks and settings a flavour may override

    /** Sent as PLAYER_TYPE in STATE_CHANGED. */
    int getPlaybackMode() {
        return 0;
    }

    int getForegroundType() {
        // Used only on Android Q and later, where startForeground takes a type.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * These hooks are empty here. onPrepared calls onTrackPrepared and then onTrackStarted, and
     * stop calls onTrackStopped.
     */
    protected void onTrackPrepared() {
    }

    protected void onTrackStarted() {
    }

    protected void onTrackStopped() {
    }

    protected void onTrackCompleted() {
    }

    protected void onSourceChanged(String newUrl) {
    }

    /**
     * Called from the ticker with the current uri and the position in ms, or with a null uri when
     * no item is set.
     */
    protected void onTimeUpdate(String sourcePath, long currentTime) {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built afresh on each call, with audioFocusHelper as its listener.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(audioFocusHelper).build();
    }

    void requestAudioFocus() {
        // Skips the request when focus is already held or the helper does not exist yet; a refused
        // request leaves Noop, and playback still goes on.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Noop is set only when the system reports the release as granted.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.Noop;
        }
    }

    // ---- service life

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new MediaPlayerWrapper(this);
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless starts are still pending.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playFromStart(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued ticks are removed before the player is released, so no tick reads a released
        // player.
        handler.removeCallbacksAndMessages(null);
        player.release();
        abandonAudioFocus();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ---- the playlist managers' hooks (called on their worker threads)

    /** A LOAD finished: a PLAY that waits for this playlist starts now. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist, false);
    }

    /**
     * An EXPAND finished (the expanded playlist). An awaited playlist is asked for again with the
     * same LOAD, once: the manager saves the expanded one in the same job.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist, true);
    }

    private static void deliver(final Playlist playlist, final boolean expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Checked when the post runs, not when the hook fires: a service destroyed in the
                // meantime, or a playlist other than the awaited one, is ignored.
                if (service == null || playlist == null || !playlist.id.equals(service.awaitedPlaylistId)) {
                    return;
                }
                // Example: a PLAY for p2 at index 3 sends LOAD. The EXPAND result for p2 re-sends
                // LOAD and nulls awaitedLoadIntent; the later LOAD result with ten items sets the
                // playlist and plays index 3.
                if (expanded && service.awaitedLoadIntent != null) {
                    PendingIntent loadIntent = service.awaitedLoadIntent;
                    service.awaitedLoadIntent = null;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        service.awaitedPlaylistId = null;
                    }
                } else if (playlist.size() > 0) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.awaitedTrackIndex, null);
                }
            }
        });
    }

    // ---- what the screens read and set

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        // currentItem stays set after stop, so state decides.
        return currentItem != null && state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /** The title of the track, or the no-track text. */
    public String getTitle() {
        return hasTrack() ? getTrackTitle() : getString(R.string.no_track);
    }

    String getTrackTitle() {
        return title != null ? title : "";
    }

    /** Position in ms, -1 when the player has none. */
    public int getPosition() {
        // MediaPlayer allows position reads only after preparation, so the wrapper's phase is
        // asked first.
        return player.isOperationAllowed(MediaPlayerWrapper.Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = player.isOperationAllowed(MediaPlayerWrapper.Operation.GET_POSITION) ? player.getDuration() : -1;
        // Zero or negative durations, as a live stream may report, become -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (player.isOperationAllowed(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(position);
            // The requested position is broadcast at once, without waiting for the seek to finish.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** When true, regaining audio focus resumes a track that losing it paused. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // ---- playback

    /**
     * PLAY: the track at TRACK_INDEX (default trackIndex). A track that is already playing goes
     * on, a paused one resumes, any other starts from its beginning. A PLAY naming another
     * playlist (PLAYLIST_ID) fires PLAYLIST_LOAD_INTENT and plays once the manager has loaded it.
     */
    void playFromStart(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no PLAYLIST_ID, or with the held playlist's id, plays at once; otherwise the
        // service waits for the manager.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                awaitedLoadIntent = loadIntent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                }
            }
            // Without a load intent, or after it was sent, nothing plays now; deliver starts the
            // track later.
            return;
        }
        play(index, intent.getStringExtra(EXTRA_TITLE));
    }

    private void play(int index, String titleText) {
        // When there is no playlist or itemAt gives null, only an error is broadcast.
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The index is set before the checks, so the list marks the requested row even when
        // nothing else changes.
        playlist.setCurrentIndex(index);
        // Identity decides, not uri: the same item object keeps playing or resumes, while an equal
        // item from a reloaded playlist starts again.
        if (item == currentItem && state == State.Playing) {
            return;
        }
        if (item == currentItem && state == State.Paused) {
            resume();
            return;
        }
        // EXTRA_TITLE, when given, replaces the item's own title in the notification and
        // broadcasts.
        prepare(item, titleText != null ? titleText : item.title);
    }

    /** URL (soundboard): plays the intent's data URI on its own, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String name = intent.getStringExtra(EXTRA_TITLE);
            // The item is not put in the playlist, so onCompletion finds that it is not the
            // playlist's current item and stops.
            prepare(new AudioItem(name != null ? name : url, "", url, AudioItem.Type.URL), name != null ? name : url);
        }
    }

    private void prepare(AudioItem item, String titleText) {
        // Compared before currentItem is replaced. TRACK_CHANGED goes out only for a different
        // uri, while NOW_PLAYING_TEXT goes out every time.
        boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        title = titleText;
        // Ticks stop until the new track reaches Playing.
        handler.removeCallbacks(positionUpdater);
        requestAudioFocus();
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        onSourceChanged(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.audioFolder : null;
                // With audio folder set1 and uri a.mp3, the asset opened is set1/a.mp3; with no
                // folder it is a.mp3.
                player.setSource(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } else {
                // a downloaded copy in the screens' shared cache plays instead of the uri
                AudioCacheMap cache = ConnectionPolicy.isCacheAllowed()
                        ? AudioCacheService.getCacheMap(Audioplayer_1600218489_cc2aea1611.AUDIO_CACHE_FILENAME) : null;
                // The cached copy plays only when ConnectionPolicy allows the cache, the map
                // records the file and the file still exists; otherwise the player gets the uri as
                // given.
                String path = cache != null && cache.hasFile(item.uri) ? cache.getFilePath(item.uri) : null;
                player.setSource(path != null && new File(path).exists() ? path : item.uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onPlayerError();
        }
    }

    /** Called by the player once the source is prepared and started. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached only after the wrapper has started the player, not when a pause during
        // preparation held it back.
        setState(State.Playing);
        onTrackPrepared();
        onTrackStarted();
        setNotificationText(getTrackTitle());
        showNotification();
    }

    void onCompletion() {
        onTrackCompleted();
        // The playlist advances only while its current item is still the one that finished; a
        // false advance, at the end of the order, stops.
        if (playlist != null && playlist.currentItem() == currentItem && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            prepare(playlist.currentItem(), playlist.currentItem().title);
        } else {
            stop();
        }
    }

    void onPlayerError() {
        String failed = getTrackTitle();
        // The Stopped state is broadcast before the error message that names the track.
        stop();
        sendError(getString(R.string.error_playing_track, failed));
    }

    private void resume() {
        // A track paused while still preparing stays Paused, with nothing started, until the
        // wrapper's onPrepared moves it to PAUSED; after that, resume starts it.
        if (player.isOperationAllowed(MediaPlayerWrapper.Operation.START)) {
            requestAudioFocus();
            player.start();
            setState(State.Playing);
            showNotification();
        }
    }

    /** PAUSE: byUser also drops a pending resume on focus gain. */
    void pause(boolean byUser) {
        // Focus loss also passes true and then sets resumePending itself, so that step must come
        // after this call.
        if (byUser) {
            resumePending = false;
        }
        // Pausing while Preparing clears the wrapper's start flag, so the track does not start
        // when it is prepared.
        if (state == State.Playing || state == State.Preparing) {
            player.pause();
            setState(State.Paused);
            setNotificationText(getTrackTitle());
            showNotification();
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            resume();
        }
    }

    void stop() {
        resumePending = false;
        // Reset puts the wrapper in IDLE, so getPosition and getDuration give -1 afterwards.
        player.reset();
        setState(State.Stopped);
        abandonAudioFocus();
        // Removes the notification along with the foreground state.
        stopForeground(true);
        onTrackStopped();
    }

    /** SKIP: the next track in play order. */
    void skip() {
        // A MANUAL advance; when it gives false, nothing changes.
        if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
            prepare(playlist.currentItem(), playlist.currentItem().title);
        }
    }

    /** REWIND: the previous track in play order, or the current one from its start. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.currentItem(), playlist.currentItem().title);
        } else {
            // With no previous track, the current one goes back to 0, which does nothing if the
            // player cannot seek yet.
            seekTo(0);
        }
    }

    void setState(State newState) {
        // STATE_CHANGED is broadcast even when the state did not change, and the first tick after
        // entering Playing comes one second later.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.postDelayed(positionUpdater, 1000L);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlaybackMode()));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list it for
        // the broadcast to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    // ---- notification

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the playing track; tapping it opens the playlist's owner screen. */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does not add a second one, so this can run on
            // every update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (playlist != null && playlist.ownerClass != null) {
            // The owner screen replaces the launcher intent; the launcher intent may be null, and
            // the notification then has no tap action.
            open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
        }
        // Ongoing only while Playing, so a paused track's notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(state == State.Playing);
        if (open != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Each call also replaces the posted notification with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, getForegroundType());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Requests and gives up audio focus, and follows its changes: a lasting loss pauses, a
     * passing one pauses until focus comes back, a duck lowers the volume.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // A gain restores full volume and resumes only a paused track that a passing loss
            // paused while it was playing.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                player.setVolume(1f);
                if (resumePending && state == State.Paused) {
                    resumePending = false;
                    resume();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Ducking lowers the volume and keeps playing.
                player.setVolume(DUCK_VOLUME);
            } else {
                // Any other change pauses. A lasting loss forgets focus so the next play asks
                // again; a passing loss remembers whether the track was playing. pause(true)
                // clears resumePending first, which is why it is set afterwards.
                boolean wasPlaying = state == State.Playing;
                pause(true);
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    audioFocus = AudioFocus.Noop;
                } else {
                    resumePending = wasPlaying;
                }
            }
        }
    }

    /**
     * A MediaPlayer that knows its own state, so callers can ask which operations it allows
     * now. It starts the track once prepared, unless paused while preparing.
     */
    static class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        /**
         * START is allowed from PREPARED, PAUSED and COMPLETED; the other operations are allowed
         * from any phase but IDLE and PREPARING.
         */
        enum Operation { START, SEEK_TO, GET_POSITION }

        /**
         * Mirrors the MediaPlayer's own state, which MediaPlayer does not expose.
         */
        private enum Phase { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final AudioService service;
        private Phase phase = Phase.IDLE;
        /**
         * Cleared by pause, so a track paused while preparing is left in PAUSED instead of being
         * started.
         */
        private boolean startWhenPrepared;

        MediaPlayerWrapper(AudioService service) {
            this.service = service;
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        boolean isOperationAllowed(Operation operation) {
            switch (operation) {
                case START:
                    return phase == Phase.PREPARED || phase == Phase.PAUSED || phase == Phase.COMPLETED;
                default:
                    return phase != Phase.IDLE && phase != Phase.PREPARING;
            }
        }

        void setSource(String url) throws java.io.IOException {
            // Reset comes first, since setDataSource needs the MediaPlayer's idle state.
            reset();
            mediaPlayer.setDataSource(url);
            prepare();
        }

        void setSource(AssetFileDescriptor fd) throws java.io.IOException {
            reset();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed right after setDataSource, so callers hand over ownership
            // of it.
            fd.close();
            prepare();
        }

        private void prepare() {
            // Each new source starts with the flag set, so a pause of the previous track does not
            // carry over.
            startWhenPrepared = true;
            phase = Phase.PREPARING;
            // prepareAsync returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        }

        void start() {
            // Callers check START first, or call this from onPrepared.
            mediaPlayer.start();
            phase = Phase.STARTED;
        }

        void pause() {
            startWhenPrepared = false;
            // Only a started player is paused; in other phases only the flag changes.
            if (phase == Phase.STARTED) {
                mediaPlayer.pause();
                phase = Phase.PAUSED;
            }
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        int getDuration() {
            return mediaPlayer.getDuration();
        }

        void setVolume(float volume) {
            mediaPlayer.setVolume(volume, volume);
        }

        void reset() {
            mediaPlayer.reset();
            phase = Phase.IDLE;
        }

        void release() {
            mediaPlayer.release();
            phase = Phase.IDLE;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // With the flag set, the player starts and the service is told; without it, the phase
            // becomes PAUSED so that a later resume can start it.
            phase = Phase.PREPARED;
            if (startWhenPrepared) {
                start();
                service.onPrepared(mp);
            } else {
                phase = Phase.PAUSED;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // COMPLETED still allows START, position reads and seeking.
            phase = Phase.COMPLETED;
            service.onCompletion();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            reset();
            service.onPlayerError();
            return true;
        }
    }
}
