/*
 * Returns the view showing an item's image from a generated binding.
 */
package com.ixlerel.dev5495.app636482;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding(ViewDataBinding binding);
}
