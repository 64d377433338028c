/*
 * Shows a full-screen splash image from the app assets, places a loading spinner over it, and
 * after a random delay opens the dashboard activity. onCreate posts navigateRunnable with a delay
 * between minDelayMillis and maxDelayMillis, and the static scheduleNavigation can replace that
 * delay while this activity is the live instance. The static instance field is the shared state.
 * It is set in onCreate and cleared in onStop, in onDestroy and when navigation begins, so a null
 * instance tells the runnable the screen was left and makes scheduleNavigation do nothing. On the
 * foreground path, navigation waits for AdBannerLoader.runWhenReady before it starts the dashboard
 * and finishes.
 */
package com.mivorio.dev540689.app537644;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    private final String tag = "SplashScreenActivity";

    private Handler handler;

    /**
     * Set once navigation is posted, so onCreate keeps a delay that scheduleNavigation already
     * posted for this instance instead of posting a second one.
     */
    private boolean scheduled = false;

    /**
     * scheduleNavigation subtracts the time elapsed since this moment from its new delay.
     */
    private long startTimeMillis;

    private Runnable navigateRunnable = new Runnable() {
                public void run()
                {
                    if ( instance == null ) // has been paused (backgrounded)
                    {
                        try {
                            // The dashboard class is looked up by name inside this package; a
                            // failed lookup or start is swallowed and nothing else happens.
                            Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                    else
                    {
                        // Cleared before waiting on the ad loader, so a later scheduleNavigation
                        // call finds no instance and cannot repost this runnable.
                        instance = null;

                        final Runnable buildCallback = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                } catch (Exception e) {
                                }

                                // The handler was created on the main thread in onCreate, so
                                // posting finish keeps it on that thread whichever thread runs
                                // this callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        };

                        AdBannerLoader.runWhenReady(SplashScreenActivity.this, buildCallback);
                    }
                }
            }
    ;

    private static SplashScreenActivity instance;

    private static long randomBetween(long min, long max)
    {
        // Equal bounds, or a zero max, return max with no randomness.
        if ( min == max || max == 0 ) return max;
        Random r = new Random();
        // Inclusive range: for 2000 and 5000, nextInt(3001) gives 0 to 3000, so the result is 2000
        // to 5000.
        return (int) min + r.nextInt(((int) (max - min) + 1));
    }

    public static void scheduleNavigation(long minDelayMillis, long maxDelayMillis)
    {
        if ( instance != null )
        {
            // Time already spent on screen counts toward the delay: a draw of 3000 ms with 1200 ms
            // elapsed posts after 1800 ms, and a negative result becomes 0.
            long delay = Math.max(0, randomBetween(minDelayMillis, maxDelayMillis) - (System.currentTimeMillis() - instance.startTimeMillis));
            // Removing the pending runnable first ensures that only the newly computed delay
            // triggers navigation.
            instance.handler.removeCallbacks(instance.navigateRunnable);
            instance.handler.postDelayed(instance.navigateRunnable, delay);
            instance.scheduled = true;
        }
    }


    /**
     * Layout of the image shown in the view, or null if there is none.
     * <br/>
     * 0:x, 1:y (top left), 2:w, 3:h (scaled size), 4:bitmap width, 5:bitmap height,
     * 6:sx, 7:sy (scaling factor), 8:view width, 9:view height
     */
    public static Object[] captureImageLayout(ImageView img)
    {
        // Returns null when there is no view or no drawable.
        if ( img == null || img.getDrawable() == null ) return null;
        float[] values = new float[9];
        img.getImageMatrix().getValues(values);

        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];

        Drawable drawable = img.getDrawable();
        int bitmapWidth = drawable.getIntrinsicWidth();
        int bitmapHeight = drawable.getIntrinsicHeight();

        int w = Math.round(bitmapWidth * sx);
        int h = Math.round(bitmapHeight * sy);

        int viewWidth = img.getWidth();
        int viewHeight = img.getHeight();

        // The offsets assume the image is centered in the view: a 620 px wide bitmap at sx 0.5
        // gives w 310, and in a 400 px view x is (400 - 310) / 2 = 45.
        int x = (viewWidth - w) / 2;
        int y = (viewHeight - h) / 2;

        return new Object[] { x, y, w, h, bitmapWidth, bitmapHeight, sx, sy, viewWidth, viewHeight };
    }

    public static int clampScaled(float scaleFactor, int initial, int offset, int max)
    {
        // Scales a design-space coordinate, shifts it by the image offset and clamps it to 0..max;
        // for example round(0.5 * 185) + 45 = 93 + 45 = 138.
        int result = Math.round(scaleFactor * initial) + offset;
        if ( result < 0 ) result = 0;
        if ( result > max ) result = max;
        return result;
    }

    final String spinnerColorHex = "#ffffff";

    final int spinnerSize = 250;

    final int offsetX = 0;

    final int designWidth = 620;

    final int designHeight = 1050;

    final int marginX = 0;

    final int marginY = 0;

    final String splashImageName = "1619922928879.png";

    final long minDelayMillis = 2000;

    final long maxDelayMillis = 5000;

    final String dashboardClassName = "Dashboard_000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        this.handler = new Handler();

        AdBannerLoader.onActivityCreated(this);

        // Immersive full-screen mode hides the status and navigation bars while content is laid
        // out behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.splash);

        final ImageView img = (ImageView) findViewById(R.id.splash_view);
        final ImageView imgIcon = (ImageView) findViewById(R.id.splash_icon_holder);
        try {
            AssetManager assets = getAssets();
            // If the asset loads, the icon placeholder is hidden; if anything fails, the icon
            // stays visible and the splash view has no image.
            InputStream stream = assets.open(splashImageName);
            img.setImageBitmap(BitmapFactory.decodeStream(stream));
            stream.close();

            imgIcon.setVisibility(View.GONE);
        }
        catch (Exception e) {
        }

        final ProgressBar loadingCircle = (ProgressBar)findViewById(R.id.splash_loading_circle);
        // Posted so that it runs after layout, when the view size and image matrix are known.
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {

                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(spinnerColorHex), PorterDuff.Mode.MULTIPLY);

                Object[] imageLayout = captureImageLayout(img);
                // Without a splash image the spinner stays where the layout puts it.
                if (imageLayout == null) {
                    return;
                }

                // The spinner is centered in the 620 by 1050 design frame, at (185, 400) for a 250
                // px spinner, then mapped onto the scaled image.
                int x = clampScaled((float) imageLayout[6], (designWidth - spinnerSize) / 2, (int) imageLayout[0], (int) imageLayout[8]);
                int y = clampScaled((float) imageLayout[7], (designHeight - spinnerSize) / 2, (int) imageLayout[1], (int) imageLayout[9]);

                // Only the horizontal scale sets the size, so the spinner stays square even when
                // sx and sy differ.
                int size = Math.round(((float) imageLayout[6]) * spinnerSize);

                loadingCircle.setX(x);
                loadingCircle.setY(y);

                ViewGroup.LayoutParams lp = loadingCircle.getLayoutParams();
                lp.height = size;
                lp.width = size;

                loadingCircle.setLayoutParams(lp);
            }
        });

        // Recorded before scheduling, so scheduleNavigation measures elapsed time from this point.
        this.startTimeMillis = System.currentTimeMillis();

        if ( !scheduled )
        {
            scheduled = true;
            handler.postDelayed(navigateRunnable, randomBetween(minDelayMillis, maxDelayMillis));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        AdBannerLoader.onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdBannerLoader.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;

        // Leaving drops the hide flags so the bars can reappear, while the layout-stable and
        // full-screen layout flags are kept.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
