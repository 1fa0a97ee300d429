/*
 * Exposes whether an item is currently selected.
 */
package com.ixlerel.dev5495.app636482;

public interface Selectable {

    boolean isSelected();
}
