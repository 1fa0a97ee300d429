package com.ixlerel.dev5495.app636482.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev5495.app636482.R;

/**
 * Binding of res/layout/item.xml: holds its icon, title, subtitle and thumbnail views.
 */
public final class ItemBinding extends ViewDataBinding {

    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView thumbnail;

    /** Binds an inflated item.xml whose root is {@code root}. */
    public ItemBinding(final View root) {
        super(root);
        icon = (ImageView) root.findViewById(R.id.icon);
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
    }

    /** item.xml declares no variables, so none is set. */
    @Override
    public boolean setVariable(final int variableId, final Object value) {
        return false;
    }
}
