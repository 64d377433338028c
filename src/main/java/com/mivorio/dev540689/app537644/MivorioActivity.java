/*
 * Supplies the shared screen set-up. onCreate() first lets the subclass set its layout, then
 * installs the toolbar when there is one and shows the Up arrow only if isParentReachable() says
 * so. Pressing Up resolves the parent class through getParentClass(), which tries the names from
 * getParentClassNamesArray() in turn. It then returns to that screen, reusing its instance if it
 * is already on the back stack. The remaining hooks return neutral defaults for subclasses to
 * override.
 */
package com.mivorio.dev540689.app537644;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, installs the
 * toolbar and offers Up navigation to the parent named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with Up: the first of its parent class
     * names that resolves in the app package.
     */
    public static class ParentChecker {

        /**
         * The style argument is not looked at. The answer depends only on whether one of the
         * screen's parent names resolves to a class, not on isParentReachable().
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    /** Colours taken from the toolbar image; -1 means there is none. */
    protected void onToolbarSwatchReady(int color, int primaryColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before findViewById() can find the toolbar in it.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar() is non-null here because setSupportActionBar() just installed
            // the toolbar. With the default isParentReachable() of false, no Up arrow is shown.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Ends a subclass's menu set-up; the menu is shown when show is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The base class's result is discarded, so only show decides whether the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        // Up is handled here only when a parent class resolves and the screen opts in. Every other
        // item goes to the base class.
        if (item.getItemId() == android.R.id.home && parent != null && isParentReachable()) {
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
            // screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name that loads as a class and skips the ones that do not. It returns null
     * when none loads, including for the default empty array.
     */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // For example, package "com.example.app" and name "HomeActivity" give
                // "com.example.app.HomeActivity".
                return Class.forName(getPackageName() + "." + name);
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }
}
