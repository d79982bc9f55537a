/*
 * Requests reach onStartCommand on the main thread. A download request becomes a Download that is
 * recorded in the downloads map under its URL and queued on the worker executor, and a cancel
 * request looks up that same map. Each Download writes a ".part" file beside its target on the
 * worker thread, renames it into place and reports each step through reply as a local broadcast.
 * When a Download ends it removes its URL and posts stopIfIdle to the main thread, which stops the
 * service once the map is empty.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static com.ralsator.sourateyasinmustaphalahouni.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.ralsator.sourateyasinmustaphalahouni.AudioCacheService.EXTRA_FROM_URI;
import static com.ralsator.sourateyasinmustaphalahouni.AudioCacheService.EXTRA_TO_PATH;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file for AudioCacheService, one download at a time in request order. A
 * request without an action asks for a download; ACTION_CANCEL stops a queued or running one.
 * Every broadcast echoes the request's extras (among them AUDIO_CACHE_FILENAME, which tells the
 * cache service whose download it is).
 */
public class FileDownloader extends Service {

    /**
     * The request's EXTRA_FROM_URI picks the download; an optional EXTRA_TIMESTAMP limits the
     * cancel to downloads requested no later than that time.
     */
    static final String ACTION_CANCEL =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.action.CANCEL";

