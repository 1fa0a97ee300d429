package com.ixlerel.dev5495.app636482;

/**
 * A selection a row belongs to (BindingViewHolder keeps a set of them).
 */
public interface Selection {
}
