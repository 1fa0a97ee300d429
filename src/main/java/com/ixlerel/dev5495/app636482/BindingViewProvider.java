/*
 * Lets callers fetch the icon, subtitle, title and thumbnail views from a binding without knowing
 * its concrete generated class.
 */
package com.ixlerel.dev5495.app636482;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewProvider {

    View getIconView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getTitleView(ViewDataBinding binding);

    View getThumbnailView(ViewDataBinding binding);
}