    /**
     * Sent from the worker just before the connection is opened.
     */
    static final String BROADCAST_DOWNLOADING =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Carries EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES, with a total of -1 when Content-Length
     * was missing or unreadable.
     */
    static final String BROADCAST_PROGRESS =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.PROGRESS";
    /**
     * Also sent without any transfer when the target already exists and OVERWRITE is false.
     */
    static final String BROADCAST_DOWNLOADED =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.CANCELLED";
    /**
     * Carries EXTRA_ERROR_MESSAGE for a status other than 200, a refused MIME type or an I/O
     * failure.
     */
    static final String BROADCAST_ERROR =
            "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER =
            "com.ralsator.sourateyasinmustaphalahouni.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.ralsator.sourateyasinmustaphalahouni.extra.AUDIO_CACHE_FILENAME";
    /**
     * Epoch ms of the request; a request without one takes the time its Download object was
     * created.
     */
    static final String EXTRA_TIMESTAMP = "com.ralsator.sourateyasinmustaphalahouni.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.ralsator.sourateyasinmustaphalahouni.extra.OVERWRITE";
    /**
     * Compared with the response type after its parameters are cut off and it is lower-cased, so
     * the listed entries must be lower case and without parameters.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.TOTAL_BYTES";

    /**
     * A connect or read that waits longer throws an IOException, which ends as ERROR unless the
     * download was cancelled.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** PROGRESS is sent at most this often, and once more when the download is complete. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * A single thread, so downloads run one after another in the order onStartCommand queued them.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /** Queued and running downloads by URL, so that a cancel finds them. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before the request is handled so the check posted by stopIfIdle below uses this
        // id.
        lastStartId = startId;
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(url, intent);
            } else if (url != null && url.length() > 0 && !downloads.containsKey(url)) {
                // A URL already queued or running is not fetched twice.
                Download download = new Download(intent);
                // Put before execute, so a cancel or a duplicate request arriving later finds it,
                // and the worker's remove always comes after this put.
                downloads.put(url, download);
                executor.execute(download);
            }
        }
        // Runs for every request, also a cancel or a duplicate, so a start that queued nothing
        // still lets the service stop.
        stopIfIdle();
        // If the process is killed, the system does not restart the service, and queued requests
        // are lost.
        return START_NOT_STICKY;
    }

    /**
     * Stops a download asked for before the cancel; its worker replies CANCELLED. With nothing
     * queued or running for the URL, CANCELLED is replied at once so the cache can settle the
     * entry.
     */
    private void cancel(String url, Intent intent) {
        // Example: a download requested at 1000 ms is stopped by a cancel stamped 1500 but not by
        // one stamped 900; a cancel without a timestamp compares against Long.MAX_VALUE and always
        // stops it.
        Download download = url != null ? downloads.get(url) : null;
        if (download == null) {
            reply(BROADCAST_CANCELLED, intent, null);
        } else if (download.requestTime <= intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE)) {
            // This only sets the flag and disconnects; the worker sends CANCELLED itself, at the
            // start of run when still queued, or from its loop or catch when running.
            download.cancel();
        }
    }

    private void stopIfIdle() {
        // Runs after the current main-thread message, so it sees the state after this start or
        // this finished download.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloads.isEmpty()) {
                    // Ignored by the system when a newer start came in since.
                    stopSelf(lastStartId);
                }
            }
        });
    }

    private void reply(String action, Intent request, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so a key that is also in extras gets the value
        // from extras.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // LocalBroadcastManager may be called from the worker thread; receivers need
        // CATEGORY_DEFAULT in their filter to match the category added above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        // Queued tasks still run after shutdown; each sees its cancelled flag and replies
        // CANCELLED.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Download implements Runnable {
        final Intent request;
        final String url;
        final long requestTime;
        private volatile boolean cancelled;
        /**
         * Set by the worker once the connection is opened and read by cancel on the main thread;
         * it is null until then.
         */
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            url = request.getStringExtra(EXTRA_FROM_URI);
            requestTime = request.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        }

        /** Called on the main thread; closing the connection ends a read that waits. */
        void cancel() {
            // The flag is set before the disconnect, so when the worker's read fails it sees
            // cancelled and replies CANCELLED, not ERROR.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            File target = new File(request.getStringExtra(EXTRA_TO_PATH));
            // The download is written to this file, so the target path only ever holds a complete
            // file.
            File part = new File(target.getPath() + ".part");
            try {
                // A cancel that arrived while this download was still queued.
                if (cancelled) {
                    reply(BROADCAST_CANCELLED, request, null);
                } else if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
                    // The file was downloaded before (a finished download is renamed into place).
                    reply(BROADCAST_DOWNLOADED, request, null);
                } else {
                    download(target, part);
                }
            } catch (IOException e) {
                part.delete();
                if (cancelled) {
                    reply(BROADCAST_CANCELLED, request, null);
                } else {
                    // A message-less exception falls back to toString, which contains at least its
                    // class name.
                    String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                    error(getString(R.string.download_error_io, reason));
                }
            } catch (RuntimeException e) {
                // The JDK's connection, disconnected by a cancel while it sets up the request,
                // may throw a NullPointerException wrapped in a RuntimeException.
                if (!cancelled) {
                    throw e;
                }
                part.delete();
                reply(BROADCAST_CANCELLED, request, null);
            } finally {
                // Disconnects on every path, including the early error returns in download that
                // leave the connection open.
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
                // Removed before the idle check is posted, so the check can see an empty map.
                downloads.remove(url);
                stopIfIdle();
            }
        }

        private void download(File target, File part) throws IOException {
            reply(BROADCAST_DOWNLOADING, request, null);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before any network work, so that a cancel from here on can disconnect it.
            connection = c;
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            // This call makes the connection; any status other than 200, 206 included, is reported
            // as an error.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(getString(R.string.download_error_http, code, c.getResponseMessage()));
                return;
            }
            String type = c.getContentType() != null ? c.getContentType() : "";
            // Example: "audio/MPEG; charset=UTF-8" becomes "audio/mpeg"; a missing Content-Type
            // becomes "".
            String mime = type.replaceFirst(";.*$", "").trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mime)) {
                error(getString(R.string.download_error_mime_type, mime));
                return;
            }
            long total = -1;
            try {
                // Long.parseLong(null) also throws NumberFormatException, so a missing header is
                // handled like an unreadable one.
                total = Long.parseLong(c.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // Unknown length: PROGRESS carries -1 as the total.
            }
            long done = 0;
            // Starting at 0 makes the first chunk always report, because its current time minus 0
            // exceeds 500.
            long lastReport = 0;
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                // Ends when the cancelled flag is set or when read returns -1 at the end of the
                // stream; a disconnect during a blocked read throws instead.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        progress(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                reply(BROADCAST_CANCELLED, request, null);
                return;
            }
            // Reports done as the total, so listeners see 100% even when the length was unknown
            // (for example 3000000 of 3000000 instead of 3000000 of -1).
            progress(done, done);
            // The rename replaces an older file when OVERWRITE asked for a new download.
            if (!part.renameTo(target)) {
                part.delete();
                // The catch in run deletes the part file again and replies ERROR with this
                // message.
                throw new IOException("Unable to write " + target.getPath());
            }
            reply(BROADCAST_DOWNLOADED, request, null);
        }

        private void progress(long done, long total) {
            // Used only to carry extras, which reply copies over the request's extras.
            Intent extras = new Intent();
            extras.putExtra(EXTRA_PROGRESS_BYTES, done);
            extras.putExtra(EXTRA_TOTAL_BYTES, total);
            reply(BROADCAST_PROGRESS, request, extras);
        }

        private void error(String message) {
            Intent extras = new Intent();
            extras.putExtra(EXTRA_ERROR_MESSAGE, message);
            reply(BROADCAST_ERROR, request, extras);
        }
    }
}
