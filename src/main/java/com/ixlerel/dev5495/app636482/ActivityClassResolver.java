/*
 * Maps activities to positions in the activity_000_classes string array, whose entries are class
 * names relative to the app package, and uses such a position to fetch the matching entry of the
 * parallel activity_000_titles array. It also routes the home and about menu items to
 * MenuNavigation.
 */
package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityClassResolver {

    /**
     * Matches the runtime class of the context exactly, so a subclass of a listed activity is not
     * found; returns -1 when no entry matches.
     */
    static int findActivityIndex(final Context context) {
        int activityIndex = -1;

        final String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        final String contextClassName = context.getClass().getName();
        final String packageName = context.getPackageName() + ".";

        int idx = 0;
        for (String activityClass : activityClasses) {
            // An entry "Foo" matches only the class named by the package name, a dot and "Foo".
            if (contextClassName.equals(packageName + activityClass)) {
                activityIndex = idx;
                break;
            }
            idx++;
        }

        return activityIndex;
    }

    /**
     * Same lookup as findActivityIndex, but for a given fully qualified class name instead of the
     * context's own class.
     */
    static int findActivityIndexByName(final Context context, final String activityClassName) {
        int activityIndex = -1;

        final int[] arrayIds = new int[]{
                R.array.activity_000_classes};
        for (final int arrayId : arrayIds) {
            final String[] activityClasses = context.getResources().getStringArray(arrayId);
            final String packageName = context.getPackageName() + ".";

            int idx = 0;
            for (String activityClass : activityClasses) {
                if (activityClassName.equals(packageName + activityClass)) {
                    activityIndex = idx;
                    break;
                }
                idx++;
            }
        }

        return activityIndex;
    }

    static String getActivityTitle(final Context context, final int idx) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Covers the -1 from the lookups and any index past the end of the titles, both giving an
        // empty title.
        if (titles != null && idx >= 0 && idx < titles.length) {
            return titles[idx];
        }

        return "";
    }

    /**
     * Returns the MenuNavigation result for home and about, and false for any other item id.
     */
    static boolean handleMenuItem(final AppCompatActivity activity, final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                return MenuNavigation.onHomeSelected(activity);
            case R.id.about:
                return MenuNavigation.onAboutSelected(activity);
        }

        return false;
    }
}
