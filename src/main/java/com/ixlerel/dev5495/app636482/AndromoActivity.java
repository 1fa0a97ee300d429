package com.ixlerel.dev5495.app636482;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base of every podcast screen. onCreate sets the subclass's layout, runs the enabled activity
 * extensions and shows Up when the screen has a parent; the options menu gets the shared About
 * item, and Up and About are handled through ActivityClassResolver.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final ActivityExtension[] extensions = new ActivityExtension[]{
            new NoOpActivityHook(), new NoOpActivityHookAlt()};

    /**
     * Tells whether a screen may navigate up: true when the manifest names its parent.
     */
    public static class ParentChecker {

        public boolean isReachable(final AndromoActivity activity, final String key) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout; called from onCreate, so subclasses find their views right after
     * super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's palette colours once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        for (final ActivityExtension extension : extensions) {
            if (extension.isEnabled()) {
                extension.onCreateView(this, (ViewGroup) findViewById(android.R.id.content),
                        Build.VERSION.SDK_INT);
                extension.onViewReady(this, getWindow().getDecorView());
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a subclass's menu: adds the shared About item when asked.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                          final boolean addSharedItems) {
        if (addSharedItems) {
            menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return ActivityClassResolver.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
