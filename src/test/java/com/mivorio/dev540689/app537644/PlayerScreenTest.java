/*
 * Drives the Robolectric-built player activity the way a user would: row taps, button clicks and
 * context-menu entries. After each action it calls services.run() so the AppServices-hosted
 * services handle the work the screen queued. open() replaces both controller and screen, and
 * every helper reads them. Tests that need the network run a ContentServer only as long as their
 * downloads or stream reads last. Shadow media players, metadata retrievers and data sources stand
 * in for media playback, and tearDown resets them.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio player screen with its services, as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The asset behind row 1. The info test keys fake metadata on its offset, and the
     * notification-sound test compares its length with the copy the service writes.
     */
    private static final String TRACK = "Audioplayer_1600218489_cc2aea1611/track2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the notification-sound test's receiver, one entry per broadcast, holding the last
     * dot-separated word of the action.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Not final, because the cache-restart test swaps in a fresh AppServices to act as a new
     * process.
     */
    private AppServices services;
    private ActivityController<Audioplayer_1600218489_cc2aea1611> controller;
    private Audioplayer_1600218489_cc2aea1611 screen;

    @Before
    public void setUp() {
        // host set-up: every source plays for 2:05
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        services = AppServices.forPlayerScreens();
        // services must exist first, because open() runs them right after the activity is set up.
        open();
    }

    @After
    public void tearDown() {
        // The activity is torn down before its services stop, so it never unbinds from a stopped
        // service. DataSource.reset drops the file-descriptor transform the info test installs.
        controller.pause().stop().destroy();
        services.stop();
        DataSource.reset();
        // the cache maps are static, as in a process: a test's downloads leave with it
        AudioCacheService.registerCacheMap(Audioplayer_1600218489_cc2aea1611.AUDIO_CACHE_FILENAME, null);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audioplayer_1600218489_cc2aea1611.class).setup();
        screen = controller.get();
        // Lets the services answer what the screen asked for while it started, so list rows and
        // controls show the service state.
        services.run();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * The row must be laid out. findViewHolderForAdapterPosition returns null for rows that
     * aren't, and the cast chain would then throw.
     */
    private String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs services after the click so the assertions that follow see the service's reaction.
        services.run();
    }

    /** The entries of a track's context menu, as a long press on its row opens it. */
    private Menu contextMenu(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the same menu a long press would, so the entries match the row's current state: a
        // cached track, for example, gets a delete entry.
        list().findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of that group in a track's context menu. */
    private void select(int group, int track) {
        Menu menu = contextMenu(track);
        // Takes the first entry whose group matches. A menu without such an entry fails the test
        // instead of doing nothing.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                services.run();
                return;
            }
        }
        fail("no entry of group " + group + " for track " + track);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 200 times, 25 ms apart (about five seconds), running services each time so
        // their background results reach the screen. The closing assertTrue turns a timeout into a
        // failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            services.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private AudioService service() {
        return services.get(AudioService.class);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        assertEquals(app.getResources().getStringArray(R.array.Audioplayer_1600218489_cc2aea1611_track_files).length,
                list().getAdapter().getItemCount());
        assertEquals("Midday Tone", row(1, R.id.row_title));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        services.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Midday Tone", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(screen.getString(R.string.track_state_playing), row(1, R.id.row_status));
    }

    /** Whether the time label is hidden at some point in the next two seconds. */
    private boolean timeBlinks() {
        boolean hidden = false;
        // Four 500 ms steps of the main looper cover two seconds. The OR keeps a single hidden
        // moment as true.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void pauseNextAndPrevActOnTheService() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        services.run();
        // While playing, the time label stays visible. Only the paused state below makes it blink.
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(timeBlinks());
        click(R.id.next);
        // Next moves the service from row 0 to row 1, and prev moves it back.
        assertEquals(1, service().getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().currentIndex());
    }

    @Test
    public void shuffleIsKeptAcrossARestartAndRepeatCycles() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        open();
        // The toast now says "off", so the "on" chosen before the restart was kept: had shuffle
        // been lost, this click would turn it on.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Three clicks run the whole cycle and end on OFF, which also shows the mode starts at
        // OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, service().getRepeatMode());
        }
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the managed dialog makes the next info request build it anew, with the new
        // track's figures.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsFigures() throws Exception {
        // host set-up: the tags the media framework reads from track2.wav
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd(TRACK)) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + file.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Mivorio Band");
        }
        select(6, 1);
        // Track info loads in the background, so the test waits until the dialog is showing with
        // its artist view in place.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals("The Mivorio Band", infoText(R.id.artist_text));
        closeInfo();

        // the live stream, served on a port of the test's own
        int stream = 3;
        // Row 3 is the live stream, and the test points its item at this test's stub.
        AudioItem item = (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(stream);
        try (ContentServer server = ContentServer.start(8771);
             InputStream listener = new URL(server.url("stream")).openStream()) {
            item.uri = server.url("stream");
            // Reading from the stream first means the stub already has a connected listener when
            // the screen asks for the stream's figures. The listener-count assertion below depends
            // on it.
            listener.read(new byte[1000]);
            select(6, stream);
            // The dialog can show before the stream title arrives, so the wait is for the title
            // ending in the current program.
            await(() -> ShadowDialog.getLatestDialog().isShowing() && infoText(R.id.title_text).endsWith("Night Shift"));
            assertEquals("Mivorio Radio (live)\n\nNight Shift", infoText(R.id.title_text));
            assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 32)));
            closeInfo();
        }
        // the server is down: the info cannot be had
        select(6, stream);
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSoundIsSetFromAnAssetButNotFromTheStream() throws Exception {
        // Mounted external storage and the write permission let the ringtone service write its
        // copy of the asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev540689.app537644.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        select(2, 1);
        // Exactly one broadcast and no ERROR: the asset was set as the notification sound.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri setting = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (InputStream copy = app.getContentResolver().openInputStream(setting);
             AssetFileDescriptor file = app.getAssets().openFd(TRACK)) {
            // The setting names the stored copy. One read of up to 100000 bytes is expected to
            // return the whole copy, the same length as the asset.
            assertEquals(file.getLength(), copy.read(new byte[100000]));
        }

        // Row 3 is the live stream. The screen refuses it with a toast naming the sound type.
        select(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** The data source the service's player opened last. */
    private DataSource playing() {
        // Reaches into the service's player to read the data source its MediaPlayer shadow last
        // opened.
        return shadowOf(service().player.mediaPlayer).getDataSource();
    }

    @Test
    public void aDownloadIsPlayedFromTheCacheAndStillMarkedAfterARestart() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        String uri = ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(last)).uri;
        // The sample data names the default port. The server stays up only until the row shows as
        // cached.
        try (ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT)) {
            select(12, last);
            await(() -> screen.getString(R.string.track_cached).equals(row(last, R.id.row_status)));
        }
        // The cache service maps the track's address to the file it downloaded.
        File file = new File(services.get(AudioCacheService.class).getCachedPath(uri));
        assertTrue(file.isFile());
        list().findViewHolderForAdapterPosition(last).itemView.performClick();
        services.run();
        // The tap plays the local file path, not the network address.
        assertEquals(DataSource.toDataSource(file.getPath()), playing());

        // a new process: the cache service reads its map back from the cache file
        controller.pause().stop().destroy();
        services.stop();
        // Running after stop lets the stopped services finish before the new set starts.
        services.run();
        // Clearing the static map forces the new cache service to rebuild it from the cache file,
        // as a fresh process would.
        AudioCacheService.registerCacheMap(Audioplayer_1600218489_cc2aea1611.AUDIO_CACHE_FILENAME, null);
        services = AppServices.forPlayerScreens();
        open();
        assertEquals(screen.getString(R.string.track_cached), row(last, R.id.row_status));

        select(19, last); // a cached track offers to delete its file
        // Deletion is done in the background. The row status goes back to empty once the file is
        // gone.
        await(() -> !file.exists() && row(last, R.id.row_status).isEmpty());
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhileTheServiceHoldsAnotherList() throws Exception {
        // The service holds the podcast list, not this screen's tracks, when download-and-play is
        // chosen.
        service().setPlaylist(new Playlist("Audioplayer_1600224562_d3332193ed/playlist_0", "Podcast"));
        int last = list().getAdapter().getItemCount() - 1;
        try (ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT)) {
            select(11, last);
            // Waiting inside the try keeps the server up until the download is done and playback
            // has started.
            await(() -> service().isPlaying());
        }
        assertEquals("Quiet Hour", service().getCurrentItem().title);
        String uri = service().getCurrentItem().uri;
        // The player was given the cached file's path, even though the service had held another
        // list.
        assertEquals(DataSource.toDataSource(services.get(AudioCacheService.class).getCachedPath(uri)), playing());
    }

    @Test
    public void shareSendsTheTrackText() {
        // Sharing row 1 starts an ACTION_SEND whose text names the track title.
        select(4, 1);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Midday Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
