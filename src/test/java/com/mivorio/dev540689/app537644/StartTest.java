/*
 * Robolectric tests of the splash to dashboard flow and the dashboard grid. Each test builds an
 * activity, then runs the main looper to chosen virtual times with idleFor so that delayed posts
 * fire when wanted, and reads the started intents from the shadows. The timing asserts need the
 * splash navigation to fire after 1990 ms but by 4990 ms. The Glide test reads a private field by
 * reflection, so it breaks if Glide renames that field.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Moves the main looper's fake clock forward by millis and runs every task that falls due in
     * that window; tasks due later stay queued.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void splashShowsItsAssetThenOpensTheDashboardAndFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleFor(10);
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_view)).getDrawable());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_icon_holder).getVisibility());
        View spinner = splash.findViewById(R.id.splash_loading_circle);
        View root = splash.findViewById(R.id.splash_view);
        // The spinner must sit strictly inside the root on both axes, so a spinner at x 0, or one
        // whose right edge touches the root's width, fails.
        assertTrue(spinner.getX() > 0 && spinner.getX() + spinner.getLayoutParams().width < root.getWidth());
        assertTrue(spinner.getY() > 0 && spinner.getY() + spinner.getLayoutParams().height < root.getHeight());

        // After 10 + 1980 = 1990 ms nothing may have started, and the next idle brings the total
        // to 4990 ms, by which time the dashboard must have been started.
        idleFor(1980);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void scheduleNavigationRetimesTheSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // scheduleNavigation is static, so it acts on the splash already built; with the arguments
        // (100, 100) the start must happen within the 150 ms idled next.
        SplashScreenActivity.scheduleNavigation(100, 100);
        idleFor(150);
        assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashInBackgroundOpensTheDashboardWithoutFinishing() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The activity is paused and stopped before the delay runs out: the dashboard must still
        // be started from the background, but the splash is then left unfinished.
        controller.pause().stop();
        idleFor(5000);
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(!controller.get().isFinishing());
    }

    @Test
    public void dashboardShowsTheSectionsInAnAutoFitTintedGrid() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        idleFor(10);
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        assertEquals(5, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, so this
        // relies on position 2 being on screen in the default test display.
        View entry = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Website", ((TextView) entry.findViewById(R.id.entry_title)).getText().toString());
        assertNotNull(((ImageView) entry.findViewById(R.id.entry_icon)).getColorFilter());
        // 320 px wide at mdpi, preferred grid 320 px over 2 columns: 2 columns of 160 px fit best.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void storeLinkEntryOpensTheMarket() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        idleFor(10);
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        // Position 3 is the store link entry; the started intent is read from the application's
        // shadow, not the activity's.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev540689.app537644", intent.getDataString());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide and read by reflection; PREFER_ARGB_8888 there shows
        // that the module declared in the manifest was applied when Glide.get built the instance.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
