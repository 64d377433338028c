/*
 * Robolectric tests of the store link entries. runIntent picks its target from the static
 * IntentHelper.market value and from what the package manager can resolve, and falls back to a web
 * page or a toast. Because market is static, resetMarket puts back GOOGLE after every test, so no
 * test's store choice leaks into the next.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetMarket() {
        IntentHelper.market = IntentHelper.GOOGLE;
    }

    /**
     * Registers a fake activity with a default-category VIEW filter for the given scheme so that
     * the shadow resolver matches intents with that scheme; for http the package is viewer.http.
     */
    private void installViewer(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // checkActivities(true) makes a start fail when nothing resolves, so only the installed
        // http viewer can take the launch; the expected URL is the web fallback.
        shadowOf(app).checkActivities(true);
        installViewer("http");
        new Googleplay_1600227918_ea7752ea87().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNothingToOpenItAToastShows() {
        shadowOf(app).checkActivities(true);
        new Googleplay_1600227845_5dfd963d42().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonBuildsOpenTheAppPageOrToastWithoutAnAppId() {
        IntentHelper.market = IntentHelper.AMAZON;
        // Without checkActivities the shadow records any start, so the amzn intent is recorded
        // even though no store app is installed.
        new Googleplay_1600227845_5dfd963d42().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev540689.app537644", shadowOf(app).getNextStartedActivity().getDataString());

        // This entry has no Amazon app id, so nothing starts and the toast shows instead.
        new Googleplay_1600227918_ea7752ea87().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateBuildsOpenOnlyWhenAStoreTakesTheLink() {
        IntentHelper.market = IntentHelper.ALTERNATE;
        // checkActivities is off here, yet nothing may start while no market viewer exists, so in
        // ALTERNATE mode the code must check resolution itself before starting.
        new Googleplay_1600227845_5dfd963d42().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        installViewer("market");
        new Googleplay_1600227845_5dfd963d42().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev540689.app537644", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
