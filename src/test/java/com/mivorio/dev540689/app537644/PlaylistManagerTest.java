/*
 * Tests the podcast playlist manager service on its own, starting it with the intents the screen
 * would send. run() registers a receiver, delivers the requests and waits for their result
 * broadcasts, recording each as its action's last word plus an optional status. The current
 * playlist is static on the manager class, so tests set and read it directly. The saved JSON file
 * stays in app storage between runs within a test, and its modification time decides whether a
 * later LOAD accepts it.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast screen's playlist manager, driven by the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PODCAST = "Audioplayer_1600224562_d3332193ed";
    private static final String PREFIX = "com.mivorio.dev540689.app537644." + PODCAST + ".PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev540689.app537644.PlaylistManager.extra.";
    private static final String FILE = PODCAST + "_playlist.json";
    /**
     * 86,400,000 ms. The loads below pass it as the maximum age.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private final android.app.Application context = RuntimeEnvironment.getApplication();
    /** Each broadcast as its action's last word, with the STATUS extra when there is one. */
    private final List<String> results = new ArrayList<>();

    /**
     * Runs the requests on one manager's worker thread, waits for `count` result broadcasts, then
     * for the worker to finish.
     */
    private void run(int count, Intent... requests) throws InterruptedException {
        // Results are cleared for each run, so every assertion sees only this run's broadcasts.
        results.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // For example, the action ending "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE".
                results.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        ServiceController<Audioplayer_1600224562_d3332193ed_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1600224562_d3332193ed_PlaylistManager.class).create();
        for (Intent request : requests) {
            manager.withIntent(request).startCommand(0, 1);
        }
        // Polls for up to ten seconds (200 × 50 ms), idling the main looper so that posted
        // broadcasts are delivered. A timeout falls through, and the caller's assertions on
        // results catch it.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service's own worker looper, read by its field name, is idled so any request still
        // queued finishes. The main looper is then idled once more to deliver the broadcasts that
        // work sends, and unregistering keeps a later run from counting into this list.
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * EXPAND as the podcast screen starts it, after the requests before it: an initial playlist in the manager,
     * the four arrays, save after.
     */
    private void expand(int results, Intent... before) throws InterruptedException {
        Playlist.PlaylistExpander initial = new Playlist.PlaylistExpander(context);
        initial.key = PODCAST + "/playlist_0";
        initial.ownerClass = "com.mivorio.dev540689.app537644." + PODCAST;
        // The manager expands the static current playlist, so it is set up before any request
        // runs.
        Audioplayer_1600224562_d3332193ed_PlaylistManager.setCurrentPlaylist(initial.build());
        // The earlier requests keep their order, and EXPAND is added last.
        Intent[] requests = Arrays.copyOf(before, before.length + 1);
        requests[before.length] = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1600224562_d3332193ed_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(results, requests);
    }

    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        try (ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT)) {
            // Two results: the expansion, then the save that SAVE_AFTER_EXPANDING asks for.
            expand(2);
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        Playlist expanded = Audioplayer_1600224562_d3332193ed_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 2: Tones", expanded.itemAt(1).title);
        // Episode addresses come from the feed the stub serves on the default port.
        assertEquals("http://localhost:8765/podcast/episode2.wav", expanded.fileAt(1));
        File saved = context.getFileStreamPath(FILE);
        assertTrue(saved.exists());

        // Clearing the static playlist means LOAD must read the saved file.
        Audioplayer_1600224562_d3332193ed_PlaylistManager.setCurrentPlaylist(null);
        run(1, load(ONE_DAY));
        assertEquals(List.of("PLAYLIST_LOADED"), results);
        Playlist loaded = Audioplayer_1600224562_d3332193ed_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals("Episode 3: Goodbye", loaded.itemAt(2).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1600224562_d3332193ed_PlaylistManager.readStatus(context));

        // Backdating the file by two days puts it past the one-day limit, so the load is refused
        // as STALE.
        saved.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);
        run(1, load(ONE_DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), results);

        // Without the file, the same load reports NOT_FOUND.
        saved.delete();
        run(1, load(ONE_DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), results);
    }

    @Test
    public void expandWithServerDownFails() throws Exception {
        // No stub runs, so expanding fails and only one result comes back. readStatus also returns
        // the failure afterwards.
        expand(1);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), results);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1600224562_d3332193ed_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        // A CANCEL sent before EXPAND makes that expansion end with a single cancelled error.
        expand(1, new Intent(PREFIX + "action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), results);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1600224562_d3332193ed_PlaylistManager.readStatus(context));
    }
}
