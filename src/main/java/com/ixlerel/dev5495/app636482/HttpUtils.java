package com.ixlerel.dev5495.app636482;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class HttpUtils {

    /**
     * Told the size first, then the bytes read so far after each step of getBufferSize() bytes
     * and at the end; returning true stops the transfer.
     */
    interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long bytes);

        boolean reportProgress(long progress);
    }

    /**
     * Opens and connects, following redirects. A null accept header or user agent leaves the
     * default. Throws on failure and on a status outside 2xx, so a returned connection has a body.
     */
    static HttpURLConnection openConnection(final String uri, final String acceptHeader,
                                            final String userAgent, final int connectTimeoutMs,
                                            final int readTimeoutMs) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
        con.setConnectTimeout(connectTimeoutMs);
        con.setReadTimeout(readTimeoutMs);
        con.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            con.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }

        final int status = con.getResponseCode();
        if (status < 200 || status > 299) {
            con.disconnect();
            throw new IOException("HTTP " + status + " for " + uri);
        }
        return con;
    }

    /**
     * True when the response's media type, without parameters and ignoring case, is one of
     * mimeTypes.
     */
    static boolean matchesContentType(final HttpURLConnection con,
                                      final Collection<String> mimeTypes) {
        String type = con.getContentType();
        if (type == null) {
            return false;
        }
        final int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim();

        for (final String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body to outFile, reporting progress to the listener; stops early when the
     * listener returns true.
     */
    static void downloadToFile(final HttpURLConnection con, final File outFile,
                               final ProgressListener listener) throws IOException {
        listener.setTotalBytes(con.getContentLength());
        final long step = listener.getBufferSize();

        final InputStream in = con.getInputStream();
        final OutputStream out;
        try {
            out = new FileOutputStream(outFile);
        } catch (final IOException e) {
            try {
                in.close();
            } finally {
                con.disconnect();
            }
            throw e;
        }
        try {
            final byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (total - reported >= step) {
                    reported = total;
                    if (listener.reportProgress(total)) {
                        return;
                    }
                }
            }
            if (total != reported) {
                listener.reportProgress(total);
            }
        } finally {
            out.close();
            in.close();
            con.disconnect();
        }
    }
}
