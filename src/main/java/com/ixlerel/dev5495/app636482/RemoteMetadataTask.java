package com.ixlerel.dev5495.app636482;

import android.os.AsyncTask;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from its SHOUTcast v1 server's status page
 * (7.html at the server's root) on a background thread. The listener hears onStatsLoaded on
 * success and onError(uri) on any failure, unless the task was cancelled.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, ListenerStats> implements Loadable {

    /** v1 servers give 7.html only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MS = 15000;

    private MetadataListener listener;
    private String uri;

    public RemoteMetadataTask(final MetadataListener listener) {
        this.listener = listener;
    }

    /** Returns ListenerStats.empty() on any failure. */
    @Override
    protected ListenerStats doInBackground(final String... uris) {
        uri = uris[0];
        try {
            final HttpURLConnection con = HttpUtils.openConnection(
                    new URL(new URL(uri), "/7.html").toString(), "text/html", USER_AGENT,
                    TIMEOUT_MS, TIMEOUT_MS);
            final StringBuilder page = new StringBuilder();
            try {
                // The server names no charset; ISO-8859-1 is HTTP's default for text.
                final Reader in = new InputStreamReader(con.getInputStream(), "ISO-8859-1");
                final char[] buffer = new char[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.append(buffer, 0, n);
                }
                in.close();
            } finally {
                con.disconnect();
            }
            return parse(page.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return ListenerStats.empty();
        }
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page body; the title
     * may hold commas. Throws when the body is not such a line.
     */
    private static ListenerStats parse(final String page) {
        final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a 7.html stats line: " + page);
        }
        return new ListenerStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }

    @Override
    protected void onPostExecute(final ListenerStats result) {
        if (!isCancelled() && listener != null) {
            if (result == ListenerStats.empty()) {
                listener.onError(uri);
            } else {
                listener.onStatsLoaded(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
