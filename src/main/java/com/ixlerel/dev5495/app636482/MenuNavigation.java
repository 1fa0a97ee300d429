/*
 * Static handlers for two menu actions of an activity; each returns true so the caller can report
 * the item as handled.
 */
package com.ixlerel.dev5495.app636482;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

final class MenuNavigation {

    /**
     * Goes back up to the parent the manifest names, and finishes this screen.
     */
    static boolean onHomeSelected(final AppCompatActivity activity) {
        // Null when the manifest names no parent; then the screen only finishes.
        final Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent != null) {
            // Reuses a parent already in the back stack and drops the screens above it, instead of
            // stacking a new copy.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(upIntent);
        }
        activity.finish();
        return true;
    }

    /**
     * Shows the app's name and version.
     */
    static boolean onAboutSelected(final AppCompatActivity activity) {
        // When the package lookup fails, the dialog still opens, showing an empty version.
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
