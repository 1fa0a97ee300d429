package com.ixlerel.dev5495.app636482;

/**
 * Marker of the parts an activity runs besides its own code.
 */
public interface BaseActivityHook {
}
