package com.ixlerel.dev5495.app636482;

/**
 * A running track-info load; once cancelled it calls back no one.
 */
public interface Loadable {
    boolean cancel(boolean mayInterruptIfRunning);
}
