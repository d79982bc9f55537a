package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through the setContentView() hook,
 * and this class sets up the layout's toolbar, the up arrow, the optional preferences item, the
 * toolbar colours handed back through onToolbarSwatchReady, and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after onCreate the screen's ads are loaded a second time. */
    static final long AD_LOAD_DELAY_MILLIS = 3000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private boolean upEnabled;

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up their views straight after super.onCreate, so the layout is set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A detail screen always leads up to its parent; a top-level one only when it has a
            // reachable parent.
            upEnabled = isDetailActivity() || isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(upEnabled);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflated (e.g. the player bar) exist.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int backColor = -1;
        int textColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                backColor = ((ColorDrawable) background).getColor();
            // The toolbar's own context carries its toolbar_theme overlay.
            textColor = ThemeResolver.getColor(toolbar.getContext(), android.R.attr.textColorPrimary);
        }
        onToolbarSwatchReady(backColor, textColor);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * The toolbar's background and text colours, -1 for none. Called once the screen's views
     * exist; subclasses colour their own parts from them.
     */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
    }

    /** Runs once, some time after the screen starts; subclasses load their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * The subclasses' options-menu helper: with addPreferences the menu gets the preferences item,
     * which the subclass answers by opening PodcastPreferences.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        if (addPreferences && menu.findItem(R.id.preferences) == null)
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && upEnabled) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen has a parent the up arrow can lead to: one declared in the
     * manifest that is among the app's top-level screens.
     */
    public static class ParentChecker {

        /**
         * Only the "material" navigation style uses the up arrow; other styles reach the
         * top-level screens another way.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle))
                return false;
            String parent;
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                parent = info.parentActivityName;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (parent == null)
                return false;
            String prefix = activity.getPackageName() + ".";
            String[] topLevel = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : new String[0];
            for (String name : topLevel) {
                if (parent.equals(prefix + name))
                    return true;
            }
            return false;
        }
    }
}
