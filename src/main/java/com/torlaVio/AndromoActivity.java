package com.torlaVio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens. onCreate sets the screen's content and its toolbar, the support
 * action bar that the app theme gives, with an Up arrow only when a parent screen is reachable.
 * Once the screen's own onCreate has built its controls, the toolbar's colours are handed to
 * {@link #onToolbarSwatchReady}; once the screen is up, {@link #onDelayedAdLoad} runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate before anything else of the screen runs. */
    protected abstract void setContentView();

    /**
     * What the screen is: a detail screen or not, its title and type as analytics would label it,
     * and whether it colours the window itself. Nothing here acts on them.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** With false the action bar is hidden. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the Up arrow shows: a parent screen can be reached. */
    protected abstract boolean isParentReachable();

    /**
     * Receives the toolbar's background and foreground (title) colours; -1 means unknown. The
     * foreground is that of the theme's toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Class names of the screens that Up leads to, the first that exists being the parent. */
    public abstract String[] getParentClassNamesArray();

    /** Runs once the screen is up; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())  actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else  actionBar.hide();
        }
    }

    /**
     * The swatch is handed over here rather than in onCreate: the screen's onCreate inflates the
     * controls that onToolbarSwatchReady colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), toolbarTheme == 0 ? -1
                : ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)));

        // Posted now, it runs after the launch has resumed the screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!isFinishing())  onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)  actionBar.setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, once the screen has inflated its items with the
     * inflater; the base adds none (every screen passes hint false), so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hint) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether a screen's parent, named by its getParentClassNamesArray, exists. */
    public static class ParentChecker {

        /** The parent is the same for every style the screen is drawn in ("material"). */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity))  return null;
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent))  return parent;
                } catch (ClassNotFoundException e) {
                    // A name that is not in this app leads nowhere; the next is tried.
                }
            }
            return null;
        }
    }
}
