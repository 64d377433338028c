/*
 * Tests the audio download cache end to end. AudioCacheService, FileDownloader and
 * AudioCacheUpdater are driven by intents, and their results are seen only through the local
 * broadcasts collected in received. pump runs the services the code itself starts, each in a fresh
 * instance, and await repeats pump until a wanted broadcast shows up. Downloads come from the
 * ContentServer started for each test. A second local HTTP server and named pipes hold a download
 * or a map file mid-transfer, so cancels can be tested.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache's actions, started by intents as the app starts them; the test plays the
 * system's part by running each service the code starts. Needs the content server (port 18765).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev540689.app537644.";
    private static final String[] ACTIONS = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
            "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED"};

    /**
     * Every local broadcast seen, in arrival order; tests clear it between phases so later awaits
     * don't match earlier broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private ContentServer server;
    private ServiceController<AudioCacheService> acs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(P + action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category
        // too, so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = ContentServer.start(18765);
        // Created but not started; each test sends its own start intents through this one
        // instance.
        acs = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        acs.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    @Test
    public void downloadsTwoFilesAndSavesTheMap() throws Exception {
        // Chooses the map file, which the final check expects to be non-empty.
        acs.get().setCurrentFile("download_test.dat");
        startAcs("DOWNLOAD", server.url("downloads/one.mp3"));
        startAcs("DOWNLOAD", server.url("downloads/two.mp3"));
        // Waiting for the save is taken to mean both downloads finished; the counts below check
        // that.
        await("AudioCache.broadcast.SAVED");
        assertEquals(2, all("FileDownloader.broadcast.DOWNLOADED").size());
        List<Intent> downloaded = all("AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (Intent intent : downloaded) {
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            File file = new File(intent.getStringExtra(P + "extra.TO_PATH"));
            // 834 and 1251 bytes are the sizes the content server sends for the two files.
            assertEquals(uri.endsWith("one.mp3") ? 834 : 1251, file.length());
            assertTrue(acs.get().isItemCached(uri));
        }
        assertTrue(app.getFileStreamPath("download_test.dat").length() > 0);

        // a file already cached takes no download slot, so the next download's end saves the map
        received.clear();
        startAcs("DOWNLOAD", server.url("downloads/one.mp3"));
        startAcs("DOWNLOAD", server.url("downloads/page.html"));
        await("AudioCache.broadcast.SAVED");
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = server.url("downloads/page.html");
        // The server answers with an HTML page rather than audio, and the download is expected to
        // fail.
        startAcs("DOWNLOAD", uri);
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The failed item stays in the map with ERROR status rather than being dropped.
        assertEquals(CacheItem.Status.ERROR, acs.get().getCacheItem(uri).status);
        assertTrue(all("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = server.url("downloads/one.mp3");
        startAcs("DOWNLOAD", uri);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.exists());
        // the first file chosen keeps what was downloaded before it
        acs.get().setCurrentFile("delete_test.dat");
        assertTrue(acs.get().isItemCached(uri));
        startAcs("DELETE", uri);
        assertEquals(uri, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(acs.get().isItemCached(uri));
    }

    @Test
    public void updaterRecordsTheEntryAndLoadCacheBringsItBack() throws Exception {
        // There is no KEY extra yet, so the first run is expected to fail with ERROR.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "update_test.dat")
                .putExtra(P + "extra.PATH", "/cache/track.mp3");
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        await("AudioCacheUpdater.broadcast.ERROR");
        update.putExtra(P + "extra.KEY", "http://localhost/track.mp3");
        // A fresh updater instance each time, as the system would start one per intent.
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        await("AudioCacheUpdater.broadcast.SAVED");

        // a save of that file asked for while another is current leaves it as it is
        acs.get().setCurrentFile("other_test.dat");
        acs.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "update_test.dat")).startCommand(0, 1);
        pump();
        acs.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "update_test.dat")).startCommand(0, 1);
        // LOAD_CACHE reads on another thread, so this polls up to 250 times, about 5 s of sleeps,
        // until the static lookup finds the map.
        for (int i = 0; i < 250 && AudioCacheService.getCacheMap("update_test.dat") == null; i++) {
            pump();
        }
        // Making the loaded file current makes its entry visible to the lookups below.
        acs.get().setCurrentFile("update_test.dat");
        assertEquals("/cache/track.mp3", acs.get().getCachedPath("http://localhost/track.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.get().getCacheItem("http://localhost/track.mp3").status);
    }

    /** A named pipe in the app's files: who opens it waits until the other end is opened. */
    private File pipe(String name) throws Exception {
        File file = app.getFileStreamPath(name);
        file.getParentFile().mkdirs();
        // Relies on the host's mkfifo command; a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private ServiceController<AudioCacheUpdater> startUpdater(String filename) {
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", filename)
                .putExtra(P + "extra.KEY", "http://localhost/track.mp3").putExtra(P + "extra.PATH", "/cache/track.mp3");
        return Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
    }

    /** CANCEL as AudioCacheService sends it, then the system stops the updater. */
    private void cancel(ServiceController<AudioCacheUpdater> updater) {
        updater.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class))
                .startCommand(0, 2).destroy();
    }

    @Test
    public void cancelWhileTheUpdaterReadsOrWritesTheMapIsReported() throws Exception {
        // the cache file is a pipe: the updater waits for its entries while the cancel comes
        File cache = pipe("pipe_test.dat");
        ServiceController<AudioCacheUpdater> updater = startUpdater("pipe_test.dat");
        // Opening a pipe for writing blocks until the updater opens it to read, so the cancel
        // arrives while the updater is reading.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache))) {
            cancel(updater);
            // Only one int is written before the stream closes, so the updater's read can't
            // complete with a whole map.
            out.writeInt(2);
        }
        await("AudioCacheUpdater.broadcast.CANCELLED");
        // A cancelled update must not also report a save.
        assertTrue(all("AudioCacheUpdater.broadcast.SAVED").isEmpty());

        // the new map is written to a pipe larger than it holds: the updater waits while the cancel comes
        received.clear();
        AudioCacheMap map = new AudioCacheMap();
        // 1000 keys of about 2000 characters each make a map far larger than a pipe's buffer.
        for (int i = 0; i < 1000; i++) {
            map.setPath("http://localhost/" + "track".repeat(400) + i, "");
        }
        map.save(app, "large_test.dat", new CancelToken());
        // The updater writes the new map to this .tmp name, here a pipe that the test reads.
        File temp = pipe("large_test.dat.tmp");
        updater = startUpdater("large_test.dat");
        try (InputStream in = new FileInputStream(temp)) {
            // Polls every 100 ms until available() is non-zero and unchanged between two reads,
            // meaning the buffer is full and the writer is blocked.
            for (int full = 0; full == 0 || full != in.available(); Thread.sleep(100)) {
                full = in.available();
            }
            cancel(updater);
            // Draining the pipe unblocks the writer, which then finds the cancel.
            in.transferTo(OutputStream.nullOutputStream());
        }
        await("AudioCacheUpdater.broadcast.CANCELLED");
        assertTrue(all("AudioCacheUpdater.broadcast.SAVED").isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A second server, on port 18766, that can hold a response open.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 18766), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server stream the body in chunks with no set length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends (2 << 20) + 1 = 2,097,153 bytes, then blocks until release is counted
                // down.
                out.write(new byte[(2 << 20) + 1]);
                out.flush();
                release.await();
                out.write(new byte[4 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool thread per exchange keeps the blocked handler from holding up other requests.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        try {
            File dir = app.getCacheDir();
            String slowUri = "http://localhost:18766/slow.mp3";
            // Both downloads go to one FileDownloader instance, with start ids 1 and 2.
            ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class,
                    download(slowUri, new File(dir, "slow.mp3"))).create().startCommand(0, 1);
            fd.withIntent(download(server.url("downloads/two.mp3"), new File(dir, "two.mp3"))).startCommand(0, 2);
            // A PROGRESS broadcast shows the slow download is under way before it is cancelled.
            await("FileDownloader.broadcast.PROGRESS");
            fd.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", slowUri)).startCommand(0, 3);
            // Lets the server go on writing, or stop quietly if the client has gone.
            release.countDown();
            String twoUri = server.url("downloads/two.mp3");
            assertEquals(twoUri, await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
            assertEquals(1, all("FileDownloader.broadcast.CANCELLED").size());
            // await returns the earliest matching broadcast; the count above has already shown
            // there is only one.
            assertEquals(slowUri, await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
            assertTrue(all("FileDownloader.broadcast.ERROR").isEmpty());
            // The partial file of the cancelled download is removed.
            assertFalse(new File(dir, "slow.mp3").exists());
            assertEquals(1251, new File(dir, "two.mp3").length());
        } finally {
            slow.stop(0);
        }
    }

    private Intent download(String uri, File to) {
        // Fills the extras FileDownloader reads: source, target path and a timestamp.
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
    }

    private void startAcs(String action, String uri) {
        // Sent without a component, straight to the controller's instance, always as start id 1.
        acs.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, 1);
    }

    /** Runs the services the code started, then delivers what the main thread has queued. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // Each queued start gets a new instance and start id 1, unlike the cached instances in
        // AppServices.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildService(type, next).create().startCommand(0, 1);
        }
        // The short sleep gives worker threads time to progress; idling then delivers the local
        // broadcasts they posted to the main thread.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent await(String action) throws Exception {
        // Gives up after 500 rounds, at least 10 s of sleeps, with everything received in the
        // message.
        for (int i = 0; i < 500; i++) {
            List<Intent> found = all(action);
            if (!found.isEmpty()) {
                // Returns the first match in arrival order, which may come from an earlier step
                // unless received was cleared.
                return found.get(0);
            }
            pump();
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // Matches the full action, prefix included, exactly.
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }
}
