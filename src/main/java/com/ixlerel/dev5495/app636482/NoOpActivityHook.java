/*
 * An ActivityExtension that is switched off. It reports itself disabled, gives layout id 0 and
 * returns false from both view callbacks, so it adds no view and handles nothing.
 */
package com.ixlerel.dev5495.app636482;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpActivityHook extends ActivityExtension {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }

    @Override
    protected final boolean onViewReady(final Activity activity, final View decorView) {
        return false;
    }

    @Override
    public final boolean onCreateView(final Activity activity, final ViewGroup parent,
                                      final int version) {
        return false;
    }
}
