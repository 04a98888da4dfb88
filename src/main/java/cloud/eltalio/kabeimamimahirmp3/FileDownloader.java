/*
 * Turns each non-cancel start into a Download, adds it to the list and queues it on the executor,
 * so requests run in arrival order. A cancel start only marks matching entries. Each Download
 * removes itself from the list when it ends, and the last one stops the service with the newest
 * start id. Receivers see DOWNLOADING, then PROGRESS steps, then one of DOWNLOADED, ERROR or
 * CANCELLED.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI at a time to a file, on a single worker thread, and reports each step as a
 * FileDownloader broadcast. CANCEL is handled in onStartCommand on the main thread, so it reaches
 * a download that is running or still queued. The service stops itself once no download is left.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The downloads queued or running. Guarded by itself, like lastStartId. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * Set by every start, whether cancel or download, under the downloads lock, so stopIfIdle
     * always uses the newest id.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or no action at all, is taken as a new download request.
        if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            synchronized (downloads) {
                lastStartId = startId;
                for (Download download : downloads) {
                    // Every entry with this URI is marked, so duplicate requests for it are all
                    // cancelled. A missing URI extra matches nothing.
                    if (uri != null && uri.equals(download.uri)) {
                        download.cancelled = true;
                    }
                }
                // Marked entries stay in the list until their runs finish and remove themselves,
                // so this stops the service only when the list was already empty.
                stopIfIdle();
            }
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                lastStartId = startId;
                // The entry is added before it is handed to the executor, so its run can never try
                // to remove it first, and stopIfIdle never sees the list empty while it waits.
                downloads.add(download);
            }
            executor.execute(download);
        }
        // If the process dies, the system does not restart the service, and unfinished downloads
        // are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The running download stops at its next read, and the queued ones report CANCELLED
        // without fetching.
        synchronized (downloads) {
            for (Download download : downloads) {
                download.cancelled = true;
            }
        }
        executor.shutdown();
    }

    /**
     * Called while holding downloads. Stopping with the last start id keeps the service alive
     * when a newer start is already on its way.
     */
    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's intent filter has to list
        // that category in order to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    /** One request, run on the worker thread. */
    private class Download implements Runnable {

        final String uri;
        final String toPath;
        final String accept;
        final boolean autoPlay;
        final boolean overwrite;
        /**
         * Compared against the response's lowercased base type, so entries match only when written
         * in lowercase without parameters. A null list skips the check.
         */
        final List<String> unacceptable;
        /**
         * Written on the main thread by onStartCommand and onDestroy, and read on the worker
         * thread.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            uri = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            toPath = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH");
            accept = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
            overwrite = intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.OVERWRITE", false);
            unacceptable = intent.getStringArrayListExtra("cloud.eltalio.kabeimamimahirmp3.extra.UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        public void run() {
            try {
                // The finally block runs even when download throws an unchecked exception, so the
                // entry always leaves the list and the service can still stop.
                download();
            } finally {
                synchronized (downloads) {
                    downloads.remove(this);
                    stopIfIdle();
                }
            }
        }

        private void download() {
            if (cancelled) {
                sendCancelled();
                return;
            }
            File target = new File(toPath);
            // The part file is renamed only when complete, so a file at the target is whole.
            if (!overwrite && target.exists()) {
                sendDownloaded();
                return;
            }
            // The part file sits beside the target, so the later rename stays within one folder.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Sends the request. A code of 400 or above ends as ERROR with a message such as
                // "HTTP 404 Not Found", and no file is created.
                int code = connection.getResponseCode();
                if (code >= 400) {
                    String message = connection.getResponseMessage();
                    sendError("HTTP " + code + (message != null ? " " + message : ""));
                    return;
                }
                String type = connection.getContentType();
                if (type != null && unacceptable != null) {
                    // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" is
                    // checked as "audio/mpeg".
                    String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptable.contains(baseType)) {
                        sendError("Unacceptable content type " + baseType);
                        return;
                    }
                }
                // getContentLength gives -1 when unknown (or beyond 2 GB), sent as 0.
                long total = Math.max(connection.getContentLength(), 0);

                Intent downloading = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADING");
                downloading.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
                downloading.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", toPath);
                broadcast(downloading);

                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                // The flag is checked before each read, so a cancel takes effect within one buffer
                // of 8192 bytes. A read that is already blocked on the network still waits to
                // return.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports each time another 65536 bytes have arrived since the last report.
                    // With full 8192-byte reads, that is after the 8th read and again after the
                    // 16th, at 131072 bytes.
                    if (done - reported >= 65536) {
                        sendProgress(done, total);
                        reported = done;
                    }
                }
                // Closed before the rename so that every byte is on disk. The second close in
                // finally does nothing to an already closed FileOutputStream.
                out.close();
                if (cancelled) {
                    part.delete();
                    sendCancelled();
                    return;
                }
                // A last PROGRESS gives the final byte count, which the 64 KiB steps may have
                // skipped.
                sendProgress(done, total);
                // renameTo reports failure by returning false. The part file is then deleted, so a
                // new request starts from scratch.
                if (!part.renameTo(target)) {
                    part.delete();
                    sendError("Unable to rename " + part.getPath() + " to " + toPath);
                    return;
                }
                sendDownloaded();
            } catch (IOException e) {
                closeQuietly(out);
                part.delete();
                // An interrupted read during onDestroy counts as a cancel.
                if (cancelled) {
                    sendCancelled();
                } else {
                    sendError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void sendProgress(long done, long total) {
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.PROGRESS");
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PROGRESS_BYTES", done);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TOTAL_BYTES", total);
            broadcast(i);
        }

        private void sendDownloaded() {
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADED");
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", toPath);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", autoPlay);
            broadcast(i);
        }

        private void sendError(String message) {
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.ERROR");
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE", message);
            broadcast(i);
        }

        private void sendCancelled() {
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.CANCELLED");
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
            broadcast(i);
        }
    }
}
