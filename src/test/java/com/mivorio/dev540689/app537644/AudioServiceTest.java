/*
 * Tests AudioService and SoundboardService against Robolectric's shadow media player. Each test
 * builds a service, loads it with the audio player screen's playlist through its binder, sends
 * start intents, and checks the service's state and the local broadcasts it sends. Every data
 * source is given a 10 s duration, so preparing and playing finish as soon as the main looper is
 * idled. events turns each broadcast into one readable word or line, so whole sequences can be
 * asserted.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the screen's resource arrays, its playlist key and its owner class name.
     */
    private static final String PLAYER = "Audioplayer_1600218489_cc2aea1611";
    private static final String SB = "com.mivorio.dev540689.app537644.soundboard.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as its action's last word, STATE_CHANGED as the state's name. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // host set-up: every data source plays for 10 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev540689.app537644.broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // Takes the first one present of state, now-playing text and error message, or
                // else the action's last segment: a bare TRACK_CHANGED broadcast gives
                // "TRACK_CHANGED".
                events.add(state != null ? state : text != null ? text : error != null ? error
                        : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** The audio player screen's tracks, bound and handed over as the screen does it. */
    private <T extends AudioService> T boundService(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        @SuppressWarnings("unchecked")
        T bound = ((LocalBinder<T>) service.onBind(new Intent())).serviceReference.get();
        // Built from the screen's four parallel resource arrays of files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audioplayer_1600218489_cc2aea1611_track_files, R.array.Audioplayer_1600218489_cc2aea1611_track_titles,
                R.array.Audioplayer_1600218489_cc2aea1611_track_descriptions, R.array.Audioplayer_1600218489_cc2aea1611_track_types);
        expander.key = PLAYER + "/playlist_0";
        expander.ownerClass = "com.mivorio.dev540689.app537644." + PLAYER;
        bound.setPlaylist(expander.build());
        return bound;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // Calls onStartCommand directly with start id 1; idling then runs the prepare and state
        // callbacks posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseSkipRewindStop() {
        AudioService service = boundService(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // Preparing, then the now-playing text, the track change and Playing, in the exact order
        // the service broadcasts them.
        assertEquals(List.of("Preparing", "Morning Tone", "TRACK_CHANGED", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", service.getTitle());
        // 10000 ms comes from the media info provider set in setUp.
        assertEquals(10000, service.getDuration());

        send(service, service.getPauseAction(), 0);
        assertEquals("Paused", events.get(events.size() - 1));
        events.clear();
        send(service, service.getSkipAction(), 0);
        assertEquals(List.of("Preparing", "Midday Tone", "TRACK_CHANGED", "Playing"), events);
        assertEquals(1, service.getPlaylist().currentIndex());
        // Rewind from the second track returns to index 0.
        send(service, service.getRewindAction(), 0);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        send(service, service.getStopAction(), 0);
        assertEquals("Stopped", events.get(events.size() - 1));
        // After stop, the title falls back to the no_track string.
        assertEquals(service.getString(R.string.no_track), service.getTitle());
    }

    @Test
    public void completionFollowsRepeatMode() {
        AudioService service = boundService(AudioService.class);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, completion after track 4 wraps to index 0, so 4 is the last track and
        // playback goes on.
        send(service, service.getPlayAction(), 4);
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, completion of the last track stops the service instead.
        send(service, service.getPlayAction(), 4);
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        assertTrue(service.isStopped());
    }

    @Test
    public void failingSourceBroadcastsError() {
        // Makes setDataSource throw for this source, the stream at playlist index 3.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
        AudioService service = boundService(AudioService.class);
        send(service, service.getPlayAction(), 3);
        // The last broadcast is the error message built with track 3's title.
        assertEquals(service.getString(R.string.error_playing_track, "Mivorio Radio (live)"), events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    private String notificationText(AudioService service) {
        // Reads the text line of the last notification the service posted while in the foreground.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void soundboardActions() {
        SoundboardService service = boundService(SoundboardService.class);
        send(service, SB + "PLAY", 1);
        assertTrue(service.isPlaying());
        // While playing, the notification text adds the playing label in brackets; when paused, it
        // shows the title alone.
        assertEquals("Midday Tone (" + service.getString(R.string.audio_notification_playing) + ")", notificationText(service));
        send(service, SB + "PAUSE_IF_PLAYING", 0);
        assertTrue(service.isPaused());
        assertEquals("Midday Tone", notificationText(service));
        send(service, SB + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        assertEquals("Midday Tone", service.getCurrentItem().title);

        // The URL action carries the source as the intent's data and plays it, making it the
        // current item.
        Intent url = new Intent(SB + "URL", Uri.parse("http://localhost:8765/podcast/episode1.wav"));
        service.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8765/podcast/episode1.wav", service.getCurrentItem().uri);

        // A global becoming-noisy broadcast, as when headphones are unplugged, pauses playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
