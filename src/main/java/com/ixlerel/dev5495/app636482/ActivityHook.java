/*
 * Marker type that adds no members to BaseActivityHook.
 */
package com.ixlerel.dev5495.app636482;

public interface ActivityHook extends BaseActivityHook {
}
