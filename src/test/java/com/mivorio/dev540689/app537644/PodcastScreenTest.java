/*
 * Opens the podcast activity with its services and records each manager result the screen gets,
 * with whether the refresh item's progress view was expanded at that moment. Starting the screen
 * makes it expand the sample feed when the stub is up, and load the saved playlist when it isn't.
 * The tests follow that path across a restart, into playback and its notification, and through a
 * failed first start.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The podcast screen: its playlist is the sample feed, expanded, saved and loaded by its manager. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * Every watched action starts with this prefix, so cutting its length off leaves the result's
     * name.
     */
    private static final String BROADCAST = "com.mivorio.dev540689.app537644.Audioplayer_1600224562_d3332193ed.PlaylistManager.broadcast.";
    /**
     * JUnit creates a new test instance for each test, so each test gets its own services.
     */
    private final AppServices services = AppServices.forPlayerScreens();
    private ActivityController<Audioplayer_1600224562_d3332193ed> controller;
    private Audioplayer_1600224562_d3332193ed screen;
    /** Each manager result as it reaches the screen, with whether the refresh progress showed then. */
    private final List<String> results = new ArrayList<>();

    private final BroadcastReceiver watcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver runs as the broadcast arrives, so the suffix shows whether the screen
            // still had progress showing.
            results.add(intent.getAction().substring(BROADCAST.length()) + (refresh().isActionViewExpanded() ? " in progress" : ""));
        }
    };

    @Before
    public void watchResults() {
        // Only the results the screen acts on are watched. A saved broadcast would not be
        // recorded.
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(watcher, filter);
    }

    /** The broadcast manager outlives a test: the screen and the watcher leave it. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        services.stop();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(watcher);
    }

    private void open() {
        results.clear();
        controller = Robolectric.buildActivity(Audioplayer_1600224562_d3332193ed.class).setup();
        screen = controller.get();
        // Running services right after setup lets the manager's first result reach the screen
        // before the assertions.
        services.run();
    }

    private MenuItem refresh() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String row(int position, int id) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // With no adapter set, the list counts as empty. The server-down test relies on that.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(row(i, R.id.row_title));
        }
        return titles;
    }

    @Test
    public void expandsTheFeedThenLoadsItWithinADay() throws Exception {
        List<String> episodes = List.of("Episode 1: Welcome", "Episode 2: Tones", "Episode 3: Goodbye");
        try (ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT)) {
            open();
            // The expansion result arrived while progress was shown, and the next assertion checks
            // that it was then hidden.
            assertEquals(List.of("PLAYLIST_EXPANDED in progress"), results);
            assertEquals(episodes, rows());
            assertFalse(refresh().isActionViewExpanded());

            results.clear();
            // Refresh starts a new expansion, which reports while progress is shown, just like the
            // first one.
            screen.onOptionsItemSelected(refresh());
            services.run();
            assertEquals(List.of("PLAYLIST_EXPANDED in progress"), results);
            controller.pause().stop().destroy();
            // The screen closes while the stub is still up, and services run to finish what is
            // pending before the server stops.
            services.run();
        }
        // reopened with the server down: the saved playlist is loaded, and nothing is expanded
        open();
        // Loaded, not expanded: the playlist saved within the last day is used, and the stub is
        // down.
        assertEquals(List.of("PLAYLIST_LOADED"), results);
        assertEquals(episodes, rows());

        // an episode plays; its notification opens this screen
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        services.run();
        // The service's foreground notification carries the intent that reopens the podcast
        // screen.
        Notification notification = shadowOf(services.get(AudioService.class)).getLastForegroundNotification();
        assertEquals(Audioplayer_1600224562_d3332193ed.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serverDownHidesTheProgressAndLeavesTheScreenUsable() {
        open();
        // The expansion fails while progress is shown, and afterwards the screen hides progress,
        // shows no rows and still handles next with a toast.
        assertEquals(List.of("ERROR in progress"), results);
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(List.of(), rows());
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
