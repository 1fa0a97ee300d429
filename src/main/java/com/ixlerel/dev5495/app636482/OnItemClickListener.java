/*
 * Notified with the clicked container view and its binding holder.
 */
package com.ixlerel.dev5495.app636482;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View container, BindingViewHolder holder);
}
