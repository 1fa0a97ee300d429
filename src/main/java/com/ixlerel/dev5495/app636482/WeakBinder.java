package com.ixlerel.dev5495.app636482;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder which holds a weak reference to the given object.
 */
public final class WeakBinder<S> extends Binder {

    /**
     * Weak, so holding this binder does not keep the referent alive; get() may return null once it
     * is collected.
     */
    WeakReference<S> referent;

    public WeakBinder(S s) {
        this.referent = new WeakReference<S>(s);
    }
}
