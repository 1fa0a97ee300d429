package com.ixlerel.dev5495.app636482;

/**
 * Listener statistics of a live SHOUTcast stream. The one shared empty() instance means "no
 * statistics"; callers tell it apart by reference.
 */
public final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is on air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /** Takes the values in the order of the server's 7.html line. */
    ListenerStats(final int currentListeners, final int status, final int peakListeners,
                  final int maxListeners, final int uniqueListeners, final int bitrate,
                  final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
