package com.ixlerel.dev5495.app636482;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part that AndromoActivity runs after setting its layout: onCreateView first, then onViewReady.
 */
public abstract class ActivityExtension implements BaseActivityHook {

    protected abstract boolean isEnabled();

    protected abstract int getLayoutId();

    protected abstract boolean onViewReady(Activity activity, View decorView);

    public abstract boolean onCreateView(Activity activity, ViewGroup parent, int version);
}
