/*
 * Downloads one URL to a file per queued intent on the IntentService worker thread and reports
 * each stage through in-process local broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request extras, and downloadFile resolves the
 * target, holds a Wi-Fi lock and hands the transfer to FileFetcher with a
 * DownloadProgressListener. Cancel intents are handled in onStartCommand on the main thread and
 * only set volatile flags shared with the worker thread. Every broadcast carries the original
 * request's extras so receivers can tell requests apart. broadcastManager is set in onCreate,
 * before any intent is handled.
 */
package com.miritix.kennyrogers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * These three fields are written on one thread and read on the other, so they are volatile.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when it is kept, or null when an argument is
     * missing or the transfer throws IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null) return null;

        File destFile;
        File target = new File(toPath);
        if (target.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(target, filename);
        } else {
            destFile = target;
        }

        // With overwrite false and the file present, nothing is fetched and the existing file is
        // returned as a success.
        if (overwrite || !destFile.exists()) {

            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                    createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String path = destFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
                intent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);

                // Stored in the field before the transfer starts, so a cancel arriving meanwhile
                // can flag it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                FileFetcher.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);

            } catch (IOException e) {
                // An I/O failure becomes an ERROR broadcast, and the null return stops
                // onHandleIntent from sending DOWNLOADED.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {
                // Runs on every exit path, including exceptions.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return destFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.kennyrogers.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.kennyrogers.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.kennyrogers.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Flags any running transfer so its listener stops broadcasting progress and reports
        // cancellation.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so onStartCommand can match a cancel request against the download now
        // running.
        currentUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.miritix.kennyrogers.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.miritix.kennyrogers.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.miritix.kennyrogers.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.kennyrogers.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.miritix.kennyrogers.extra.OVERWRITE", true);

        // FROM_URI in this error broadcast may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download cancelled while running reports CANCELLED even
        // if a file was returned.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (outputFile != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.miritix.kennyrogers.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.miritix.kennyrogers.extra.TO_PATH", outputFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy. Every intent, a cancel
        // included, still goes to super, which queues it for onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.miritix.kennyrogers.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.miritix.kennyrogers.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.miritix.kennyrogers.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean goodTimestamp = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
                // && binds tighter than ||, so a null URI cancels whatever is running. Otherwise
                // the URI must match and the timestamp must pass, e.g. with the running request at
                // 1000, a cancel at 900 is ignored and one at 1000 or 0 is accepted.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && goodTimestamp) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    this.stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements FileFetcher.ProgressCallback {
        /**
         * Set from the main thread and read during the transfer.
         */
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;
        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, at least 2 MiB: a 100 MiB file gives 5 MiB chunks, a 10 MiB file
            // gives 512 KiB so the 2 MiB floor wins, and an unknown total (0) also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled, no more progress broadcasts are sent, and the true return reports
            // the cancellation to the caller.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.miritix.kennyrogers.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.miritix.kennyrogers.extra.FROM_URI", fromUri);
                intent.putExtra("com.miritix.kennyrogers.extra.PROGRESS_BYTES", bytesDownloaded);
                intent.putExtra("com.miritix.kennyrogers.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
