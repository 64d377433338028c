/*
 * Drives the app's launch path under Robolectric and records each screen as text and as a PNG.
 * launch starts the splash, advances the main looper's clock so the splash's start of the
 * dashboard runs, then can tap one dashboard entry. start turns each started intent into a running
 * activity, and show prints the view tree with print and draws the decor view to a file. Every
 * step idles the main looper so posted work finishes before the next read.
 */
package com.mivorio.dev540689.app537644;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as a user would: the splash, then the dashboard, and with
 * -Dopen=<entry title or class name> that dashboard entry. Prints what each screen shows and
 * writes PNG screenshots under target/screens/. Run: mvn -q test -Dtest=AppLauncher [-Dopen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * Counts screenshots so the file names sort in the order the screens were shown: 01-...,
     * 02-....
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(splash);
        // Five seconds of clock let any delayed start the splash posted run before its started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity dashboard = start(shadowOf(splash).getNextStartedActivity());
        show(dashboard);
        System.out.println("splash finished: " + splash.isFinishing());

        String open = System.getProperty("open");
        // Without the open property the run ends at the dashboard.
        if (open == null || open.isEmpty()) return;
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.Dashboard_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.Dashboard_000_titles);
        // The class and title arrays are read as parallel, one index per grid position, and either
        // one matches without regard to case.
        for (int i = 0; i < classes.length; i++) {
            if (open.equalsIgnoreCase(classes[i]) || open.equalsIgnoreCase(titles[i])) {
                System.out.println("== tap \"" + titles[i] + "\"");
                // the player screens bind the app's services: run those as the system would
                ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
                // Built before the tap so that the services' binders are registered before the new
                // screen binds to them.
                AppServices services = AppServices.forPlayerScreens();
                // Clicks the cell at adapter position i, the same index as the matched array
                // entry.
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(dashboard).getNextStartedActivity();
                // A tap that started nothing, or an intent without a component, isn't run; the
                // intent and the latest toast are printed instead.
                if (next != null && next.getComponent() != null) {
                    Activity screen = start(next);
                    services.run();
                    // The wait property sets how many seconds of clock to advance for the screen's
                    // delayed work, 3 by default.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("wait", 3)));
                    show(screen);
                } else {
                    System.out.println("started: " + next);
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                return;
            }
        }
        System.out.println("no dashboard entry named " + open);
    }

    /**
     * Builds the named activity with the intent as its launch intent and runs it through create,
     * start and resume via setup.
     */
    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
        print(root, "  ");
        // A decor view not yet laid out has zero width, and a zero-size bitmap can't be made, so
        // the screenshot is skipped.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Prints visible views depth-first at one indent: WebViews with their URL, TextViews with
     * their text, and leaf views with an id by the id's name. A hidden view hides its whole
     * subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
