package com.ixlerel.dev5495.app636482;

import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

final class MenuNavigation {

    /**
     * Goes up to the parent the manifest names, or finishes a screen that has none.
     */
    static boolean onHomeSelected(final AppCompatActivity activity) {
        if (NavUtils.getParentActivityIntent(activity) != null) {
            NavUtils.navigateUpFromSameTask(activity);
        } else {
            activity.finish();
        }
        return true;
    }

    /**
     * Shows the app's name and version.
     */
    static boolean onAboutSelected(final AppCompatActivity activity) {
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
