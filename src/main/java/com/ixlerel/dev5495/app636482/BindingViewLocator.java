/*
 * Supplies the icon, subtitle, title and thumbnail views of an ItemBinding to code that only holds
 * a generic ViewDataBinding.
 */
package com.ixlerel.dev5495.app636482;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.ixlerel.dev5495.app636482.databinding.ItemBinding;

public final class BindingViewLocator implements BindingViewProvider {

    @Override
    public final View getIconView(final ViewDataBinding binding) {
        // Any other binding type, and null, yields null, so callers must check the result; the
        // same holds for the other three getters.
        View view = null;

        if (binding instanceof ItemBinding) {
            view = ((ItemBinding) binding).icon;
        }

        return view;
    }

    @Override
    public final View getSubtitleView(final ViewDataBinding binding) {
        View view = null;

        if (binding instanceof ItemBinding) {
            view = ((ItemBinding) binding).subtitle;
        }

        return view;
    }

    @Override
    public final View getTitleView(final ViewDataBinding binding) {
        View view = null;

        if (binding instanceof ItemBinding) {
            view = ((ItemBinding) binding).title;
        }

        return view;
    }

    @Override
    public final View getThumbnailView(final ViewDataBinding binding) {
        View view = null;

        if (binding instanceof ItemBinding) {
            view = ((ItemBinding) binding).thumbnail;
        }

        return view;
    }
}
