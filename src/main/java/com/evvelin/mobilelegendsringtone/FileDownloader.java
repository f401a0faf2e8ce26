/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast whose extras copy the request's. onHandleIntent reads the request, downloadFile
 * resolves the target file, holds a Wi-Fi lock and runs Downloader with a ProgressReporter, and
 * the result becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel requests are caught in
 * onStartCommand on the main thread while a download may still be running, so the volatile fields
 * are shared between both threads. A cancel reaches the running transfer through
 * progressListener.cancelled.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private final static String PACKAGE_NAME = "com.evvelin.mobilelegendsringtone.";

    /**
     * Set by a matching cancel or by onDestroy, and read by the worker after the transfer returns.
     */
    private volatile boolean cancelled;
    /**
     * URI and start time of the current download, written by the worker and read by onStartCommand
     * to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** Set when onStartCommand has reported the cancel, so the worker does not report it again. */
    private volatile boolean cancelReported;

    LocalBroadcastManager broadcastManager;
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread see the stop, and makes the
        // reporter's onProgress answer true from then on.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the worker queue because onStartCommand hands them to super,
        // but they carry no download.
        if ((PACKAGE_NAME + "FileDownloader.action.CANCEL").equals(intent.getAction())) return; // handled in onStartCommand
        fromUri = intent.getStringExtra(PACKAGE_NAME + "extra.FROM_URI");
        timestamp = intent.getLongExtra(PACKAGE_NAME + "extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra(PACKAGE_NAME + "extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(PACKAGE_NAME + "extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PACKAGE_NAME + "extra.UNACCEPTABLE_MIME_TYPES");
        // Missing extras default to overwriting, and a timestamp of 0 turns the age check in
        // onStartCommand off.
        boolean overwrite = intent.getBooleanExtra(PACKAGE_NAME + "extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File targetFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel outranks a finished file, so no DOWNLOADED is sent. CANCELLED is sent here
            // only if onStartCommand has not already sent it.
            if (cancelled) {
                if (!cancelReported)
                    broadcastCancelled(fromUri, intent);
            }
            else if (targetFile != null)
                broadcastDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept the cancel command so we can cancel the download
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(PACKAGE_NAME + "FileDownloader.action.CANCEL")) {
                    String cancelFromUri = intent.getStringExtra(PACKAGE_NAME + "extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra(PACKAGE_NAME + "extra.TIMESTAMP", 0);
                    // A cancel older than the running download is ignored: a cancel stamped 100
                    // against a download stamped 200 gives false. A 0 on either side always
                    // matches.
                    boolean timestampMatch = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                    // A null URI cancels whatever is running, an empty one cancels nothing, and
                    // any other URI must equal the current fromUri.
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampMatch)) {
                        cancelReported = true;
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        // Reports the URI of the running download, not the one in the cancel.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // super queues this intent too, including cancels, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For a directory the file name is guessed from the URI. If none can be found, the
        // IllegalArgumentException is not caught here.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // An existing file is returned untouched, so the caller broadcasts DOWNLOADED without any
        // transfer.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be taken, the failure is only logged and the download
                    // goes on without it.
                    e.printStackTrace();
                }
            }

            // let listeners know we've started download
            String toPathStr = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathStr, intent);

            // The reporter gets its own copy of the request intent to draw extras from.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        }
        catch (IOException e) {
            // The ERROR broadcast carries the exception message, and returning null keeps
            // onHandleIntent from sending DOWNLOADED.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally {
            // Runs on every exit from the try, including uncaught exceptions.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * The request extras are copied first, so the FROM_URI and TO_PATH put after them overwrite
     * the request's values with the resolved absolute path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction(PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADING");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            newIntent.putExtras(intent.getExtras());
        newIntent.putExtra(PACKAGE_NAME + "extra.FROM_URI", fromUri);
        newIntent.putExtra(PACKAGE_NAME + "extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction(PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            newIntent.putExtras(intent.getExtras());
        newIntent.putExtra(PACKAGE_NAME + "extra.FROM_URI", fromUri);
        newIntent.putExtra(PACKAGE_NAME + "extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Carries no TO_PATH, only the URI and the copied extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction(PACKAGE_NAME + "FileDownloader.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come with no extras at all.
        if (intent != null && intent.getExtras() != null)
            newIntent.putExtras(intent.getExtras());
        newIntent.putExtra(PACKAGE_NAME + "extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction(PACKAGE_NAME + "FileDownloader.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request with no extras at all ends here as invalid parameters.
        if (intent != null && intent.getExtras() != null)
            newIntent.putExtras(intent.getExtras());
        newIntent.putExtra(PACKAGE_NAME + "extra.FROM_URI", fromUri);
        newIntent.putExtra(PACKAGE_NAME + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Callback handed to Downloader: it stores the size, supplies a threshold and turns each
     * progress call into a PROGRESS broadcast.
     */
    private final class ProgressReporter implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getThreshold() {
            // The larger of 5% of the total and 2 MiB: for 100 MiB it gives 5 MiB, for 10 MiB 5%
            // is 512 KiB, so 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                final Intent newIntent = new Intent();
                newIntent.setAction(PACKAGE_NAME + "FileDownloader.broadcast.PROGRESS");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    newIntent.putExtras(intent.getExtras());
                newIntent.putExtra(PACKAGE_NAME + "extra.FROM_URI", fromUri);
                newIntent.putExtra(PACKAGE_NAME + "extra.PROGRESS_BYTES", progressBytes);
                newIntent.putExtra(PACKAGE_NAME + "extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(newIntent);
            }
            // After a cancel no more PROGRESS broadcasts go out, and true tells Downloader that a
            // cancel happened.
            return cancelled;
        }
    }
}
