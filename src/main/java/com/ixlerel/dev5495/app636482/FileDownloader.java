/*
 * Downloads a URI to a local file on the IntentService worker thread and reports each stage as a
 * broadcast that copies the request's extras and adds the source URI. onHandleIntent stores the
 * request's URI and timestamp in volatile fields, then download resolves the target file, holds a
 * Wi-Fi lock and streams the body through HttpUtils, feeding a ProgressReporter that sends
 * PROGRESS broadcasts. Cancel requests arrive through onStartCommand on the main thread, which
 * checks them against those fields and sets both the service's and the reporter's cancelled flags;
 * onDestroy sets the same flags. After download returns, onHandleIntent sends CANCELLED or
 * DOWNLOADED, while errors are broadcast where they occur.
 */
package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Created anew for each download and kept here so onStartCommand and onDestroy can flag the
     * running transfer as cancelled; null until the first download starts.
     */
    volatile ProgressReporter progressReporter;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Flags both the service and the in-flight reporter so a transfer still running on the
        // worker thread can see it.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelledSent;
    private volatile String sourceUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;


    public @Override int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only when both timestamps are set and the cancel is older:
                // with a running download at 200, a cancel at 100 is ignored, while a cancel at 0
                // or a download at 0 always passes.
                final boolean tsOK = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A null URI cancels whatever is running; an empty URI never matches; otherwise it
                // must equal the current sourceUri and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && tsOK)) {
                    cancelledSent = true;
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPathStr = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or target path no download is attempted and an ERROR broadcast with the
        // localized message is sent instead.
        if (sourceUri == null || toPathStr == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File file = download(
                    sourceUri,
                    toPathStr,
                    acceptHeader,
                    unacceptable,
                    overwrite,
                    intent);

            // Cancellation wins even if download returned a file; a null file means download
            // already broadcast an error, so nothing more is sent.
            if (cancelled) {
                if (!cancelledSent) {
                    broadcastCancelled(sourceUri, intent);
                }
            } else if (file != null) {
                broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
            }
        }
    }

    public static final String ACTION_CANCEL = "com.ixlerel.dev5495.app636482.FileDownloader.action.CANCEL"; // in
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev5495.app636482.extra.FROM_URI"; // in, out
    static final String EXTRA_TIMESTAMP = "com.ixlerel.dev5495.app636482.extra.TIMESTAMP"; // in
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev5495.app636482.extra.TO_PATH"; // in, out
    private static final String EXTRA_ACCEPT = "com.ixlerel.dev5495.app636482.extra.ACCEPT_HEADER"; // in
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev5495.app636482.extra.UNACCEPTABLE_MIME_TYPES"; // in
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE"; // out
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES"; // out
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES"; // out
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev5495.app636482.extra.OVERWRITE";

    private File download(String sourceUri, final String toPathStr,
                            String acceptHeader, Collection<String> unacceptableMimeTypes,
                            boolean overwrite, Intent requestIntent) {
        if (sourceUri == null || toPathStr == null)
            return null;

        final File outFile;
        // toPathStr may name an existing directory or the file itself: "/data/dl" as a directory
        // yields /data/dl/ plus a name guessed from the URI, while "/data/dl/a.bin" is used as is.
        File maybeDir = new File(toPathStr);
        if (maybeDir.isDirectory()) { // This is the parent dir
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                // Thrown before the try block, so no ERROR broadcast is sent and the exception
                // leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outFile = new File(maybeDir, filename);
        } else {
            outFile = maybeDir;
        }

        // With overwrite off, an existing file is returned untouched: no network, no DOWNLOADING
        // broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && outFile.exists()) {
            return outFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many acquires
                // happened.
                wifiLock.setReferenceCounted(false);
                try {
                    // An UnsupportedOperationException here is only logged; the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            broadcastDownloading(sourceUri, outFile.getAbsolutePath(), requestIntent);

            // The reporter gets its own copy of the request intent and replaces any previous
            // reporter, so cancel flags set later reach this transfer.
            progressReporter = new ProgressReporter(sourceUri, new Intent(requestIntent));

            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection con = HttpUtils.openConnection(sourceUri, acceptHeader, null, 30 * 1000, 60 * 1000);
            if (con != null) {
                if (unacceptableMimeTypes != null) {
                    if (HttpUtils.matchesContentType(con, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a matching content type ends
                        // up as an ERROR broadcast carrying this message.
                        con.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
                HttpUtils.downloadToFile(con, outFile, progressReporter);
            }
            return outFile;
        } catch (IOException e) {
            // I/O failures are logged and broadcast as ERROR with the exception message, then
            // download returns null.
            e.printStackTrace();

            broadcastError(sourceUri, e.getMessage(), requestIntent);
        } finally {
            // Releases only a held lock, which also covers a failed or skipped acquire.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Request extras are copied first, so the FROM_URI and message put afterwards override any
     * same-named request extra; the other helpers follow the same pattern.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPathStr, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPathStr);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPathStr, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPathStr);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Listener handed to HttpUtils.downloadToFile; it records the total size and turns each
     * progress call into a PROGRESS broadcast unless cancelled.
     */
    final class ProgressReporter implements HttpUtils.ProgressListener {

        private String uri;
        volatile boolean cancelled;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            uri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is at least 2097152 bytes, or 5% of the total when that is larger:
            // 100000000 total gives 5000000, 10000000 total gives 500000 so 2097152 is used, and
            // before setTotalBytes the total is 0.
            return Math.max(2097152, (int) (0.05 * totalBytes));
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        private long totalBytes;

        @Override
        public final boolean reportProgress(long progress) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            // Returns the cancelled flag so the caller sees a cancel raised from onStartCommand or
            // onDestroy; once cancelled, no further PROGRESS broadcasts are sent.
            return cancelled;
        }
    }
}
