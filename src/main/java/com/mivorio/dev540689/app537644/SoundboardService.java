/*
 * Plays sounds from a media-playback foreground service by mapping intent actions to playback
 * methods of the AudioService base class, and it manages transient audio focus. Commands reach
 * onStartCommand either from started intents or from the noisy-audio receiver, which calls it
 * directly with a pause action. The focus helper's results drive the shared audioFocus state. On
 * API 26 and above the same cached focus request is used both to request and to abandon focus. The
 * receiver is registered on the application context in onCreate and unregistered from it in
 * onDestroy.
 */
package com.mivorio.dev540689.app537644;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getPlaybackMode()
    {
        return 1;
    }

    @Override
    final int getForegroundType()
    {
        // Tells the base class which foreground-service type to use; media playback is the
        // platform type for audio that keeps playing while the app is in the background.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    final void playFromStart(Intent intent)
    {
        // restart the current sound from the beginning when it is already playing
        if ( state == State.Playing && player != null && player.isOperationAllowed( MediaPlayerWrapper.Operation.SEEK_TO ) )
        {
            // isOperationAllowed guards the seek, so a player that cannot seek in its current
            // state is left untouched before the base class handles the intent.
            player.seekTo( 0 );
        }

        super.playFromStart(intent);
    }

    @Override
    public  final String getPlayAction()
    {
        return "com.mivorio.dev540689.app537644.soundboard.action.PLAY";
    }

    @Override
    public  final String getPauseAction()
    {
        return "com.mivorio.dev540689.app537644.soundboard.action.PAUSE";
    }

    @Override
    public  final String getStopAction()
    {
        return "com.mivorio.dev540689.app537644.soundboard.action.STOP";
    }

    @Override
    public  final String getSkipAction()
    {
        return "com.mivorio.dev540689.app537644.soundboard.action.SKIP";
    }

    @Override
    public  final String getRewindAction()
    {
        return "com.mivorio.dev540689.app537644.soundboard.action.REWIND";
    }


    /**
     * The track and time hooks are left empty, so this service adds no behavior on those player
     * events.
     */
    @Override
    final protected void onTrackPrepared()
    {
    }

    @Override
    final protected void onTrackStarted()
    {
    }

    @Override
    final protected void onTrackStopped()
    {
    }

    @Override
    final protected void onTrackCompleted()
    {
    }

    @Override
    protected final void onSourceChanged(String newUrl)
    {

    }

    @Override
    protected final void onTimeUpdate(String sourcePath, long currentTime)
    {

    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so requestAudioFocus and abandonAudioFocus pass the same request
        // object; the platform matches an abandon call to the request that was granted.
        if (focusRequest == null) {
            // Transient focus that lets others duck; a delayed grant is accepted, and
            // setWillPauseWhenDucked makes the system report the loss to the listener instead of
            // lowering the volume itself.
            focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes( getAudioAttributes() )
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus()
    {
        // API 26 and above take an AudioFocusRequest, while older releases request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if ( audioFocus != AudioFocus.Focused && audioFocusHelper != null )
            {
                // audioFocus changes only when the helper reports success, so a refused request is
                // tried again on the next call.
                if ( audioFocusHelper.requestFocus(getAudioFocusRequest()) )
                {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
        else
        {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null)
            {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if ( audioFocus == AudioFocus.Focused && audioFocusHelper != null )
            {
                if ( audioFocusHelper.abandonFocus(getAudioFocusRequest()) )
                {
                    // Noop records that no focus is held, which lets a later requestAudioFocus ask
                    // again.
                    audioFocus = AudioFocus.Noop;
                }
            }
        }
        else
        {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null)
            {
                if (audioFocusHelper.abandonFocus())
                {
                    audioFocus = AudioFocus.Noop;
                }
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context _context, Intent _intent)
        {
            // This broadcast fires when output is about to move to the speaker, for example when
            // headphones are unplugged.
            if ( _intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
            {
                final Intent intent = new Intent(getPauseAction(), null, _context, AudioService.class);
                intent.putExtra("com.mivorio.dev540689.app537644.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause intent is handled in-process by calling onStartCommand directly, so it
                // goes through the same action dispatch as started intents.
                onStartCommand(intent, 0, 0);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // Registered on the application context, and onDestroy unregisters from that same
            // context; a failure is swallowed so service creation still completes.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e)
        {

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent matches no action and falls through to the return.
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( getPlayAction().equals(action))
            {
                playFromStart(intent);
            }
            else if ( getPauseAction().equals(action) )
            {
                pause(true);
            }
            else if ( getSkipAction().equals(action) )
            {
                skip();
            }
            else if ( getStopAction().equals(action) )
            {
                stop();
            }
            else if ( getRewindAction().equals(action) )
            {
                rewind();
            }
            else if ("com.mivorio.dev540689.app537644.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.mivorio.dev540689.app537644.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev540689.app537644.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Unregistering a receiver that was never registered throws, for example after a
            // failed registration in onCreate, so the exception is swallowed here.
            getApplicationContext().unregisterReceiver( noisyReceiver );
        }
        catch (Exception e)
        {

        }


    }


    @Override
    public void onPrepared(MediaPlayer player)
    {
        setState(State.Playing);

        // The notification shows the track title followed by the localized "playing" label in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }
}
