/*
 * Robolectric tests of the bundled website screen. open builds the activity, runs pending looper
 * work and takes the WebViewClient the activity set, which the tests then call by hand because the
 * shadow WebView loads nothing itself. Link handling is judged by what shouldOverrideUrlLoading
 * returns (true when the link is handled outside, false to load it in place) and by the intent or
 * toast it leaves behind. The error, refresh and back tests fake the page callbacks and history
 * entries on the shadow WebView.
 */
package com.mivorio.dev540689.app537644;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    static final String PAGE = "file:///android_asset/Website_1601076557_4eeae59ca7/index.html";

    Website_1601076557_4eeae59ca7 activity;
    WebView webView;
    WebViewClient client;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Website_1601076557_4eeae59ca7.class).setup().get();
        // Runs the work posted during setup before the fields are read, so anything the activity
        // defers has been done when a test starts.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** The WebView following a link the client lets it load: the page starts and finishes. */
    void load(String url) {
        webView.loadUrl(url);
        // The shadow fires no page callbacks, so onPageStarted and onPageFinished are called
        // directly to act out a real load of url.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    @Test
    public void loadsTheBundledPage() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(PAGE.substring("file:///android_asset/".length()))) {
            // read() gives -1 on an empty stream, so this proves the asset exists and holds at
            // least one byte.
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void telLinkDials() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-0199"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // Spaces, parentheses and dashes are dropped from the number: +1 (555) 010-0199 becomes
        // +15550100199.
        assertEquals("+15550100199", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void mailtoAndGeoLinksView() {
        for (String url : new String[] {"mailto:hello@example.com", "geo:0,0?q=51.5,-0.12"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The intent must carry the link unchanged, compared as a parsed Uri.
            assertEquals(Uri.parse(url), intent.getData());
        }
    }

    @Test
    public void linkWithNoAppShowsItsToast() {
        shadowOf((Application) activity.getApplicationContext()).checkActivities(true);
        // With checkActivities on, the geo link has nothing to resolve to, yet the client still
        // returns true, consuming it, and shows the map toast instead of starting anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=51.5,-0.12"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appLinkOpensTheScreenItNames() {
        // The host of a mivorio link names the screen to open. An unknown name still returns true,
        // and shows failed_to_open_url formatted with the full link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Dashboard_000"));
        assertEquals(Dashboard_000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpLinkLoadsInPlace() {
        // false hands the http link back to the WebView to load itself, so no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8765/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failingPageOffersRetryThatReloadsIt() {
        client.onPageStarted(webView, PAGE, null);
        // After an error the client blanks the view with about:blank and shows a retry dialog. Its
        // positive button reloads the failing URL, which shows up once the looper is idled.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsWithProgress() {
        load("http://localhost:8765/");
        // The blank page is loaded directly and never reported finished, so refresh must load the
        // last finished page again, not the current one.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals("http://localhost:8765/", shadowOf(webView).getLastLoadedUrl());
        // The refresh item's action view stays expanded from onPageStarted until onPageFinished,
        // which is how it shows progress.
        client.onPageStarted(webView, "http://localhost:8765/", null);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(webView, "http://localhost:8765/");
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
    }

    @Test
    public void backGoesToThePreviousPage() {
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("http://localhost:8765/");
        // Back is sent as a down and up pair. With two history entries the WebView steps back to
        // PAGE, and the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(PAGE, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAfterRendererCrashLeavesTheScreen() {
        // Returning true marks the renderer crash as handled. After it, Back finishes the screen
        // instead of navigating the dead WebView.
        assertTrue(client.onRenderProcessGone(webView, null));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upOpensTheDashboard() {
        // Home, the Up button, starts the dashboard and finishes this screen, rather than just
        // going back.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
